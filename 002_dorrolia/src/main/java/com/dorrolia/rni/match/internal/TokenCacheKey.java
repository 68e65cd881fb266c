/*
 * Keys token cache entries by the stored result class, the token string and an integer model id.
 * getModel gives each distinct model name an id from 1 upward, kept in a static synchronized table
 * so repeated names get the same id. equals and hashCode use all three parts.
 */
package com.dorrolia.rni.match.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The composite key for Token.
 */
public class TokenCacheKey<T> {
    private static final Map<String, Integer> MODEL_TABLE = new HashMap<>();
    private static int modelCounter = 1;
    final Class<T> type; //type of stored result
    private final String token;
    private final int model; //model id, as assigned by getModel

    public TokenCacheKey(Class<T> type, String token, int model) {
        this.type = type;
        this.token = token;
        this.model = model;
    }

    public static synchronized int getModel(String model) {
        Integer rv = MODEL_TABLE.get(model);
        if (rv == null) {
            rv = modelCounter++;
            MODEL_TABLE.put(model, rv);
        }
        return rv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof TokenCacheKey)) return false;

        TokenCacheKey that = (TokenCacheKey) o;

        // The class is compared by identity because the generic parameter is erased, so keys for
        // different result types with the same token and model stay apart.
        return model == that.model &&
                token.equals(that.token) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, token, model);
    }
}
