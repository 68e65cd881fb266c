/*
 * Builds one token scorer for each combination of maker, two languages, two origins and entity
 * type, and keeps it so later requests reuse it. For a maker that allows flipping, a request whose
 * reversed key is already cached gets a FlippingTokenScorer around the cached scorer instead of a
 * newly made one. That wrapper is then cached under the request's own key. close closes every
 * cached value, wrappers included.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TokenScorerCache implements CloseableThrowsNothing {
    private final ParameterUniverse universe;
    private final Map<Key,TokenScorer> cache = new HashMap<>();
    public TokenScorerCache(ParameterUniverse universe) {
        this.universe = universe;
    }

    private TokenScorer getTokenScorer(TokenScorer.Maker maker,
                                        LanguageCode lang1, LanguageCode origin1, LanguageCode lang2, LanguageCode origin2, int entityType) {

        // Key.equals compares its fields with ==, so a lookup hits only when the same maker and
        // LanguageCode instances are passed again.
        Key key = new Key(maker, lang1, origin1, lang2, origin2, entityType);
        TokenScorer scorer = cache.get(key);
        if (scorer != null) {
            return scorer;
        }
        // Example: a scorer made for (en, ar) is cached and (ar, en) is requested. The flipped key
        // finds it, and the wrapper is stored under (ar, en), so the next such request returns at
        // the first lookup.
        if (maker.canFlip()) {
            Key flippedKey = new Key(maker, lang2, origin2, lang1, origin1, entityType);
            scorer = cache.get(flippedKey);
            if (scorer != null) {
                TokenScorer flippingScorer = new FlippingTokenScorer(scorer);
                cache.put(key, flippingScorer);
                return flippingScorer;
            }
        }
        // A scorer is made only when neither the key nor, for flippable makers, its reverse is
        // cached.
        scorer = maker.make(universe, lang1, origin1, lang2, origin2, entityType);
        cache.put(key, scorer);
        return scorer;
    }

    /**
     * The result keeps the order of makers. A scorer whose mightDoSomething is false is left out
     * of the list but stays cached.
     */
    List<TokenScorer> getTokenScorers(List<TokenScorer.Maker> makers,
                                  LanguageCode lang1, LanguageCode origin1, LanguageCode lang2, LanguageCode origin2, int entityType) {
        List<TokenScorer> rv = new ArrayList<>();
        for (TokenScorer.Maker maker : makers) {
            TokenScorer scorer = getTokenScorer(maker, lang1, origin1, lang2, origin2, entityType);
            if (scorer.mightDoSomething()) {
                rv.add(scorer);
            }
        }
        return rv;
    }

    @Override
    public void close() {
        for (TokenScorer scorer : cache.values()) {
            scorer.close();
        }
    }

    private static class Key {
        final TokenScorer.Maker maker;
        final LanguageCode lang1, lang2;
        final LanguageCode origin1, origin2;
        final int entityType;

        Key(TokenScorer.Maker _maker, LanguageCode _lang1, LanguageCode _origin1,
            LanguageCode _lang2, LanguageCode _origin2, int entityType) {

            maker = _maker;
            lang1 = _lang1;
            origin1 = _origin1;
            lang2 = _lang2;
            origin2 = _origin2;
            this.entityType = entityType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(maker, lang1, origin1, lang2, origin2, entityType);
        }

        @Override
        public boolean equals(Object obj) {
            // The fields are compared by reference. Equal keys therefore hold the same objects, so
            // their hashes from hashCode also agree.
            Key that = (Key)obj;
            return maker == that.maker
                    && lang1 == that.lang1
                    && origin1 == that.origin1
                    && lang2 == that.lang2
                    && origin2 == that.origin2
                    && entityType == that.entityType;
        }
    }

}
