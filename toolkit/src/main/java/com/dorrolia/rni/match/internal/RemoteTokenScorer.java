/*
 * Scores pairs of name tokens by posting them as JSON to an HTTP endpoint and turning the returned
 * numbers into ScoredTokenData, with results cached through the inherited cached-scorer machinery.
 * The constructor reads Params from the profile, resolves the endpoint URL and gets a
 * LocalTokenCache before it initialises the base class. Both single-pair scoreUncached variants
 * and the batch prepareUncached work out the language, origin and script context and then call
 * scoreOneBatch. scoreOneBatch builds a one-batch cross_pairs request, hands it to doRequest for
 * the POST round trip, and checks the reply. The static JSON_FACTORY is shared by all instances,
 * both to write requests and to parse replies.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.RemoteTokenScorerException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.core.TreeNode;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Supports a remote API providing a REST/JSON-RPC endpoint for computing scores
 * over a batch of tokens.  URL to the endpoint is supplied by the (required) remoteTokenScorerURL
 * parameter; it must be an HTTP POST.
 */
public class RemoteTokenScorer extends AbstractCachedTokenScorer {

  // shared by all instances
  private static final JsonFactory JSON_FACTORY = new JsonFactory(new ObjectMapper());

  /**
   * Read once in the constructor; its remoteTokenScorerURL string also appears in the error
   * messages that doRequest raises.
   */
  private final Params params;
  /**
   * Resolved from remoteTokenScorerURL by the resources object; doRequest opens a new connection
   * on it for every batch.
   */
  private final URL url;

  /**
   * Parameter set for scoring individual tokens via the REST/JSON-RPC API (RemoteTokenScorer).
   * <dl>
   * <dt>remoteTokenScorerURL
   * <dd>URL of the REST/JSON-RPC endpoint.
   * <dt>cacheSize
   * <dt>pairCacheSize
   * <dt>cachePerProcess
   * <dt>cachePerThread
   * <dd>Token scoring result cache settings; see LocalTokenCache documentation.
   * </dl>
   */
  public static class Params extends AbstractCachedTokenScorer.CacheParams {
    String remoteTokenScorerURL;
    /**
     * Cache size and scope values come from the HMM-prefixed keys, not from keys named like these
     * fields, and the constructor passes them to LocalTokenCache.getCache.
     */
    int cacheSize;
    int pairCacheSize;
    boolean cachePerProcess;
    boolean cachePerThread;

    /**
     * The cache is registered under a model name built from the profile name and the URL, so for
     * profile p and URL u the name is "RemoteTokenScorer p_u".
     */
    @Override
    protected void setUp() {
      remoteTokenScorerURL = getString("remoteTokenScorerURL");
      cacheSize = getInt("HMMCacheSize", 0);
      pairCacheSize = getInt("HMMPairCacheSize", 0);
      cachePerProcess = getBoolean("HMMCachePerProcess");
      cachePerThread = getBoolean("HMMCachePerThread");

      final String modelName = "RemoteTokenScorer " + profile.getName() + "_" + remoteTokenScorerURL;
      cacheSetUp(modelName, 1.0);
    }
  }

  /**
   * Order matters here: params must be read before the URL and cache can be built, and the base
   * class is initialised last with that cache. A malformed URL is wrapped in an unchecked
   * RuntimeException, so construction fails at once instead of at the first scoring call.
   */
  public RemoteTokenScorer(ParameterProfile pf, RemoteTokenScorerResources resources,
                           boolean useSourceOriginal, boolean useTargetOriginal) {
    super();
    params = pf.getParameterSet(Params.class);
    try {
      url = resources.getURL(params.remoteTokenScorerURL);
    } catch (MalformedURLException e) {
      throw new RuntimeException("Error constructing RemoteTokenScorer", e);
    }

    TokenCache cachedTokens = LocalTokenCache.getCache(
        params.cachePerProcess, params.cachePerThread, params.cacheSize, params.pairCacheSize);

    this.initAbstractCachedTokenScorer(params, cachedTokens, useSourceOriginal, useTargetOriginal);
  }


  /**
   * Hands batch preparation to the base class's prepareWithCache.
   */
  @Override
  public <T extends Token> TokenScorer prepare(T[] source, T[] target, boolean computeSuffixes)
      throws NameMatchingException {
    return prepareWithCache(source, target, computeSuffixes);
  }


  /**
   * Only the first token's name supplies the entity type. Each side uses its original script when
   * its useSourceOriginal or useTargetOriginal flag is set, and Latin otherwise. The pair goes out
   * as a one-by-one batch, so scoreOneBatch either returns exactly one score or throws.
   */
  @Override
  public ScoredTokenData scoreUncached(Token tok1, String data1,
      Token tok2, String data2, boolean computeSuffixes, ScoredTokenData bestSoFar)
      throws RemoteTokenScorerException {

    final ITranslatable name1 = tok1.getContext();
    final ITranslatable name2 = tok2.getContext();
    final int type = name1.getEntityType();
    final ISO15924 script1 = useSourceOriginal ? name1.getScript() : ISO15924.Latn;
    final ISO15924 script2 = useTargetOriginal ? name2.getScript() : ISO15924.Latn;

    final List<ScoredTokenData> results = scoreOneBatch(
        type, name1.getLanguage(), name2.getLanguage(),
        name1.derivedLanguageOfOrigin(), name2.derivedLanguageOfOrigin(),
        script1, script2, computeSuffixes,
        Collections.singletonList(data1), Collections.singletonList(data2), null);
    // scoreOneBatch() should throw if it didn't do what we asked, so we should always get back
    // exactly one result
    return results.get(0);
  }


