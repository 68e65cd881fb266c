package com.dorrolia.rni.match.internal;

import java.util.Objects;

/**
 * A key for looking up the scored data of a source token against a target token under one model.
 * The order counts: (a, b) and (b, a) are different keys.
 */
public class TokenCachePairKey {
    private final String source;
    private final String target;
    private final int model;

    public TokenCachePairKey(String source, String target, int model) {
        this.source = source;
        this.target = target;
        this.model = model;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TokenCachePairKey)) {
            return false;
        }
        TokenCachePairKey that = (TokenCachePairKey) o;
        return model == that.model
                && Objects.equals(source, that.source)
                && Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target, model);
    }
}
