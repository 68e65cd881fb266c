/*
 * Scores pairs of name tokens by sending them as JSON to an HTTP service and turning the returned
 * per-pair numbers into ScoredTokenData. The constructor reads Params from the profile, resolves
 * the configured URL through the shared resources object, picks a token cache and hands both to
 * the cached-scorer base; prepare goes through the base's prepareWithCache. The three uncached
 * entry points all funnel into scoreOneBatch, which builds a one-batch "cross_pairs" request,
 * sends it through doRequest and expects one score for every (token1, token2) pair. Transport,
 * status, header and response-shape problems all surface as RemoteTokenScorerException.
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
 * Use a remote service for token scoring.
 */
public class RemoteTokenScorer extends AbstractCachedTokenScorer {
    /**
     * Shared by all instances; it is built with an ObjectMapper because Jackson's
     * parser.readValueAsTree needs a codec to build a tree, and a bare JsonFactory has none.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory(new ObjectMapper());

    /**
     * Parameters for remote token scorer.
     */
    public static class Params extends AbstractCachedTokenScorer.CacheParams {
        String remoteTokenScorerURL;
        int cacheSize;
        int pairCacheSize;
        boolean cachePerProcess;
        boolean cachePerThread;

        @Override
        protected void setUp() {
            // The cache settings use the HMM-prefixed keys, and both sizes are read with 0 as the
            // second argument to getInt.
            remoteTokenScorerURL = getString("remoteTokenScorerURL");
            cacheSize = getInt("HMMCacheSize", 0);
            pairCacheSize = getInt("HMMPairCacheSize", 0);
            cachePerProcess = getBoolean("HMMCachePerProcess");
            cachePerThread = getBoolean("HMMCachePerThread");

            // The profile name and the URL both go into the model name passed to cacheSetUp, so
            // two profiles, or one profile pointed at two endpoints, produce different names.
            String modelName = "RemoteTokenScorer " + profile.getName() + "_" + remoteTokenScorerURL;
            cacheSetUp(modelName, 1.0);
        }
    }

    private final Params params;
    private final URL url;

    /**
     * The URL string is parsed through resources, so scorers built with the same string share one
     * URL object; a malformed string becomes an unchecked RuntimeException that aborts
     * construction.
     */
    public RemoteTokenScorer(ParameterProfile pf, RemoteTokenScorerResources resources, boolean useSourceOriginal, boolean useTargetOriginal) {
        this.params = pf.getParameterSet(Params.class);
        try {
            this.url = resources.getURL(params.remoteTokenScorerURL);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Error constructing RemoteTokenScorer", e);
        }
        // The per-process and per-thread flags together with the two sizes decide which TokenCache
        // LocalTokenCache returns; it has to exist before the base is initialised with it.
        TokenCache cachedTokens = LocalTokenCache.getCache(params.cachePerProcess, params.cachePerThread,
                params.cacheSize, params.pairCacheSize);
        initAbstractCachedTokenScorer(params, cachedTokens, useSourceOriginal, useTargetOriginal);
    }

    @Override
    public <T extends Token> TokenScorer prepare(T[] source, T[] target, boolean computeSuffixes) throws NameMatchingException {
        return prepareWithCache(source, target, computeSuffixes);
    }

    @Override
    public ScoredTokenData scoreUncached(Token tok1, String data1, Token tok2, String data2, boolean computeSuffixes,
            ScoredTokenData bestSoFar) throws RemoteTokenScorerException {
        // Language, origin and script come from the whole name each token belongs to, and the
        // entity type is taken from the first name only.
        ITranslatable name1 = tok1.getContext();
        ITranslatable name2 = tok2.getContext();
        // Latin script unless the original script is requested
        int type = name1.getEntityType();
        // With useSourceOriginal false, "Latn" is sent whatever script the name is actually in;
        // the same applies to the target.
        ISO15924 script1 = useSourceOriginal ? name1.getScript() : ISO15924.Latn;
        ISO15924 script2 = useTargetOriginal ? name2.getScript() : ISO15924.Latn;
        // isCached is null here:
        List<ScoredTokenData> results = scoreOneBatch(
                type,
                name1.getLanguage(),
                name2.getLanguage(),
                name1.derivedLanguageOfOrigin(),
                name2.derivedLanguageOfOrigin(),
                script1,
                script2,
                computeSuffixes,
                Collections.singletonList(data1),
                Collections.singletonList(data2),
                null
        );
        // Each list holds one token, so scoreOneBatch's length check admits exactly 1 × 1 = 1
        // score, which is the element returned here.
        return results.get(0);
    }