  /**
   * Variant without context: entity type 0, unknown languages and origins, and the Zyyy script on
   * both sides, sent through the same one-pair batch path.
   */
  @Override
  public ScoredTokenData scoreUncached(
      String data1, String data2, boolean computeSuffixes, ScoredTokenData bestSoFar)
      throws RemoteTokenScorerException {

    final List<ScoredTokenData> results = scoreOneBatch(0,
        LanguageCode.UNKNOWN, LanguageCode.UNKNOWN, LanguageCode.UNKNOWN, LanguageCode.UNKNOWN,
        ISO15924.Zyyy, ISO15924.Zyyy, computeSuffixes,
        Collections.singletonList(data1), Collections.singletonList(data2), null);
    // scoreOneBatch() should throw if it didn't do what we asked, so we should always get back
    // exactly one result
    return results.get(0);
  }


  /**
   * Sends the full cross product of data1 and data2 as one batch. Type, language, origin and
   * script are read only from source[0] and target[0], so both arrays must be non-empty. isCached,
   * when given, goes to the server as already_cached flags. The result holds one entry per pair,
   * in the order the server returns them.
   */
  @Override
  public <T extends Token> List<ScoredTokenData> prepareUncached(
      T[] source, List<String> data1, T[] target, List<String> data2,
      boolean computeSuffixes, List<Boolean> isCached)
      throws RemoteTokenScorerException {

    final ITranslatable name1 = source[0].getContext();
    final ITranslatable name2 = target[0].getContext();
    final int type = name1.getEntityType();
    final ISO15924 script1 = useSourceOriginal ? name1.getScript() : ISO15924.Latn;
    final ISO15924 script2 = useTargetOriginal ? name2.getScript() : ISO15924.Latn;

    return scoreOneBatch(
        type, name1.getLanguage(), name2.getLanguage(),
        name1.derivedLanguageOfOrigin(), name2.derivedLanguageOfOrigin(),
        script1, script2, computeSuffixes, data1, data2, isCached);
  }


  /**
   * Builds {operation: cross_pairs, batches: [{type, language1, language2, origin1, origin2,
   * script1, script2, compute_suffixes, already_cached if given, tokens1, tokens2}]}, posts it,
   * and reads batches[0].scores. The reply must hold toks1.size() times toks2.size() numbers. For
   * example, 2 and 3 tokens expect 6 scores, and any other count throws.
   */
  private List<ScoredTokenData> scoreOneBatch(
      int type, LanguageCode lang1, LanguageCode lang2,
      LanguageCode loo1, LanguageCode loo2, ISO15924 script1, ISO15924 script2,
      boolean computeSuffixes, List<String> toks1, List<String> toks2, List<Boolean> isCached)
      throws RemoteTokenScorerException {
    final ObjectNode request = new ObjectNode(JsonNodeFactory.instance);
    request.put("operation", "cross_pairs");
    final ArrayNode batches = request.putArray("batches");
    final ObjectNode batch = batches.addObject();
    batch.put("type", NEConstants.toString(type));
    batch.put("language1", lang1.ISO639_3());
    batch.put("language2", lang2.ISO639_3());
    batch.put("origin1", loo1.ISO639_3());
    batch.put("origin2", loo2.ISO639_3());
    batch.put("script1", script1.name());
    batch.put("script2", script2.name());
    batch.put("compute_suffixes", computeSuffixes);
    // already_cached is sent only on the batch path. With assertions enabled, its length must
    // equal the number of pairs.
    if (isCached != null) {
      assert isCached.size() == toks1.size() * toks2.size();
      final ArrayNode flags = batch.putArray("already_cached");
      for (final Boolean b : isCached) {
        flags.add(b);
      }
    }

    final ArrayNode tokens1 = batch.putArray("tokens1");
    for (final String tok1 : toks1) {
      tokens1.add(tok1);
    }
    final ArrayNode tokens2 = batch.putArray("tokens2");
    for (final String tok2 : toks2) {
      tokens2.add(tok2);
    }

    final JsonNode response = doRequest(request);
    // Each structural level is checked on its own, so the exception text shows the level that was
    // missing or malformed: the whole response, the batches array, or the first batch.
    final JsonNode responseBatches = response.get("batches");
    if (responseBatches == null) {
      throw new RemoteTokenScorerException(String.format("Bad response: %s", response));
    }

    // Only the first batch is read, matching the single batch that was sent.
    final JsonNode responseBatch = responseBatches.get(0);
    if (responseBatch == null) {
      throw new RemoteTokenScorerException(String.format("Bad batches: %s", responseBatches));
    }
    final JsonNode scores = responseBatch.get("scores");
    if (scores == null || !scores.isArray()) {
      throw new RemoteTokenScorerException(String.format("Bad batch: %s", responseBatch));
    }

    final int expextedLength = toks1.size() * toks2.size();
    final List<ScoredTokenData> rv = new ArrayList<>(expextedLength);

    // Each score must be a JSON floating-point value. An integer literal such as 0 or 1 fails
    // isDouble and throws. Positive scores become ScoredTokenData with UNKNOWN_FIELD_MATCH and
    // AffixInfo.create(true, true). Zero and negative scores map to the shared
    // ScoredTokenData.NONE.
    for (final JsonNode jsonScore : scores) {
      if (!jsonScore.isDouble()) {
        throw new RemoteTokenScorerException(String.format("Bad score: %s", jsonScore));
      }
      final double score = jsonScore.asDouble(0.0);
      final SpanMatch.Reason reason = SpanMatch.Reason.UNKNOWN_FIELD_MATCH;
      if (score > 0) {
        rv.add(new ScoredTokenData(score, AffixInfo.create(true, true), false, reason));
      } else {
        rv.add(ScoredTokenData.NONE);
      }
    }

    // The count is checked only after every element has been converted. For example, 6 expected
    // and 5 received produces "Expected 6 scores, got: 5".
    if (rv.size() != expextedLength) {
      throw new RemoteTokenScorerException(String.format(
          "Expected %d scores, got: %d", expextedLength, rv.size()));
    }

    return rv;
  }


