/*
 * Merges two token streams read from the same text: tokens from a base tokenizer, and tokens from
 * an override detector that replace the base tokens they cover when their type is among the
 * detectable types. setReader must run first, since it gives both streams the same characters and
 * resets the shared state. Each next() call refills a queue of cloned base tokens and one pending
 * override token; nextInternal then chooses what to emit, trimming, swallowing or dropping tokens
 * depending on whether the override type must align with base token boundaries. Emitted override
 * tokens get one analysis built by the analyze helpers.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ReaderDuplicator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntLists;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OverridingTokenizer implements Tokenizer {

    protected final TagSet tagSet;
    protected final Tokenizer base;
    protected final OverrideTokenDetector override;

    protected final Set<OverrideType> detectableTypes = new HashSet<>();
    /**
     * Holds cloned base tokens that have been read ahead but not yet emitted; it is consulted
     * before base.next() is called again.
     */
    protected final ArrayDeque<Token> baseTokens = new ArrayDeque<>();

    /**
     * Pending override token, always a clone and null when none is pending; it stays pending
     * across calls until it is emitted or dropped.
     */
    protected Token overrideToken;
    /**
     * Original end offset of the last emitted token; override tokens starting before it are
     * skipped so emitted text never overlaps.
     */
    private int minimumNextOffset;
    /**
     * End offset of a base token that had the end-of-sentence flag before it was cut short at an
     * override start, or -1; an override token covering that offset later inherits the flag.
     */
    private int nextEOS = -1;

    public OverridingTokenizer(
            TagSet tagSet,
            Tokenizer base,
            OverrideTokenDetector override, OverrideType... detectableTypes) {
        this.tagSet = tagSet;
        this.base = base;
        this.override = override;
        this.detectableTypes.addAll(Arrays.asList(detectableTypes));
    }

    @Override
    public Token next() throws IOException {
        prepareTokens();
        Token next = nextInternal();
        if (next != null) {
            updateForToken(next);
            // Recorded after the subclass hook runs, so the next prepareTokens call skips override
            // tokens that start inside this token.
            minimumNextOffset = next.getOriginalEnd();
        }
        return next;
    }

    private void prepareTokens() throws IOException {
        if (baseTokens.isEmpty()) {
            addBaseToken();
        }

        // Pulls override tokens until one starts at or after minimumNextOffset and has a
        // detectable type; the loop ends with null when the detector is exhausted.
        if (overrideToken == null) {
            do {
                overrideToken = override.next();
            } while (overrideToken != null &&
                    (overrideToken.getOriginalStart() < minimumNextOffset ||
                            !detectableTypes.contains(override.getOverrideType())));
        }

        if (overrideToken != null) {
            // The detector may hand back the same object on every call, so a clone is kept before
            // later trimming or analysis changes it.
            overrideToken = (Token) overrideToken.clone();
        }
    }

    private Token nextInternal() throws IOException {
        OverrideType overrideType = override.getOverrideType();
        // With no base tokens queued, the base stream is exhausted, so the pending override token
        // (or null) is emitted directly.
        if (baseTokens.isEmpty()) {
            Token next = overrideToken;
            overrideToken = null;
            if (next != null) {
                if (nextEOS >= next.getOriginalStart() && nextEOS <= next.getOriginalEnd()) {
                    next.setEndOfSentence(true);
                    nextEOS = -1;
                }
                overrideType.analyze(this, next);
            }
            return next;
        } else if (overrideToken == null) {
            return baseTokens.pollFirst();
        } else if (!overrideType.mustBeAligned()) {
            Token baseToken = baseTokens.pollFirst();
            if (baseToken.getOriginalStart() < overrideToken.getOriginalStart()) {
                Token next = baseToken;
                if (baseToken.getOriginalEnd() > overrideToken.getOriginalEnd()) {
                    baseToken = (Token) baseToken.clone();
                    if (trimStart(baseToken)) {
                        baseTokens.addLast(baseToken);
                    }
                }
                trimEnd(next);
                return next;
            } else {
                boolean endOfSentence = false;
                int lastEnd = -1;
                // Base tokens ending inside the override are read straight from base.next() and
                // discarded; their last end-of-sentence flag is kept for the override token.
                while (baseToken != null && baseToken.getOriginalEnd() <= overrideToken.getOriginalEnd()) {
                    endOfSentence = baseToken.isEndOfSentence();
                    lastEnd = baseToken.getOriginalEnd();
                    baseToken = base.next();
                }
                // The first base token that runs past the override end is queued only if trimStart
                // could keep its surface in step with its new start.
                if (baseToken != null && trimStart(baseToken)) {
                    baseTokens.addLast((Token)baseToken.clone());
                }
                Token next = overrideToken;
                if (lastEnd >= next.getOriginalStart() && lastEnd <= next.getOriginalEnd()) {
                    next.setEndOfSentence(endOfSentence);
                }

                overrideToken = null;
                overrideType.analyze(this, next);
                return next;
            }
        } else {
            // Aligned overrides: the override token is emitted only when its start and end match
            // base token boundaries exactly; otherwise it is dropped in favour of the base tokens.
            Token baseToken = baseTokens.peekFirst();
            if (baseToken.getOriginalStart() < overrideToken.getOriginalStart()) {
                Token next = baseTokens.pollFirst();
                // A base token that starts earlier and overlaps the override start makes the
                // override unusable.
                if (baseToken.getOriginalEnd() > overrideToken.getOriginalStart()) {
                    overrideToken = null;
                }
                return next;
            } else if (baseToken.getOriginalStart() > overrideToken.getOriginalStart()) {
                Token next;
                // An override starting before the next base token is emitted only if it ends at or
                // before that base token's start and canEmit allows it; the base token stays
                // queued for the next call.
                if (baseTokens.peekFirst().getOriginalStart() < overrideToken.getOriginalEnd() || !canEmit(overrideType)) {
                    next = baseTokens.pollFirst();
                } else {
                    next = overrideToken;
                    overrideType.analyze(this, next);
                }
                overrideToken = null;
                return next;
            } else {
                // When the starts match, base tokens are queued until the last one ends exactly at
                // the override end (emit the override), runs past it (give up), or input ends
                // (give up).
                while (true) {
                    int lastBaseOriginalEnd = baseTokens.peekLast().getOriginalEnd();
                    if (lastBaseOriginalEnd == overrideToken.getOriginalEnd()) {
                        if (canEmit(overrideType)) {
                            Token next = overrideToken;

                            // The override's surface becomes the concatenated toString() of every
                            // queued base token, so it is rebuilt from the base tokens rather than
                            // read from the detector's buffer.
                            StringBuilder sb = new StringBuilder();
                            for (Token alignedBaseToken : baseTokens) {
                                sb.append(alignedBaseToken.toString());
                            }
                            char[] surfaceChars = sb.toString().toCharArray();
                            next.setSurfaceChars(surfaceChars);
                            next.setSurfaceStart(0);
                            next.setSurfaceEnd(surfaceChars.length);

                            next.setEndOfSentence(baseTokens.peekLast().isEndOfSentence());
                            baseTokens.clear();
                            overrideType.analyze(this, next);

                            overrideToken = null;
                            return next;
                        }
                    } else if (lastBaseOriginalEnd > overrideToken.getOriginalEnd()) {
                        break;
                    }
                    if (addBaseToken()) {
                        break;
                    }
                }

                // Fallback when alignment fails: emit the first queued base token and drop the
                // override; the remaining queued base tokens are emitted on later calls.
                Token next = baseTokens.pollFirst();
                overrideToken = null;
                return next;
            }
        }
    }

    /**
     * Returns true at end of base input, which ends the alignment loop above.
     */
    private boolean addBaseToken() throws IOException {
        Token token = base.next();
        if (token != null) {
            baseTokens.addLast((Token) token.clone());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Subclass hook; returning false makes aligned overrides give way to base tokens.
     */
    protected boolean canEmit(OverrideType overrideType) {
        return true;
    }

    protected void updateForToken(Token next) {
    }

    /*
     * Moves the token's start past the override token; returns whether the
     * surface could be trimmed to match.
     */
    private boolean trimStart(Token baseToken) {
        int originalStart = baseToken.getOriginalStart();
        // Example: a base token at 6-10 with an override ending at 8 becomes 8-10, and its surface
        // start moves by 2. The surface is only shifted when its length equals the old original
        // span, meaning one surface character per original character.
        baseToken.setOriginalStart(Math.max(originalStart, overrideToken.getOriginalEnd()));
        if (baseToken.getLength() == baseToken.getOriginalEnd() - originalStart) {
            baseToken.setSurfaceStart(baseToken.getSurfaceStart() + (baseToken.getOriginalStart() - originalStart));
            return true;
        }
        return false;
    }

    private void trimEnd(Token baseToken) {
        int originalEnd = baseToken.getOriginalEnd();
        // The flag is recorded before it may be cleared below, so an override token covering this
        // offset can take it over.
        if (baseToken.isEndOfSentence()) {
            nextEOS = baseToken.getOriginalEnd();
        }
        baseToken.setOriginalEnd(Math.min(originalEnd, overrideToken.getOriginalStart()));
        // The surface is shrunk and the end-of-sentence flag cleared only when the surface is
        // one-to-one with the original span and the end actually moved.
        if (baseToken.getLength() == originalEnd - baseToken.getOriginalStart() &&
                originalEnd - baseToken.getOriginalEnd() != 0) {
            baseToken.setSurfaceEnd(baseToken.getSurfaceEnd() - (originalEnd - baseToken.getOriginalEnd()));
            baseToken.setEndOfSentence(false);
        }
    }

    /**
     * The part-of-speech tag is looked up for this tokenizer's tag set, falling back to the second
     * map; the same tag serves as both part of speech and disambiguation tag, and the token text
     * serves as the lemma.
     */
    protected void analyze(Token token, Map<TagSet, String> tagMap, Map<TagSet, String> fallbackTagMap) {
        String partOfSpeech = tagMap.get(tagSet);
        if (partOfSpeech == null) {
            partOfSpeech = fallbackTagMap.get(tagSet);
        }
        this.analyze(token, token.toString(), partOfSpeech, partOfSpeech, tagSet);
    }

    protected void analyze(Token token, Map<TagSet, String> tagMap, String partOfSpeech) {
        this.analyze(token, partOfSpeech, tagMap.get(tagSet));
    }

    protected void analyze(Token token, String partOfSpeech, String partOfSpeechForDisambiguation) {
        this.analyze(token, token.toString(), partOfSpeech, partOfSpeechForDisambiguation, TagSet.BT_LANGUAGE_NEUTRAL);
    }

    protected void analyze(
            Token token, String lemma, String partOfSpeech,
            String partOfSpeechForDisambiguation, TagSet tagSet) {
        Analysis analysis;
        // The Analysis class depends on this tokenizer's tag set, not the parameter; the parameter
        // is only recorded on the analysis when a part of speech is present.
        switch (this.tagSet) {
            case BT_ARABIC:
                if (partOfSpeechForDisambiguation != null) {
                    analysis = new ArabicAnalysis(token.toString(), partOfSpeechForDisambiguation);
                } else {
                    analysis = new ArabicAnalysis();
                }
                break;
            case BT_KOREAN:
                InternalKoreanAnalysis koreanAnalysis = new InternalKoreanAnalysis();
                koreanAnalysis.setIntTags(IntLists.EMPTY_LIST);
                koreanAnalysis.setMorphemes(new ArrayList<>());
                koreanAnalysis.setPartOfSpeechForDisambiguation(partOfSpeechForDisambiguation);
                analysis = koreanAnalysis;
                break;
            default:
                Bl1Analysis bl1Analysis = new Bl1AnalysisX();
                bl1Analysis.setPartOfSpeechForDisambiguation(partOfSpeechForDisambiguation);
                analysis = bl1Analysis;
        }
        analysis.setLemma(lemma);
        analysis.setPartOfSpeech(partOfSpeech);

        if (partOfSpeech != null) {
            InternalAPIShim.setTagSet(analysis, tagSet);
        }
        // The token ends up with exactly one analysis, which is also its selected analysis.
        token.setAnalyses(new Analysis[]{analysis});
        token.setSelectedAnalysis(analysis);
    }

    @Override
    public int finalOffset() {
        return this.base.finalOffset();
    }

    @Override
    public boolean providesAnalysis() {
        return true;
    }

    @Override
    public void setReader(Reader reader) {
        // Both streams read separate copies of the same text, so their original offsets can be
        // compared directly.
        ReaderDuplicator readerDuplicator = new ReaderDuplicator(reader);
        base.setReader(readerDuplicator.newInstance());
        override.setReader(readerDuplicator.newInstance());
        baseTokens.clear();
        overrideToken = null;
        minimumNextOffset = 0;
        nextEOS = -1;
    }

}
