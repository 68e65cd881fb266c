/*
 * Holds one query runner's output for the store: a weight plus either candidate documents with
 * scores or a scoring function. The store adds weight times each candidate's score for each
 * document. For function results, it then adds weight times the function's value for every name
 * any runner found.
 */
package com.dorrolia.rni.index.internal.gazelle;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.shaded.org.bson.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.ToDoubleFunction;

public class TaskResult {
    /**
     * Has no candidates, zero weight and no function, so merging it changes nothing.
     */
    public static final TaskResult EMPTY = new TaskResult(Collections.emptyList(), 0);
    final double weight;
    final Collection<Candidate> candidates;
    final ToDoubleFunction<Name> scoreOther;

    public TaskResult(Collection<Candidate> candidates, double weight) {
        this.weight = weight;
        this.candidates = candidates;
        this.scoreOther = null;
    }

    /**
     * Every document becomes a Candidate with the same score.
     */
    public TaskResult(Collection<Document> docs, double score, double weight) {
        this(docsToCandidates(docs, score), weight);
    }

    public TaskResult(ToDoubleFunction<Name> scoreOther, double weight) {
        this.weight = weight;
        this.candidates = Collections.emptyList();
        this.scoreOther = scoreOther;
    }

    private static Collection<Candidate> docsToCandidates(Collection<Document> docs, double score) {
        Collection<Candidate> candidates = new ArrayList<>(docs.size());
        for (Document doc : docs) {
            candidates.add(new Candidate(doc, score));
        }
        return candidates;
    }
}
