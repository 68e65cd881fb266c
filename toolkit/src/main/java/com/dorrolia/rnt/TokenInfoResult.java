package com.dorrolia.rnt;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold results for a single input name with glosses and POS tags.
 */
public class TokenInfoResult {
    List<TokenInfo> tokenInfo;

    public TokenInfoResult() {
        this.tokenInfo = new ArrayList<TokenInfo>();
    }

    /**
     * Keeps the supplied list by reference, so changes made by the caller are visible here.
     */
    public TokenInfoResult(List<TokenInfo> tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public List<TokenInfo> getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(List<TokenInfo> tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