  /**
   * Performs one blocking POST. It writes the request as JSON followed by CRLF, requires status
   * 200, a Content-Type of exactly application/json and a positive Content-Length, reads exactly
   * that many bytes, and parses them into a tree. Any IOException along the way is wrapped in a
   * RemoteTokenScorerException that names the configured URL.
   */
  private JsonNode doRequest(JsonNode request) throws RemoteTokenScorerException {
    try {
      final URLConnection urlconnection = url.openConnection();
      // A non-HTTP URL, such as a file: URL, yields a plain URLConnection and is rejected here
      // before anything is sent.
      if (!(urlconnection instanceof HttpURLConnection connection)) {
        throw new RemoteTokenScorerException(String.format("Protocol must be HTTP: %s", params.remoteTokenScorerURL));
      }

      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");

      // The request body must be complete before getResponseCode, which is the call that waits for
      // the server's reply.
      try (JsonGenerator generator = JSON_FACTORY.createGenerator(connection.getOutputStream())) {
        generator.writeTree(request);
        generator.writeRaw("\r\n");
      }  // close and flush

      int responseCode = connection.getResponseCode();
      if (responseCode != 200) {
        String responseMessage = connection.getResponseMessage();
        connection.disconnect();
        throw new RemoteTokenScorerException(String.format(
            "Got response: %d %s%n", responseCode, responseMessage));
      }
      String responseType = connection.getContentType();
      // The comparison is exact, so a header with parameters, such as application/json;
      // charset=utf-8, is rejected.
      if (!"application/json".equals(responseType)) {
        connection.disconnect();
        throw new RemoteTokenScorerException(String.format(
            "Unexpected or missing Content-Type: %s%n", responseType));
      }
      // A reply without a Content-Length header gives -1 here and is rejected, because the body is
      // read into a fixed buffer of this size.
      int len = connection.getContentLength();
      if (len <= 0) {
        connection.disconnect();
        throw new RemoteTokenScorerException(String.format(
            "Bad Content-Length: %d%n", len));
      }
      final byte[] responseData = new byte[len];
      try (InputStream stream = connection.getInputStream()) {
        int pos = 0;
        // read may return fewer bytes than asked for, so pos advances and len shrinks until the
        // buffer is full. For example, len 100 might be read as 60 and then 40. A return of -1
        // means the body ended early.
        while (len > 0) {
          // can read into whole data[], stop reading when len reaches 0
          final int n = stream.read(responseData, pos, len);
          if (n < 0 || n > len) {
            throw new RemoteTokenScorerException(String.format("Unexpected EOF: %s", params.remoteTokenScorerURL));
          }
          pos += n;
          len -= n;
        }
      }

      final TreeNode responseTree;
      // The factory carries an ObjectMapper as its codec, which is what lets readValueAsTree build
      // a JsonNode tree.
      try (JsonParser parser = JSON_FACTORY.createParser(responseData)) {
        responseTree = parser.readValueAsTree();
      }

      if (!(responseTree instanceof JsonNode)) {
        throw new RemoteTokenScorerException(String.format("Unexpected response: %s", responseTree));
      }
      return (JsonNode) responseTree;
    } catch (IOException e) {
      throw new RemoteTokenScorerException(String.format("Error communicating with: %s", params.remoteTokenScorerURL), e);
    }
  }
}
