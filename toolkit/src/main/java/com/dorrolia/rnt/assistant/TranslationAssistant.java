/*
 * Drives an interactive, segment-by-segment name translation session. initialize splits the input
 * into segments through a per-language helper and translates the segments at the current input
 * offset. select records the user's chosen alternative, rebuilds the composed output strings and
 * places each segment's piece inside them. move jumps to another offset and translates any
 * segments there that have no alternatives yet. The three calls share state only through the
 * caller's Segmentation and Output objects, and the static methods report the languages and
 * transliteration schemes that the installed translation pairs support.
 */
package com.dorrolia.rnt.assistant;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.FieldTypeResult;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.LanguageOfOriginResult;
import com.dorrolia.rnt.NonDictionaryTokenResult;
import com.dorrolia.rnt.OrthographyCompletionResult;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TokenInfo;
import com.dorrolia.rnt.TokenInfoResult;
import com.dorrolia.rnt.TranslationPair;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.assistant.internal.ArabicAssistant;
import com.dorrolia.rnt.assistant.internal.ChineseAssistant;
import com.dorrolia.rnt.assistant.internal.KoreanAssistant;
import com.dorrolia.rnt.assistant.internal.LanguageAssistant;
import com.dorrolia.rnt.assistant.internal.PersianAssistant;
import com.dorrolia.rnt.assistant.internal.PushtoAssistant;
import com.dorrolia.rnt.assistant.internal.RussianAssistant;
import com.dorrolia.rosette.internal.misc.LManager;
import com.dorrolia.util.BasisRootBean;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationAssistant implements CloseableThrowsNothing {
    private static final Logger LOG = LoggerFactory.getLogger(TranslationAssistant.class);

    /**
     * Read only by finalize; a nonzero value makes finalize call close.
     */
    private long handle;
    /**
     * Created by init from every constructor and closed by close; no other method here reads it.
     */
    private RNTEnvironment rntEnv;

    /**
     * Per-language helpers keyed by the language of the non-English output domain. select,
     * initialize, populateAlternatives and translateSegment look their helper up here, so a
     * language with no entry yields null and those calls fail with NullPointerException.
     */
    private static final Map<LanguageCode, LanguageAssistant> LANG_ASSISTANTS;

    static {
        // Dari, Western Farsi and Persian get three separate PersianAssistant instances. The map
        // is then wrapped as unmodifiable, so this shared static table cannot change after class
        // loading.
        Map<LanguageCode, LanguageAssistant> tmpmap = new HashMap<>();
        tmpmap.put(LanguageCode.KOREAN, new KoreanAssistant());
        tmpmap.put(LanguageCode.CHINESE, new ChineseAssistant());
        tmpmap.put(LanguageCode.ARABIC, new ArabicAssistant());
        tmpmap.put(LanguageCode.PUSHTO, new PushtoAssistant());
        tmpmap.put(LanguageCode.DARI, new PersianAssistant());
        tmpmap.put(LanguageCode.WESTERN_FARSI, new PersianAssistant());
        tmpmap.put(LanguageCode.PERSIAN, new PersianAssistant());
        tmpmap.put(LanguageCode.RUSSIAN, new RussianAssistant());
        LANG_ASSISTANTS = Collections.unmodifiableMap(tmpmap);
    }

    /**
     * The constructor takes a path to the root directory to the Rosette installation.
     * It checks to see if we have the necessary license.
     * @param btRootDirectory Path to the root directory of the Rosette installation
     * @exception InitializationException if the license is invalid or not found
     */
    public TranslationAssistant(String btRootDirectory) throws InitializationException {
        if (btRootDirectory == null) {
            throw new NullPointerException("Null btRootDirectory");
        }
        // The root directory is registered through a static call before the license check, so it
        // stays set even when the check fails and the constructor throws.
        Pathnames.setBTRootDirectory(btRootDirectory);
        try {
            // The license path is fixed relative to the root. Any failure, including a missing
            // file, is wrapped in InitializationException by the catch below.
            FileInputStream fis = new FileInputStream(btRootDirectory + "/rlp/rlp/licenses/rlp-license.xml");
            checkLicense(fis);
        } catch (Exception e) {
            throw new InitializationException(e);
        }
        init(btRootDirectory);
    }

    /**
     * The constructor takes a path to the root directory to the Rosette installation, and a path to a license file.
     * It checks to see if we have the necessary license.
     * @param btRootDirectory Path to the root directory of the Rosette installation
     * @param licenseFilePath Path of the Rosette Language Processing license, appended to the root directory.
     * @exception InitializationException if the license is invalid or not found
     */
    public TranslationAssistant(String btRootDirectory, String licenseFilePath) throws InitializationException {
        if (btRootDirectory == null) {
            throw new NullPointerException("Null btRootDirectory");
        }
        Pathnames.setBTRootDirectory(btRootDirectory);
        try {
            // The license path is concatenated to the root with no separator added, so it must
            // supply one itself: a root "/opt/r" and a path "/lic.xml" give "/opt/r/lic.xml".
            FileInputStream fis = new FileInputStream(btRootDirectory + licenseFilePath);
            checkLicense(fis);
        } catch (Exception e) {
            throw new InitializationException(e);
        }
        init(btRootDirectory);
    }

    /**
     * The constructor takes an input stream for a Rosette Language Processing license.
     * @param btRootDirectory Path to the root directory of the Rosette installation
     * @param licenseInputStream An input stream for a license file
     * @exception InitializationException if the license is invalid or not found
     */
    public TranslationAssistant(String btRootDirectory, InputStream licenseInputStream) throws InitializationException {
        if (btRootDirectory == null) {
            throw new NullPointerException("Null btRootDirectory");
        }
        Pathnames.setBTRootDirectory(btRootDirectory);
        try  {
            // The caller's stream is checked as given, and any exception from reading or checking
            // it, checked or unchecked, surfaces as InitializationException.
            checkLicense(licenseInputStream);
        } catch (Exception e) {
            throw new InitializationException(e);
        }
        init(btRootDirectory);
    }

     /**
     * Alternate constructor which takes a Basis root directory object.
     * Assumes a valid license has already been checked on the input.
     * @param btRoot Basis root directory object.
     * @exception InitializationException if initialization fails
     */
    public TranslationAssistant(BasisRootBean btRoot)
        throws InitializationException {
        if (btRoot == null) {
            throw new NullPointerException("Null btRoot");
        }

        // Unlike the other constructors, this one neither registers the root directory with
        // Pathnames nor checks a license; it relies on the caller having done both.
        init(btRoot.getRootDirectory());
    }

    /**
     * Opens the translation environment. The root-directory argument is not read here, because the
     * constructors register the root separately.
     */
    private void init(String btRoot)
        throws InitializationException {
        rntEnv = new RNTEnvironment();
    }

    /**
     * This is called when the user wants to select a new alternative for a translation segment.  The selected
     * SegmentOutputAlternative is cloned and stored in the input Segmentation.  The method returns the alternative's
     * output and the current array position in the input string.
     * @param selection An alternative output for a segment.  It's values must match one contained in the input segmentation.
     * @param initial The input to the translation assistant
     * @param segmentation An input segmentation produced by the translation assistant and modified by the user
     * @return The translation assistant's output
     * @throws com.dorrolia.rnt.assistant.InvalidRequestException if the inputs are invalid
     */
    public Output select(SegmentOutputAlternative selection,
                         InitialInput initial,
                         Segmentation segmentation)
                         throws InvalidRequestException {
        // An empty input string is rejected before any selection flag is touched.
        if (initial.getInputString().length() == 0) {
            throw new InvalidRequestException("Empty input word vector on non-act Initial.");
        }

        // Marks every alternative of every segment that starts at the current index: alternatives
        // equal to the selection become selected and all others are deselected. If nothing
        // matches, every alternative there has already been deselected when the exception below is
        // thrown.
        boolean found = false;
        for (Segment segment : segmentation.findSegmentsStartingAtCurrentInputIndex()) {
            for (SegmentOutputAlternative soa : segment.getOutputAlternatives()) {
                if (soa.equals(selection)) {
                    soa.setSelected(true);
                    found = true;
                } else {
                    soa.setSelected(false);
                }
            }
        }
        if (!found) {
            throw new InvalidRequestException("SegmentOutputAlternative is not one for a segment.");
        }
        Output output = new Output();

        TextDomain nonEnglishDomain = initial.getNonEnglishOutput().getDomain();
        LanguageAssistant langAssistant = LANG_ASSISTANTS.get(nonEnglishDomain.getLanguage());

        // Yields the target segment index at the current offset, plus the index of its selected
        // alternative or -1 when none is selected. It throws when no segment starts at the offset.
        Pair<Integer, Integer> choices = getTargetAndChoiceIndecies(segmentation);

        int targetSeg = choices.getFirst();
        int selectIndex = choices.getSecond();
        List<Segment> segments = segmentation.getSegments();
        Segment selectedSegment = segments.get(targetSeg);
        // The target segment's opaque flags are sampled before and after recordSelection. A change
        // between the two samples triggers the reset of the following segment below.
        int pendingAl = selectedSegment.getOpaqueFlags();

        // recordSelection runs only when a selected alternative was found on the target segment.
        // The last-segment flag lets it keep a definite article's text when the article ends the
        // input.
        if (selectIndex >= 0) {
            SegmentOutputAlternative selectedSoa = selectedSegment.getOutputAlternatives().get(selectIndex);
            recordSelection(selectedSoa, selectedSegment, targetSeg == segmentation.getSegments().size() - 1);
        }
        int curPendingAl = selectedSegment.getOpaqueFlags();

        // clear old selections of the next segment
        if (targetSeg < segments.size() - 1 && curPendingAl != pendingAl) {
            // Only the immediately following segment is reset, and only when it exists and the
            // flags changed. Its selections, opaque data, opaque flags and chosen output are
            // cleared, but its alternatives stay, so translateSegment will not translate it again.
            for (SegmentOutputAlternative soa : segments.get(targetSeg + 1).getOutputAlternatives()) {
                soa.setSelected(false);
            }
            segments.get(targetSeg + 1).setOpaqueData(null);
            segments.get(targetSeg + 1).setOpaqueFlags(0);
            segments.get(targetSeg + 1).getOutput().clear();
        }
        // The language helper rebuilds the segment list from the recorded choice. The returned
        // list replaces the segmentation's segments before the final strings are composed from it.
        List<Segment> updatedSegs = langAssistant.getUpdateSegments(initial, segmentation, targetSeg, selectIndex);
        segmentation.setSegments(updatedSegs);

        // Maps each text domain to its fully composed string. The extent pass below locates each
        // selected segment's piece inside these strings.
        Map<TextDomain, String> finalOutput = langAssistant.updateFinalOutput(initial, updatedSegs, targetSeg);

        // outputExt holds, per domain, the extent of the latest match, so each search resumes
        // after it. preExtEnd keeps the end of the last successful match, which is used for
        // zero-width placement.
        Map<TextDomain, Extent> outputExt = new HashMap<>();
        Map<TextDomain, Integer> preExtEnd = new HashMap<>();
        // Segments are visited in list order and each domain's search only moves forward, so
        // repeated text maps to successive occurrences. With "Abd Allah" and pieces "Abd" then
        // "Allah", a search from 0 gives 0 to 3, then a search from 3 finds "Allah" at 4, giving 4
        // to 9.
        for (int i = 0; i < updatedSegs.size(); i++) {
            Map<TextDomain, OutputForTextDomain> segOutput = updatedSegs.get(i).getOutput();
            for (SegmentOutputAlternative alt : updatedSegs.get(i).getOutputAlternatives()) {
                if (alt.getSelected()) {
                    for (TextDomain dm : segOutput.keySet()) {
                        assert (finalOutput.containsKey(dm));
                        String segResult = segOutput.get(dm).getOutput();
                        if (!outputExt.containsKey(dm)) {
                            outputExt.put(dm, new Extent());
                        }
                        // indexOf with a start index finds the next occurrence at or after the
                        // previous end. An empty piece, such as a blanked definite article,
                        // matches exactly at that end and so gets a zero-width extent.
                        int start = finalOutput.get(dm).indexOf(segResult, outputExt.get(dm).getEnd());
                        if (start >= 0) {
                            outputExt.get(dm).setStart(start);
                            outputExt.get(dm).setEnd(start + segResult.length());
                            int end = outputExt.get(dm).getEnd();
                            // The same start and end are written both to the segment's recorded
                            // output and to the selected alternative's own output.
                            updatedSegs.get(i).getOutput().get(dm).setExtent(new Extent(start, end));
                            alt.getOutput().get(dm).setExtent(new Extent(start, end));
                            preExtEnd.put(dm, end);
                        } else {
                            // A piece not found in the final string gets a zero-width extent at
                            // the previous match end when its alternative carries opaque flags,
                            // and no extent otherwise.
                            if (alt.getInfo().getOpaqueFlags() > 0) {
                                int preEnd = preExtEnd.get(dm);
                                alt.getOutput().get(dm).setExtent(new Extent(preEnd, preEnd));
                            } else {
                                alt.getOutput().get(dm).setExtent(null);
                            }
                        }
                      }
                } else {
                    // Unselected alternatives lose any extent left from an earlier pass, so only
                    // selected alternatives point into the final output.
                    for (TextDomain dm : segOutput.keySet()) {
                        alt.getOutput().get(dm).setExtent(null);
                    }
                }
            }
        }

        output.setFinalOutput(finalOutput);
        output.setSegmentation(segmentation);
        return output;
    }

    /**
     * This is called when the user wants to select a new alternative for a translation segment.  The selected
     * SegmentOutputAlternative is cloned and stored in the input Segmentation.  The method returns the alternative's
     * output and the current array position in the input string.
     * @param alternativeIndex the index of the alternative output selected by the user
     * @param initial The input to the translation assistant
     * @param segmentation An input segmentation produced by the translation assistant and modified by the user
     * @return The translation assistant's output
     * @throws com.dorrolia.rnt.assistant.InvalidRequestException if the inputs are invalid
     */
    public Output select(int alternativeIndex,
                         InitialInput initial,
                         Segmentation segmentation)
                         throws InvalidRequestException {
        // The index counts over the alternatives at the current input index. An out-of-range value
        // raises IllegalArgumentException rather than InvalidRequestException; for example, index
        // 3 with three alternatives reports the range [0... 2].
        List<SegmentOutputAlternative> alts = segmentation.findAlternativesAtCurrentInputIndex();
        if (alternativeIndex < 0 || alternativeIndex >= alts.size()) {
            throw new IllegalArgumentException("alternativeIndex (" + alternativeIndex + " is outside range of alternatives: [0... " + (alts.size() - 1) + "].");
        }
        // The list is fetched again and the chosen object is passed to the other overload, which
        // finds it again by equality and does all the work.
        return select(
                segmentation.findAlternativesAtCurrentInputIndex().get(alternativeIndex),
                initial,
                segmentation);
    }

    /**
     * This allows user to move to a previous input index and select a previous alternative for translating.
     * @param destination the input offset to move to
     * @param initial the input to the translation assistant
     * @param output the output of the translation assistant
     * @throws InvalidRequestException if the inputs are invalid
     */
    public void move(int destination, InitialInput initial, Output output)
        throws InvalidRequestException {
        // A rejected call leaves the segmentation at its previous offset.
        Segmentation segmentation = output.getSegmentation();

        // The empty-input check runs before the offset is changed, so this rejection never moves
        // the segmentation.
        if (initial.getInputString().length() == 0) {
            throw new InvalidRequestException("Empty input word vector on non-act Initial.");
        }
        int previousOffset = segmentation.getCurrentInputOffset();
        // The destination must be stored first because getTargetAndChoiceIndecies reads the offset
        // from the segmentation itself; the catch puts the old value back when no segment starts
        // there.
        segmentation.setCurrentInputOffset(destination);
        Pair<Integer, Integer> choices;
        try {
            choices = getTargetAndChoiceIndecies(segmentation);
        } catch (InvalidRequestException e) {
            segmentation.setCurrentInputOffset(previousOffset);
            throw e;
        }

        int targetSeg = choices.getFirst();
        List<Segment> segments = segmentation.getSegments();
        // The pending flag is set when the segment just before the target in the list carries
        // opaque flags. It is handed to the helper's translator factory for the segments at the
        // new offset.
        boolean isPendingAl = targetSeg > 0
                && segments.get(targetSeg - 1).getOpaqueFlags() > 0;
        // Only segments at the new offset that have no alternatives yet are translated, so
        // returning to an earlier offset keeps that segment's existing alternatives and
        // selections.
        translateSegment(initial, segmentation, isPendingAl);
        output.setSegmentation(segmentation);
    }

    /**
     * Creates the segmentation for the client's input and translates the segments
     * starting at the current input index.
     * @param input the client's input to the translation assistant
     * @return the translation assistant's output
     * @throws com.dorrolia.rnt.assistant.InternalException if the assistant experiences an internal error
     */
    public Output initialize(InitialInput input)
        throws InternalException {

        // Only the segmentation is placed on this output; no final output is composed until select
        // runs.
        Output output = new Output();
        TextDomain nonEnglishDomain = input.getNonEnglishOutput().getDomain();
        LanguageAssistant langAssistant = LANG_ASSISTANTS.get(nonEnglishDomain.getLanguage());
        // Segmentation is language-specific. The new Segmentation's own starting offset decides
        // which segments are translated first, and they are translated with no pending flag.
        List<Segment> segments = langAssistant.createSegments(input);
        Segmentation segmentation = new Segmentation();
        segmentation.setSegments(segments);
        translateSegment(input, segmentation, false);
        output.setSegmentation(segmentation);
        return output;
    }

    /**
     * Turns the non-English translator results for one segment into alternatives. Each result is
     * transliterated into every requested English domain, one alternative is made per result index
     * common to all domains, and the language helper then removes duplicates.
     */
    private List<SegmentOutputAlternative> populateAlternatives(
            LanguageCode inputLoo,
            TextDomain inputDomain,
            List<OutputSpecification> englishSpecs,
            TextDomain nonEnglishDomain,
            List<TranslationResult> interResults) {

        List<SegmentOutputAlternative> outputAlts = new ArrayList<>();
        LanguageAssistant langAssistant = LANG_ASSISTANTS.get(nonEnglishDomain.getLanguage());

        for (TranslationResult interResult: interResults) {
            // The gloss, part of speech and opaque flags come only from the result's first token
            // info.
            AdditionalInfo additionalInfo = getAdditionalInfo(interResult);
            String nonEngOutputStr = interResult.getTranslation();
            OutputForTextDomain nonEnglishOutput =
                    new OutputForTextDomain(
                            determineType(interResult, nonEnglishDomain.getLanguage()),
                            nonEngOutputStr.substring(0, 1).toUpperCase() + nonEngOutputStr.substring(1),
                            null);
            LanguageCode interResultLoo = inputLoo; // Default to whatever the caller gave us.
            // When the caller gave no language of origin, the first one reported by this result is
            // used; if that is also unknown, the first English result is consulted further down.
            if (inputLoo == LanguageCode.UNKNOWN) {
                interResultLoo = getResultLoo(interResult);
            }

            // The orthography-completed form, or an empty string, travels with the name as its
            // extra data into transliteration.
            String improvedResult = getImprovedResult(interResult);

            String nameData = interResult.getTranslation();
            FieldTypeResult ftf = interResult.getAdditionalInformation(FieldTypeResult.class);

            Name interName;

            // When a field-type result is present, the name is built as fielded data tagged with
            // its first reported field type; otherwise it is built as plain data.
            if (ftf != null) {
                FieldType type = ftf.getFieldTypes().get(0);
                interName = NameBuilder.fieldedData(new String[]{nameData})
                        .fieldTypes(new FieldType[]{type})
                        .extra(improvedResult)
                        .script(nonEnglishDomain.getScript())
                        .language(nonEnglishDomain.getLanguage())
                        .entityType(NEConstants.NE_TYPE_PERSON)
                        .languageOfOrigin(interResultLoo)
                        .build();
            } else {
                interName = NameBuilder.data(interResult.getTranslation())
                        .extra(improvedResult)
                        .script(nonEnglishDomain.getScript())
                        .language(nonEnglishDomain.getLanguage())
                        .entityType(NEConstants.NE_TYPE_PERSON)
                        .languageOfOrigin(interResultLoo)
                        .build();
            }
            EnumMap<TransliterationScheme, List<OutputForTextDomain>> englishOutputMap = new EnumMap<>(TransliterationScheme.class);

            // Ends as the smallest result count over all English specs, so only indices present in
            // every spec are combined: counts of 3 and 2 give two alternatives.
            int numXlitResults = Integer.MAX_VALUE;
            for (OutputSpecification outputSpec: englishSpecs) {
                List<TranslationResult> englishResults = langAssistant.getTransliteration(
                        interName,
                        additionalInfo,
                        outputSpec,
                        inputDomain,
                        interResult.getAllAdditionalInformation());
                // The origin is filled from the first English result at most once; later specs in
                // the loop see the value already resolved.
                if (interResultLoo == LanguageCode.UNKNOWN) {
                    interResultLoo = getResultLoo(englishResults.get(0));
                }
                numXlitResults = Math.min(numXlitResults, englishResults.size());
                List<OutputForTextDomain> englishOutputs = new ArrayList<>(englishResults.size());
                for (TranslationResult englishResult: englishResults) {
                     OutputForTextDomain englishOutput =
                             new OutputForTextDomain(
                                     determineType(englishResult, nonEnglishDomain.getLanguage()),
                                     englishResult.getTranslation(),
                                     null);
                     // Each English output records its own field type, which is UNKNOWN when the
                     // result reports none.
                     FieldTypeResult ftr = englishResult.getAdditionalInformation(FieldTypeResult.class);
                     if (ftr != null) {
                         englishOutput.setFieldType(ftr.getFieldTypes().get(0));
                     } else {
                         englishOutput.setFieldType(FieldType.UNKNOWN);
                     }
                     englishOutputs.add(englishOutput);
                }
                // Outputs are keyed by transliteration scheme, so two specs with the same scheme
                // share one entry, and both read the list stored for the later spec.
                englishOutputMap.put(outputSpec.getDomain().getTransliterationScheme(), englishOutputs);
            }
            OrthographyCompletionResult improved =
                    interResult.getAdditionalInformation(OrthographyCompletionResult.class);
            // The completed orthography is stored as opaque data on the AdditionalInfo object that
            // every alternative from this result shares; recordSelection later copies it onto the
            // segment.
            if (improved != null) {
                additionalInfo.setOpaqueData(improved.getCompletedResult());
            }
            // With no English specs, or when some spec produced no results, a single alternative
            // holding only the non-English output is made instead.
            if (!englishSpecs.isEmpty() && numXlitResults != 0) {
                for (int i = 0; i < numXlitResults; i++) {
                    Map<TextDomain, OutputForTextDomain> domainOutput = new HashMap<>();
                    FieldType ft = FieldType.UNKNOWN;
                    for (OutputSpecification outputSpec: englishSpecs) {
                        OutputForTextDomain otd =
                                englishOutputMap.get(outputSpec.getDomain().getTransliterationScheme()).get(i);
                        domainOutput.put(outputSpec.getDomain(), otd);
                        // After the loop, the alternative's field type is the one from the last
                        // spec's output at this index.
                        ft = otd.getFieldType();
                    }
                    // Every alternative built from this result reuses the same non-English output
                    // object.
                    domainOutput.put(nonEnglishDomain, nonEnglishOutput);

                    SegmentOutputAlternative segAlt =
                            new SegmentOutputAlternative(interResult.getConfidence(), domainOutput, interResultLoo, additionalInfo, false);
                    segAlt.setFieldType(ft);
                    outputAlts.add(segAlt);
                }
            } else {
                Map<TextDomain, OutputForTextDomain> domainOutput = new HashMap<>();
                domainOutput.put(nonEnglishDomain, nonEnglishOutput);
                SegmentOutputAlternative segAlt =
                        new SegmentOutputAlternative(interResult.getConfidence(), domainOutput, interResultLoo, additionalInfo, false);

                // In this branch the field type comes from the non-English result itself, since
                // there are no English outputs to take it from.
                FieldTypeResult ftr = interResult.getAdditionalInformation(FieldTypeResult.class);
                if (ftr != null) {
                    segAlt.setFieldType(ftr.getFieldTypes().get(0));
                } else {
                    segAlt.setFieldType(FieldType.UNKNOWN);
                }
                outputAlts.add(segAlt);
            }
        }
        // Duplicate removal is language-specific and decides which alternatives survive and in
        // what order.
        return langAssistant.removeDuplicateSoa(outputAlts);
    }
    /**
     * Returns a new AdditionalInfo, left with its default values when the result has no token info
     * or its list is empty.
     */
    private AdditionalInfo getAdditionalInfo(TranslationResult result) {
        AdditionalInfo ai = new AdditionalInfo();
        TokenInfoResult tiResult = result.getAdditionalInformation(TokenInfoResult.class);
        if (tiResult != null) {
            List<TokenInfo> tis = tiResult.getTokenInfo();
            if (tis != null && !tis.isEmpty()) {
                TokenInfo ti = tis.get(0);
                ai.setGloss(ti.getGloss());
                ai.setPos(ti.getPos());
                ai.setOpaqueFlags(ti.getOpaqueFlags());
            }
        }
        return ai;
    }

    private LanguageCode getResultLoo(TranslationResult result) {
        // Yields UNKNOWN when the result carries no origin information or an empty list.
        LanguageCode loo = LanguageCode.UNKNOWN;
        LanguageOfOriginResult looResult =
                result.getAdditionalInformation(LanguageOfOriginResult.class);
        if (looResult != null) {
            List<LanguageCode> loos = looResult.getLanguageOfOrigin();
            if (loos != null && loos.size() > 0) {
                // only the first language of origin is used
                loo = loos.get(0);
            }
        }
        return loo;
    }

    /**
     * Returns the orthography-completed form when that information is present, and the empty
     * string otherwise.
     */
    private String getImprovedResult(TranslationResult result) {
        OrthographyCompletionResult improvedResult =
                result.getAdditionalInformation(OrthographyCompletionResult.class);
        if (improvedResult != null) {
            return improvedResult.getCompletedResult();
        }
        return "";
    }

    /**
     * Checks in order: any non-dictionary token index makes the result StatisticallyInferred.
     * Otherwise, an origin equal to the given language makes it DeterministicallyComputed, and
     * anything else, such as a result with no origin information, is HumanlyAttested. Callers pass
     * the non-English domain's language.
     */
    private DataSourceType determineType(TranslationResult result, LanguageCode inputLanguage) {
        NonDictionaryTokenResult dictResult =
                result.getAdditionalInformation(NonDictionaryTokenResult.class);

        if (dictResult != null && dictResult.getIndices().size() > 0) {
            return DataSourceType.StatisticallyInferred;
        }
        LanguageCode loo = getResultLoo(result);
        if (loo == inputLanguage) {
            return DataSourceType.DeterministicallyComputed;
        }
        return DataSourceType.HumanlyAttested;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.names.util.CloseableThrowsNothing#close()
     */
    @Override
    public synchronized void close() {
        // Closes the environment opened by init; the synchronized modifier serializes close calls
        // on one instance.
        rntEnv.close();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // close runs only when handle is nonzero. The finally block makes super.finalize run even
        // when close throws.
        try {
            if (handle != 0) {
                LOG.debug("Warning: GCing an unclosed "
                        + getClass().toString()
                        + "("
                        + toString()
                        + ").\n         Closing this one, but any instances which are not finalized before GC are leaking native resources.\n");
                close();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns a set of all the supported languages.
     *
     * @return a set of all the supported languages.
     */
    public static Set<LanguageCode> getSupportedLanguages()
        throws InitializationException {
        // The TreeSet keeps the languages sorted and drops repeats when several pairs share a
        // target language.
        Set<LanguageCode> langs = new TreeSet<>();

        // the environment is created only for its side effect
        try (RNTEnvironment unusedEnvCreatedSolelyForSideEffect = new RNTEnvironment()) {
            SortedMap<TextDomain, List<TranslationPair>> langMap =
                    BasicTranslatorFactory.getMapOfSupportedTranslationPairs();
            Set<Map.Entry<TextDomain, List<TranslationPair>>> allEntries = langMap.entrySet();
            for (Map.Entry<TextDomain, List<TranslationPair>> entry : allEntries) {
                TextDomain fromDomain   = entry.getKey();
                List<TranslationPair> possibleToDomains = entry.getValue();
                // Only source domains in the FOLK scheme count; every target language reachable
                // from one of them is reported.
                if (fromDomain.getTransliterationScheme() == TransliterationScheme.FOLK) {
                    for (TranslationPair pair : possibleToDomains) {
                        TextDomain toDomain = pair.getTarget();
                        langs.add(toDomain.getLanguage());
                    }
                }
            }

            // English is always added, whether or not any pair targets it.
            langs.add(LanguageCode.ENGLISH);
        }

        return langs;
    }

    /**
     * Returns a set of transliteration schemes supported for the given language.
     * Note: getSupportedLanguages() must return the given language.
     *
     * @param language The language to query.
     * @return a list of all transliteration schemes supported for the given language.
     * @throws LanguageNotSupportedException Thrown when the given language is not supported.
     */
    public static Set<TransliterationScheme> getSupportedSchemes (LanguageCode language)
        throws LanguageNotSupportedException {

        // Non-standard codes are normalized first so that they compare equal to the codes in the
        // supported set.
        language = LanguageCode.normalizeNonStandard(language);

        boolean isSupportedLang = false;
        try {
            // Builds the full language set, which opens an environment of its own; an
            // InitializationException there is rethrown as LanguageNotSupportedException.
            Set<LanguageCode> supportedLangs = getSupportedLanguages();

            // The scan has no early exit; it only records whether any entry is the same constant.
            for (LanguageCode l : supportedLangs) {
                if (language == l) {
                    isSupportedLang = true;
                }
            }
        }
        catch (InitializationException e) {
            throw new LanguageNotSupportedException(e);
        }

        // Unsupported languages are reported by their ISO 639-3 code. English is always in the
        // supported set, so it passes this check even when no pair starts from it, and the result
        // may then be empty.
        if (!isSupportedLang) {
            throw new LanguageNotSupportedException(language.ISO639_3());
        }

        Set<TransliterationScheme> schemes = new TreeSet<>();

        // the environment is created only for its side effect
        try (RNTEnvironment unusedEnvCreatedSolelyForSideEffect = new RNTEnvironment()) {
            SortedMap<TextDomain, List<TranslationPair>> schemeMap =
                    BasicTranslatorFactory.getMapOfSupportedTranslationPairs();
            Set<Map.Entry<TextDomain, List<TranslationPair>>> allEntries = schemeMap.entrySet();
            for (Map.Entry<TextDomain, List<TranslationPair>> entry : allEntries) {
                TextDomain fromDomain   = entry.getKey();
                List<TranslationPair> possibleToDomains = entry.getValue();
                // Collects the target schemes of every pair whose source language matches, except
                // FOLK, NATIVE and BASIS_DIA; the TreeSet removes repeats.
                if (fromDomain.getLanguage() == language) {
                    for (TranslationPair pair : possibleToDomains) {
                        TextDomain toDomain = pair.getTarget();

                        if (toDomain.getTransliterationScheme() != TransliterationScheme.FOLK
                            && toDomain.getTransliterationScheme() != TransliterationScheme.NATIVE
                            && toDomain.getTransliterationScheme() != TransliterationScheme.BASIS_DIA) {

                            schemes.add(toDomain.getTransliterationScheme());

                        }
                    }
                }
            }
        }

        return schemes;
    }

    private static void checkLicense(InputStream licenseInputStream) throws Exception {
        // License problems surface as exceptions from LManager or checkFeature, which the
        // constructors wrap in InitializationException.
        LManager lm = new LManager(licenseInputStream);
        lm.checkFeature("RNT", 0, true);
    }

    /**
     * Copies the chosen alternative into the segment. Each domain's output is rebuilt as a new
     * OutputForTextDomain, so blanking or clearing the segment's output later leaves the
     * alternative's own output intact; the Extent object itself is passed along, not copied.
     */
    private void recordSelection(SegmentOutputAlternative soa, Segment seg, boolean lastSeg) {
        Map<TextDomain, OutputForTextDomain> segOutput = new HashMap<>(seg.getOutput().size());
        for (Map.Entry<TextDomain, OutputForTextDomain> entry : soa.getOutput().entrySet()) {
            OutputForTextDomain copy = new OutputForTextDomain(
                    entry.getValue().getDataSource(),
                    entry.getValue().getOutput(),
                    entry.getValue().getExtent());
            segOutput.put(entry.getKey(), copy);
        }
        seg.setOutput(segOutput);
        seg.setLanguageOfOrigin(soa.getLangOfOrigin());

        // A definite article contributes empty text in every domain unless it is the last segment,
        // so an article followed by a name shows only the name.
        if (soa.getInfo().getPos().equals("Definite Article") && !lastSeg) {
            for (TextDomain domain : seg.getOutput().keySet()) {
                seg.getOutput().get(domain).setOutput("");
            }
        }
        // These opaque values are what select compares before and after this call, and what move
        // reads to decide the pending flag for the next segment.
        seg.setOpaqueData(soa.getInfo().getOpaqueData());
        seg.setOpaqueFlags(soa.getInfo().getOpaqueFlags());

        // Leaves the recorded alternative flagged, which getTargetAndChoiceIndecies depends on to
        // find the choice on later calls.
        soa.setSelected(true);
    }

    /**
     * Translates each segment that starts at the current input offset and has no alternatives yet;
     * isPendingAl is handed to the helper's translator factory.
     */
    private void translateSegment(InitialInput input, Segmentation segmentation, boolean isPendingAl) {
        // The transliteration scheme depends only on the script: Latin script gives FOLK, and
        // every other script gives NATIVE.
        TextDomain inputDomain = new TextDomain(
                input.getInputDomain().getScript(),
                input.getInputDomain().getLanguage(),
                input.getInputDomain().getScript() == ISO15924.Latn ? TransliterationScheme.FOLK : TransliterationScheme.NATIVE);
        TextDomain nonEnglishDomain = input.getNonEnglishOutput().getDomain();
        LanguageAssistant langAssistant = LANG_ASSISTANTS.get(nonEnglishDomain.getLanguage());

        // One translator serves all segments at this offset, and try-with-resources closes it even
        // when a translation fails.
        try (ITranslator nonEnglishTranslator = langAssistant.createTranslator(inputDomain, input.getNonEnglishOutput(), isPendingAl)) {
            for (Segment segment : segmentation.findSegmentsStartingAtCurrentInputIndex()) {
                // skip if the segment has already been translated
                if (segment.getOutputAlternatives().size() > 0) {
                    continue;
                }

                String firstToken = input.findSegmentString(segment);
                // The raw token is kept for the fallback output; only the normalized form is sent
                // to the translator.
                String normToken = NameStringNormalizer.charNormalize(
                        firstToken, inputDomain.getLanguage(),
                        inputDomain.getScript(), NEConstants.NE_TYPE_PERSON);

                Name name ;
                // Segments with a known field type are sent as fielded data so the translator
                // receives that type.
                if (segment.getFieldType() == FieldType.UNKNOWN) {
                    name = NameBuilder.data(normToken)
                        .script(inputDomain.getScript())
                        .language(inputDomain.getLanguage())
                        .entityType(NEConstants.NE_TYPE_PERSON)
                        .languageOfOrigin(segment.getLanguageOfOrigin())
                        .build();
                } else {
                    String[] fieldedData = {normToken};
                    FieldType[] fieldType = {segment.getFieldType()};
                    name = NameBuilder.fieldedData(fieldedData)
                        .fieldTypes(fieldType)
                        .script(inputDomain.getScript())
                        .language(inputDomain.getLanguage())
                        .entityType(NEConstants.NE_TYPE_PERSON)
                        .languageOfOrigin(segment.getLanguageOfOrigin())
                        .build();
                }

                List<TranslationResult> interResults;
                try {
                    interResults =
                            nonEnglishTranslator.translate(name);
                } catch (RNTException e) {
                    // This method declares no throws clause, so InternalException is unchecked; it
                    // propagates out of both initialize and move.
                    throw new InternalException("Failed to translate the given input", e);
                }

                // The helper may reshape the raw results before they are turned into alternatives.
                interResults = langAssistant.normalizeInterResults(interResults);
                List<SegmentOutputAlternative> outputAlts =
                        populateAlternatives(
                                input.getLanguageOfOrigin(),
                                inputDomain,
                                input.getEnglishOutputSpecifications(),
                                nonEnglishDomain,
                                interResults);
                // When no alternative survives, one fallback is built with confidence 0.0 and an
                // unknown origin, so the segment always has something to select.
                if (outputAlts.size() == 0) {
                    Map<TextDomain, OutputForTextDomain> domainOutput = new HashMap<>();
                    OutputForTextDomain inputOutput =
                            new OutputForTextDomain(
                                    DataSourceType.UserSupplied, firstToken, null);
                    // For Latin-script input, the raw token serves as the English text and the
                    // non-English side shows the helper's none-of-the-above entry. For other
                    // scripts, the raw token fills the non-English side and each English domain
                    // shows "???".
                    if (inputDomain.getScript() == ISO15924.Latn) {
                        domainOutput.put(nonEnglishDomain, langAssistant.getNoneOfTheAbove());
                        for (OutputSpecification outputSpec: input.getEnglishOutputSpecifications()) {
                            domainOutput.put(outputSpec.getDomain(), inputOutput);
                        }
                    } else {
                        domainOutput.put(nonEnglishDomain, inputOutput);
                        for (OutputSpecification outputSpec: input.getEnglishOutputSpecifications()) {
                            domainOutput.put(outputSpec.getDomain(),
                                    new OutputForTextDomain(DataSourceType.UserSupplied, "???", null));
                        }
                    }
                    outputAlts.add(
                            new SegmentOutputAlternative(
                                    0.0,
                                    domainOutput,
                                    LanguageCode.UNKNOWN,
                                    new AdditionalInfo("", "(original input)", ""),
                                    false));
                }
                // Storing a non-empty list marks the segment as translated, so later calls to this
                // method skip it.
                segment.setOutputAlternatives(outputAlts);
            }
        }
    }

    /**
     * Scans every segment whose input extent starts at the current offset. The first such segment
     * is the default target with choice -1, but any segment there holding a selected alternative
     * overrides it, and the last one scanned wins. With segments starting at 0, 0 and 4 and offset
     * 0, the default is (0, -1); if segment 1 has alternative 2 selected, the result is (1, 2).
     */
    private Pair<Integer, Integer> getTargetAndChoiceIndecies(Segmentation segmentation) throws InvalidRequestException {
        List<Segment> segments = segmentation.getSegments();

        int ninputSegs = segments.size();
        Pair<Integer, Integer> choices = new Pair<>(-1, -1);
        for (int i = 0; i < ninputSegs; i++) {
            if (segmentation.getCurrentInputOffset() ==
                    segments.get(i).getExtentOfInputString().getStart()) {

                if (choices.getFirst() < 0) {
                    choices.setFirst(i);
                }

                List<SegmentOutputAlternative> alts = segments.get(i).getOutputAlternatives();
                for (int w = 0; w < alts.size(); w++) {
                    if (alts.get(w).getSelected()) {
                        choices.setFirst(i);
                        choices.setSecond(w);
                        break;
                    }
                }
            }
        }
        // No segment starts at the offset. move relies on this exception to restore its previous
        // offset.
        if (choices.getFirst() == -1) {
            throw new InvalidRequestException("Illegal value of currentInputIndex");
        }
        return choices;
    }
}
