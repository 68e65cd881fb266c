/*
 * Caches two kinds of entries: per-token values under TokenCacheKey, and scored token pairs under
 * TokenCachePairKey, where each pair call carries a calcBeta flag. The get methods take a Callable
 * loader for absent values.
 */
package com.dorrolia.rni.match.internal;

import java.util.concurrent.Callable;

/**
 * Cache of values computed per token and of scored token pairs.
 */
public interface TokenCache {
  <T> void put(TokenCacheKey<T> key, T value);
  void put(TokenCachePairKey key, ScoredTokenData value, boolean calcBeta);
  <T> T getIfPresent(TokenCacheKey<T> key);
  ScoredTokenData getIfPresent(TokenCachePairKey key, boolean calcBeta);
  <T> T get(TokenCacheKey<T> key, Callable<T> loader);
  ScoredTokenData get(TokenCachePairKey key, Callable<ScoredTokenData> loader, boolean calcBeta);
  void dumpStats();
  void invalidateCache();
}