    @Override
    public ScoredTokenData scoreUncached(String data1, String data2, boolean computeSuffixes,
            ScoredTokenData bestSoFar) throws RemoteTokenScorerException {
        // Without tokens there is no context, so the request carries type 0, unknown languages and
        // origins, and the Zyyy script code on both sides.
        List<ScoredTokenData> results = scoreOneBatch(
                0, // no data on type
                LanguageCode.UNKNOWN,
                LanguageCode.UNKNOWN,
                LanguageCode.UNKNOWN,
                LanguageCode.UNKNOWN,
                ISO15924.Zyyy,
                ISO15924.Zyyy,
                computeSuffixes,
                Collections.singletonList(data1),
                Collections.singletonList(data2),
                null // No cached data available
        );
        return results.get(0);
    }

    @Override
    public <T extends Token> List<ScoredTokenData> prepareUncached(T[] source, List<String> data1, T[] target,
            List<String> data2, boolean computeSuffixes, List<Boolean> isCached) throws RemoteTokenScorerException {
        // Only the first element of each array supplies the context, so both arrays must be
        // non-empty, and every token in an array is scored with that first token's name settings.
        ITranslatable name1 = source[0].getContext();
        ITranslatable name2 = target[0].getContext();
        // Latin script unless the original script is requested
        int type = name1.getEntityType();
        ISO15924 script1 = useSourceOriginal ? name1.getScript() : ISO15924.Latn;
        ISO15924 script2 = useTargetOriginal ? name2.getScript() : ISO15924.Latn;
        // Here isCached is passed on; when it is non-null its size must equal data1.size() ×
        // data2.size(), which the assert in scoreOneBatch checks only when assertions are enabled.
        return scoreOneBatch(
                type,
                name1.getLanguage(),
                name2.getLanguage(),
                name1.derivedLanguageOfOrigin(),
                name2.derivedLanguageOfOrigin(),
                script1,
                script2,
                computeSuffixes,
                data1,
                data2,
                isCached
        );
    }

    private List<ScoredTokenData> scoreOneBatch(int type, LanguageCode lang1, LanguageCode lang2, LanguageCode loo1, LanguageCode loo2, ISO15924 script1,
            ISO15924 script2, boolean computeSuffixes, List<String> toks1, List<String> toks2, List<Boolean> isCached)
            throws RemoteTokenScorerException {
        // Resulting shape: {"operation":"cross_pairs","batches":[{type, language1/2, origin1/2,
        // script1/2, compute_suffixes, optional already_cached, tokens1, tokens2}]}.
        ObjectNode request = new ObjectNode(JsonNodeFactory.instance);
        request.put("operation", "cross_pairs");
        ArrayNode batches = request.putArray("batches");
        ObjectNode batch = batches.addObject();
        batch.put("type", NEConstants.toString(type));
        batch.put("language1", lang1.ISO639_3());
        batch.put("language2", lang2.ISO639_3());
        batch.put("origin1", loo1.ISO639_3());
        batch.put("origin2", loo2.ISO639_3());
        batch.put("script1", script1.name());
        batch.put("script2", script2.name());
        batch.put("compute_suffixes", computeSuffixes);
        // The already_cached array is added only when flags are supplied; the two single-pair
        // scoreUncached paths pass null and so omit it.
        if (isCached != null) {
            assert (isCached.size() == toks1.size() * toks2.size());
            ArrayNode flags = batch.putArray("already_cached");
            for (Boolean b : isCached) {
                flags.add(b);
            }
        }
        ArrayNode tokens1 = batch.putArray("tokens1");
        for (String tok1 : toks1) {
            tokens1.add(tok1);
        }
        ArrayNode tokens2 = batch.putArray("tokens2");
        for (String tok2 : toks2) {
            tokens2.add(tok2);
        }
        JsonNode response = doRequest(request);
        JsonNode responseBatches = response.get("batches");
        if (responseBatches == null) {
            throw new RemoteTokenScorerException(String.format("Bad response: %s", response));
        }
        // Only one batch is sent, so only the first response batch is read; any further batches
        // are ignored.
        JsonNode responseBatch = responseBatches.get(0);
        if (responseBatch == null) {
            throw new RemoteTokenScorerException(String.format("Bad batches: %s", responseBatches));
        }
        JsonNode scores = responseBatch.get("scores");
        if (scores == null || !scores.isArray()) {
            throw new RemoteTokenScorerException(String.format("Bad batch: %s", responseBatch));
        }
        // One score is expected for each cross pair: with 2 source tokens and 3 target tokens the
        // response must hold exactly 6 scores.
        int expextedLength = toks1.size() * toks2.size();
        List<ScoredTokenData> rv = new ArrayList<>(expextedLength);
        for (JsonNode jsonScore : scores) {
            // isDouble accepts only floating-point JSON numbers, so a score written as 1 instead
            // of 1.0 is rejected as a bad score.
            if (!jsonScore.isDouble()) {
                throw new RemoteTokenScorerException(String.format("Bad score: %s", jsonScore));
            }
            double score = jsonScore.asDouble(0);
            // A positive score becomes a match tagged SEQ2SEQ_MATCH with AffixInfo.create(true,
            // true); zero or a negative score maps to the shared ScoredTokenData.NONE.
            if (score > 0) {
                rv.add(new ScoredTokenData(score, AffixInfo.create(true, true), false, SpanMatch.Reason.SEQ2SEQ_MATCH));
            } else {
                rv.add(ScoredTokenData.NONE);
            }
        }
        // The count is checked after the loop, so both a short and a long scores array throw, but
        // only once every element has passed the type check.
        if (rv.size() != expextedLength) {
            throw new RemoteTokenScorerException(String.format("Expected %d scores, got: %d", expextedLength, rv.size()));
        }
        return rv;
    }

