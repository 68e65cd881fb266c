/*
 * One scored comparison of a left record with a right record, with optional explain data and info
 * and error message lists. The constructors turn null lists into empty ones, so the getters never
 * return null lists.
 */
package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.rni.match.internal.explain.recordsimilarity.RecordSimilarityExplainInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class RecordSimilarityResult {
    private final Double score;
    private final Map<String, RecordSimilarityField> left;
    private final Map<String, RecordSimilarityField> right;
    private final RecordSimilarityExplainInfo explain;
    private final List<String> info;
    private final List<String> error; //# the default is included just as a convenience in the case that an error string is not passed.

    public RecordSimilarityResult(Double score,
                                  Map<String,RecordSimilarityField> left,
                                  Map<String,RecordSimilarityField>  right,
                                  RecordSimilarityExplainInfo explain,
                                  List<String> info){
        // Passes null as the error list, and the full constructor replaces it with an empty list.
        this(score,left,right,explain,info,null);
    }

    public RecordSimilarityResult(Double score,
                                  Map<String,RecordSimilarityField>  left,
                                  Map<String,RecordSimilarityField>  right,
                                  RecordSimilarityExplainInfo explain,
                                  List<String> info,
                                  List<String> error){
        this.score = score;
        this.left = left;
        this.right = right;
        this.explain = explain;
        // Non-null lists are kept by reference and not copied; only null gets a fresh ArrayList.
        this.info = info == null ? new ArrayList<>() : info;
        this.error = error == null ? new ArrayList<>() : error;
    }

    /**
     * Since the constructor never leaves error null, this comes down to a check that the list is
     * not empty.
     */
    public boolean hasError(){
        return error != null && !error.isEmpty();
    }

    public boolean hasInfo(){
        return info != null && !info.isEmpty();
    }

}
