/*
 * Builds a padded token array for a sentence and passes it, with the sentence's largest analysis
 * count and the current feature set, to the decoder chosen at construction (best-first by
 * default). setFeatures and setNullToken should be called before decode, since decode passes the
 * stored features as they are and the padding slots take whatever nullToken holds, possibly null.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders.AbstractDecoder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders.BestFirstDecoder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders.ViterbiDecoder;
import com.dorrolia.shaded.org.apache.commons.lang3.mutable.MutableInt;

import java.util.List;

/**
 * Pads each sentence with filler tokens so that features can look before the first and after the
 * last real token.
 */
public class DisambiguationDecoderHandler {

/**
 * Real tokens start at this index in the padded array, so changing either count shifts every real
 * token's position.
 */
public static final int FAKE_TOKENS_IN_FRONT = 2;
public static final int FAKE_TOKENS_ON_END = 3;

public enum Decoder {
    BEST_FIRST(BestFirstDecoder.getInstance()),
    VITERBI(ViterbiDecoder.getInstance());
    
    private AbstractDecoder decoder;
    
    Decoder(AbstractDecoder decoder) {
        this.decoder = decoder;
    }
}

private DisambiguationFeatureSet features;

private Token nullToken;

private AbstractDecoder decoder;

public DisambiguationDecoderHandler(Decoder decoderToUse) {
    this.decoder = decoderToUse.decoder;
}

public DisambiguationDecoderHandler() {
    this(Decoder.BEST_FIRST);
}

private Token[] initializeState(List<Token> sentence,
        MutableInt maxAnalyses) {
    // Four tokens give an array of 9, with the real tokens at indices 2 to 5.
    Token [] tokens = new Token[sentence.size() + FAKE_TOKENS_IN_FRONT + FAKE_TOKENS_ON_END];   
    for (int i = 0; i < FAKE_TOKENS_IN_FRONT; i++)
        tokens[i] = nullToken;
    // Counts back from the end, so with three trailing fillers the last three indices are filled.
    for (int i = 0; i < FAKE_TOKENS_ON_END; i++)
        tokens[tokens.length - i - 1] = nullToken;

    // For an empty sentence the value passed on stays Integer.MIN_VALUE.
    int curMax = Integer.MIN_VALUE;
    for (int x = 0; x < sentence.size(); x++) {
        Token t = sentence.get(x);
        tokens[x + FAKE_TOKENS_IN_FRONT] = t;
        // Only real tokens are counted; the filler tokens never affect the maximum.
        curMax = Math.max(t.getAnalyses().length, curMax);
    }
    maxAnalyses.setValue(curMax);
    return tokens;
}

public void decode(List<Token> tokensList,
        DisambiguationDecoderResult result) throws DisambiguationDecodeFailure 
{
    // initializeState already returns the array, so the maximum comes back through this holder.
    MutableInt maxAnalysisRef = new MutableInt();
    Token [] tokens = initializeState(tokensList, maxAnalysisRef);
    // The decoder reports its output through result, and this method returns nothing itself.
    decoder.decode(result, features, tokens, maxAnalysisRef.intValue());
}

public void setFeatures(DisambiguationFeatureSet features) {
    this.features = features;
}

public DisambiguationFeatureSet getFeatures() {
    return features;
}

public void setNullToken(Token nullToken) {
    this.nullToken = nullToken;
}

}