    private JsonNode doRequest(JsonNode request) throws RemoteTokenScorerException {
        try {
            URLConnection urlconnection = url.openConnection();
            // Non-HTTP schemes such as file: are rejected here; HTTPS passes because
            // HttpsURLConnection extends HttpURLConnection.
            if (!(urlconnection instanceof HttpURLConnection)) {
                throw new RemoteTokenScorerException(String.format("Protocol must be HTTP: %s", params.remoteTokenScorerURL));
            }
            HttpURLConnection connection = (HttpURLConnection) urlconnection;
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Closing the generator also closes the connection's output stream (Jackson's default
            // AUTO_CLOSE_TARGET), which finishes the request body before getResponseCode is
            // called.
            try (JsonGenerator generator = JSON_FACTORY.createGenerator(connection.getOutputStream())) {
                generator.writeTree(request);
                generator.writeRaw("\r\n");
            }
            // getResponseCode sends the request and blocks until the status line arrives; any
            // status other than 200 is turned into an exception.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String responseMessage = connection.getResponseMessage();
                connection.disconnect();
                throw new RemoteTokenScorerException(String.format("Got response: %d %s%n", responseCode, responseMessage));
            }
            String responseType = connection.getContentType();
            // The comparison is exact, so a header such as "application/json; charset=utf-8" is
            // rejected.
            if (!"application/json".equals(responseType)) {
                connection.disconnect();
                throw new RemoteTokenScorerException(String.format("Unexpected or missing Content-Type: %s%n", responseType));
            }
            // getContentLength returns -1 when no Content-Length header is present, as with
            // chunked responses, so those responses fail here.
            int len = connection.getContentLength();
            if (len <= 0) {
                connection.disconnect();
                throw new RemoteTokenScorerException(String.format("Bad Content-Length: %d%n", len));
            }
            byte[] responseData = new byte[len];
            int pos = 0;
            try (InputStream stream = connection.getInputStream()) {
                while (len > 0) {
                    // A single read can return fewer bytes than asked for, so the loop advances
                    // pos and shrinks len until the declared length has arrived; a return of -1
                    // means the stream ended early.
                    int n = stream.read(responseData, pos, len);
                    if (n < 0 || n > len) {
                        throw new RemoteTokenScorerException(String.format("Unexpected EOF: %s", params.remoteTokenScorerURL));
                    }
                    len -= n;
                    pos += n;
                }
            }
            Object responseTree;
            try (JsonParser parser = JSON_FACTORY.createParser(responseData)) {
                responseTree = parser.readValueAsTree();
            }
            // A response that holds only whitespace parses to null, which fails this check.
            if (!(responseTree instanceof JsonNode)) {
                throw new RemoteTokenScorerException(String.format("Unexpected response: %s", responseTree));
            }
            return (JsonNode) responseTree;
        } catch (IOException e) {
            throw new RemoteTokenScorerException(String.format("Error communicating with: %s", params.remoteTokenScorerURL), e);
        }
    }
}
