package com.dorrolia.rni.match.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** A key for looking up computed information that's token-specific and might be useful more than once. Because
 *  various kinds of information can share the same token string, the key includes a class that separates the
 *  cache keys.
 */
public class TokenCacheKey<T> {
    private static final Map<String, Integer> MODEL_TABLE = new HashMap<>();
    private static int modelCounter = 1;

    final Class<T> type;
    private final String token;
    private final int model;

    public TokenCacheKey(Class<T> type, String token, int model) {
        this.type = type;
        this.token = token;
        this.model = model;
    }

    /**
     * Maps a model name to a small int id, starting at 1 and assigned in order of first request.
     * The same name always gets the same id in this process. Synchronized because the table and
     * counter are shared static state.
     */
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
        if (o == this) {
            return true;
        }
        if (o == null || !(o instanceof TokenCacheKey)) {
            return false;
        }
        TokenCacheKey that = (TokenCacheKey)o;
        // The type is compared by Class identity. The token must be non-null, or equals throws.
        return model == that.model
                && token.equals(that.token)
                && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, token, model);
    }
}
