/*
 * Holds the scoring outcome for one address field on each side: the score, the alignment tiles,
 * both token lists kept as strings, annotations and debug text. getMatchResult turns this into a
 * token-by-token SimpleMatchResult. Tiles marked as chosen become span matches and final tuples,
 * and all other tiles become alternative tuples. Character spans are computed as if each side's
 * tokens were joined by single spaces, which matches the text strings passed into the result.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.address.AddressField;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://match.address.dorrolia.com", name = "AddressFieldPairResult")
public class AddressFieldPairResult {
    private final AddressField leftField;

    private final AddressField rightField;

    private final double score;

    private final List<BasicAddressScorer.AddressMatchTile> tiles;

    private final List<String> toks1;

    private final List<String> toks2;

    private final List<MatchResultAnnotation> annotations;

    private final String debugInfo;

    /**
     * Tokens are reduced to plain strings here, while the tiles and annotations lists are kept as
     * the references passed in.
     */
    public AddressFieldPairResult(AddressField leftField, AddressField rightField, double score, List<BasicAddressScorer.AddressMatchTile> tiles,
                                  AddressToken[] toks1, AddressToken[] toks2, List<MatchResultAnnotation> annotations,
                                  String debugInfo) {
        this.leftField = leftField;
        this.rightField = rightField;
        this.score = score;
        this.tiles = tiles;
        this.toks1 = Token.tokensToStringList(toks1);
        this.toks2 = Token.tokensToStringList(toks2);
        this.annotations = annotations;
        this.debugInfo = debugInfo;
    }

    public AddressField getLeftField() {
        return leftField;
    }

    public AddressField getRightField() {
        return rightField;
    }

    /**
     * Builds a token-by-token match result for this field pair.
     *
     * @return the match result
     */
    public MatchResult getMatchResult() {
        // Splits the tiles by their marked flag: marked tiles form the chosen alignment, and the
        // rest go in as alternatives.
        List<BasicAddressScorer.AddressMatchTile> finalTiles = new ArrayList<BasicAddressScorer.AddressMatchTile>();
        List<BasicAddressScorer.AddressMatchTile> otherTiles = new ArrayList<BasicAddressScorer.AddressMatchTile>();
        for (BasicAddressScorer.AddressMatchTile tile : tiles) {
            if (tile.marked) {
                finalTiles.add(tile);
            } else {
                otherTiles.add(tile);
            }
        }

        List<Span> spans1 = makeSpans(toks1);
        List<Span> spans2 = makeSpans(toks2);
        return new SimpleMatchResult(MatchResult.Type.TOKEN_BY_TOKEN,
                score,
                makeSpanMatches(finalTiles, spans1, spans2),
                makeResultTokens(toks1, spans1),
                makeResultTokens(toks2, spans2),
                String.join(" ", toks1),
                String.join(" ", toks2),
                makeResultTuples(finalTiles, spans1, spans2),
                makeResultTuples(otherTiles, spans1, spans2),
                annotations,
                debugInfo);
    }

    /**
     * Copies each tile's reason and scores into a tuple. If a side has no token range, its indices
     * are left unset.
     */
    private static List<MatchResultTuple> makeResultTuples(List<BasicAddressScorer.AddressMatchTile> tiles, List<Span> spans1, List<Span> spans2) {
        List<MatchResultTuple> rv = new ArrayList<MatchResultTuple>();
        for (BasicAddressScorer.AddressMatchTile tile : tiles) {
            MatchResultTuple mrt = new MatchResultTuple();
            mrt.setReason(tile.reason);
            mrt.setOriginalScore(tile.originalScore);
            mrt.setScore(tile.adjustedScore);
            mrt.setPackingScore(tile.qScore);
            Span span1 = makeSpan(spans1, tile.xmin, tile.xmax);
            if (span1 != null) {
                mrt.setLeftIndex0(span1.getStart());
                mrt.setLeftIndex1(span1.getEnd());
            }
            Span span2 = makeSpan(spans2, tile.ymin, tile.ymax);
            if (span2 != null) {
                mrt.setRightIndex0(span2.getStart());
                mrt.setRightIndex1(span2.getEnd());
            }
            rv.add(mrt);
        }
        return rv;
    }

    /**
     * A negative start index means the tile covers no token on that side, so this returns null.
     * Otherwise the span runs from the start of token imin to the end of token imax. Example: with
     * spans (0,2), (3,7), (8,10), imin 1 and imax 2 give (3,10).
     */
    private static Span makeSpan(List<Span> spans, int imin, int imax) {
        if (imin < 0) {
            return null;
        }
        if (imin == imax) {
            return spans.get(imin);
        }
        return new Span(spans.get(imin).getStart(), spans.get(imax).getEnd());
    }

    /**
     * A side without tokens contributes a null span to its SpanMatch.
     */
    private static List<SpanMatch> makeSpanMatches(List<BasicAddressScorer.AddressMatchTile> finalTiles, List<Span> spans1, List<Span> spans2) {
        List<SpanMatch> rv = new ArrayList<SpanMatch>();
        for (BasicAddressScorer.AddressMatchTile tile : finalTiles) {
            rv.add(new SpanMatch(makeSpan(spans1, tile.xmin, tile.xmax),
                    makeSpan(spans2, tile.ymin, tile.ymax),
                    tile.reason));
        }
        return rv;
    }

    /**
     * Each span ends where its token ends, and the next begins one past that to skip the joining
     * space. Example: ["12","Main","St"] gives (0,2), (3,7), (8,10).
     */
    private static List<Span> makeSpans(List<String> toks) {
        List<Span> rv = new ArrayList<Span>();
        int pos = 0;
        for (String tok : toks) {
            int npos = pos + tok.length();
            rv.add(new Span(pos, npos));
            pos = npos + 1;
        }
        return rv;
    }

    /**
     * Each token is given an equal weight of 1/len, for example 0.25 each for four tokens. An
     * empty list produces no tokens, so the division never runs.
     */
    private static List<MatchResultToken> makeResultTokens(List<String> toks, List<Span> spans) {
        int len = toks.size();
        // The spans are built from this same token list, so the sizes always match.
        assert len == spans.size();

        List<MatchResultToken> rv = new ArrayList<MatchResultToken>(len);
        for (int i = 0; i < len; ++i) {
            String tok = toks.get(i);
            Span span = spans.get(i);
            MatchResultToken mrt = new MatchResultToken();
            mrt.setData(tok);
            mrt.setOriginalData(tok);
            mrt.setWeight(1.0 / len);
            mrt.setType("NONE");
            mrt.setField(0);
            mrt.setSpanStart(span.getStart());
            mrt.setSpanEnd(span.getEnd());
            rv.add(mrt);
        }

        return rv;
    }

    /**
     * The score is printed to four decimal places.
     */
    @Override
    public String toString() {
        return String.format("{%s|%s %.4f %s %s %s}",
                leftField,
                rightField,
                score,
                toks1,
                toks2,
                tiles);
    }
}
