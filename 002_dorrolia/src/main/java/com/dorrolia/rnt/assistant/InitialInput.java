package com.dorrolia.rnt.assistant;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.InvalidNameContentException;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.rnt.UnsupportedBasicTranslatorException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class is the container for the data that begins the translation process. It contains the following elements:
 * <ul>
 * <li>A {@link TextDomain} for the source input;</li>
 * <li>A String for the input data;</li>
 * <li>The language of origin (optional);</li>
 * <li>The output desired for non-English languages;</li>
 * <li>Any output desired for English</li>
 * </ul>
 *
 */
public class InitialInput implements Serializable {
    private static final long serialVersionUID = -7508079982680723970L;
    private TextDomain inputDomain;
    private String inputString;
    private LanguageCode languageOfOrigin;
    private OutputSpecification nonEnglishOutput;
    private List<OutputSpecification> englishOutputSpecifications;

    /**
     * Package-private no-argument constructor leaves every field null until the setters fill them.
     */
    InitialInput() {
    }

    /**
     * Construct an InitialInput object.
     *
     * @param inputDomain The input text domain
     * @param inputString The input string
     * @param languageOfOrigin The language of origin, which can be LanguageCode.UNKNOWN but should not be null.
     * @param outputDomain The non-English output domain desired
     * @throws UnsupportedBasicTranslatorException if the request cannot be supported.
     * @throws InitializationException if RNT fails to come up or anything else goes wrong
     * @throws InvalidNameContentException If the input is not of the type declared by the input parameters
     */
    public InitialInput(TextDomain inputDomain, String inputString, LanguageCode languageOfOrigin, TextDomain outputDomain) throws UnsupportedBasicTranslatorException, InitializationException, InvalidNameContentException {
        // Validation completes the domain before any field is set, so a failed check leaves no
        // partly built object.
        TextDomain completedInputDomain = validateInputString(inputString, inputDomain);
        englishOutputSpecifications = new ArrayList<OutputSpecification>();
        // The non-English output gets fresh default Options, and the English list starts empty.
        OutputSpecification targetOutput = new OutputSpecification(outputDomain, new Options());
        validateXlitPairs(completedInputDomain, targetOutput, englishOutputSpecifications);
        this.inputDomain = completedInputDomain;
        this.inputString = inputString;
        this.languageOfOrigin = languageOfOrigin;
        this.nonEnglishOutput = targetOutput;
    }


    /**
     * Construct an InitialInput object with a list of English outputs as well as output in a non-English language.
     *
     * @param inputDomain The input text domain
     * @param inputString The input string
     * @param languageOfOrigin The language of origin, which can be LanguageCode.UNKNOWN but should not be null.
     * @param nonEnglishOutput The non-English output desired
     * @param englishOutputDomains The English output domains desired
     * @throws UnsupportedBasicTranslatorException if the request cannot be supported.
     * @throws InitializationException if RNT fails to come up or anything else goes wrong
     * @throws InvalidNameContentException If the input is not of the type declared by the input parameters
     */
    public InitialInput(TextDomain inputDomain, String inputString, LanguageCode languageOfOrigin,
            OutputSpecification nonEnglishOutput, List<OutputSpecification> englishOutputDomains) throws UnsupportedBasicTranslatorException, InitializationException, InvalidNameContentException {
        TextDomain completedInputDomain = validateInputString(inputString, inputDomain);
        validateXlitPairs(completedInputDomain, nonEnglishOutput, englishOutputDomains);
        this.inputDomain = completedInputDomain;
        this.inputString = inputString;
        this.languageOfOrigin = languageOfOrigin;
        this.nonEnglishOutput = nonEnglishOutput;
        // The caller's list is kept as given, so later changes to it bypass validation.
        this.englishOutputSpecifications = englishOutputDomains;
    }

    /**
     * Get the input source. This will have been completed if the user
     * called setInputDomain with incomplete data.
     *
     * @return the input source
     */
    public TextDomain getInputDomain() {
        return inputDomain;
    }

    /**
     * Set the input source. If an input string is already present, unknown parts of the
     * domain are completed from it.
     *
     * @param i the input source
     */
    void setInputDomain(TextDomain i) throws InvalidNameContentException {
        // The input string may still be null when the domain is set first.
        TextDomain completedDomain = i;
        // Domain and string may be set in either order; completion runs only once both are
        // present.
        if (this.inputString != null) {
            completedDomain = validateInputString(inputString, i);
        }
        this.inputDomain = completedDomain;
    }

    /**
     * Get the input string.
     *
     * @return the input string
     */
    public String getInputString() {
        return inputString;
    }

    /**
     * Set the input string.
     *
     * @param s the input string
     * @throws InvalidNameContentException if the string does not match the input text domain.
     */
    void setInputString(String s) throws InvalidNameContentException {
        // The input domain may still be null when the string is set first.
        if (this.inputDomain != null) {
            // The completed domain replaces the stored one before the string is stored, so a
            // failed check leaves both unchanged.
            this.inputDomain = validateInputString(s, this.inputDomain);
        }
        this.inputString = s;
    }

    /**
     * Set the language of origin for the input.
     *
     * @param languageOfOrigin the language of origin
     */
    public void setLanguageOfOrigin(LanguageCode languageOfOrigin) {
        this.languageOfOrigin = languageOfOrigin;
    }

    /**
     * Get the language of origin for the input. This can be null.
     *
     * @return the language of origin
     */
    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * Returns an {@link OutputSpecification} representing the non-English target language and the options for processing.
     * @return The non-English output specification
     */
    public OutputSpecification getNonEnglishOutput() {
        return nonEnglishOutput;
    }

    /**
     * Set the {@link OutputSpecification} for the non-English output language.
     * This also validates the output specification against the input domain and the English output specifications.
     *
     * @param nonEnglishOutput the OutputSpecification
     * @throws InitializationException if RNT fails to initialize
     * @throws UnsupportedBasicTranslatorException if the request to change cannot be supported.
     */
    public void setNonEnglishOutput(OutputSpecification nonEnglishOutput) throws UnsupportedBasicTranslatorException, InitializationException {
        // Validation runs before assignment, so an unsupported spec leaves the previous one in
        // place.
        validateXlitPairs(inputDomain, nonEnglishOutput, this.englishOutputSpecifications);
        this.nonEnglishOutput = nonEnglishOutput;
    }

    /**
     * Returns the list of {@link OutputSpecification}s representing English output languages and options for the assisted translation request.
     *
     * @return The list of English output specifications.
     */
    public List<OutputSpecification> getEnglishOutputSpecifications() {
        return this.englishOutputSpecifications;
    }

    /** Sets the list of output specifications for English.
     *
     * @param output the list of English output specs
     * @throws UnsupportedBasicTranslatorException if the request cannot be supported by RNT
     * @throws InitializationException if RNT fails to initialize
     */
    void setEnglishOutputSpecifications(List<OutputSpecification> output) throws UnsupportedBasicTranslatorException, InitializationException {
        validateXlitPairs(inputDomain, nonEnglishOutput, output);
        this.englishOutputSpecifications = output;
    }


    private static TextDomain validateInputString(String c, TextDomain textDomain)
            throws InvalidNameContentException {
        // Rejects null-free strings holding only whitespace, including the empty string; a null
        // string throws NullPointerException here.
        Matcher m = Pattern.compile("\\S").matcher(c);
        if (!m.find()) {
            throw new InvalidNameContentException("Empty input string");
        }
        Name n = NameBuilder.data(c).language(textDomain.getLanguage()).script(textDomain.getScript()).build();
        // Unknown script (Zyyy), language and scheme are filled in from the name itself.
        ISO15924 script = textDomain.getScript();
        LanguageCode lang = textDomain.getLanguage();
        TransliterationScheme scheme = textDomain.getTransliterationScheme();
        // Zyyy means the script is unknown and is taken from the name; any other script must agree
        // with what the name reports.
        if (textDomain.getScript() == ISO15924.Zyyy) {
            script = n.getScript();
        } else if (textDomain.getScript().equals(n.getScript()) == false) {
            throw new InvalidNameContentException("Input domain is in script " + textDomain.getScript() +
                    " but input string is in script " + n.getScript());
        }
        if (lang == LanguageCode.UNKNOWN) {
            lang = n.getLanguage();
        }
        // Only an unknown scheme is filled in: Arab, Hani and Hang become NATIVE, Latn becomes
        // FOLK, and any other script stays UNKNOWN.
        if (scheme == TransliterationScheme.UNKNOWN) {
            if (script == ISO15924.Arab || script == ISO15924.Hani || script == ISO15924.Hang) {
                scheme = TransliterationScheme.NATIVE;
            }
            if (script == ISO15924.Latn) {
                scheme = TransliterationScheme.FOLK;
            }
        }
        TextDomain outputDomain = new TextDomain(script, lang, scheme);
        return outputDomain;
    }

    /**
     * Checks that the input domain and the requested output specifications can be supported.
     *
     * @param inputDomain input domain to test
     * @param output output spec
     * @param userSupplied list of user-supplied English output specs
     * @throws UnsupportedBasicTranslatorException if there is no translator that can do the input.
     * @throws InitializationException if RNT cannot be initialized.
     */
    private static void validateXlitPairs(TextDomain inputDomain, OutputSpecification output, List<OutputSpecification> userSupplied)
            throws InitializationException, UnsupportedBasicTranslatorException {
        // The environment is only held open while the checks run.
        try (RNTEnvironment rntEnvironment = new RNTEnvironment()) {
            boolean excep = false;
            String msg = "";

            // Checks stop at the first failure and record one message; the exception is thrown
            // once, after the environment has been closed.
            if (!TranslationAssistant.getSupportedLanguages().contains(inputDomain.getLanguage())) {
                msg = "Input language " + inputDomain.getLanguage() + " is not supported";
                // Latin input must be English in the FOLK scheme, and Arabic or Han input must be
                // NATIVE; other scripts are not checked for scheme here.
                excep = true;
            } else if (inputDomain.getScript().equals(ISO15924.Latn) &&
                    (!inputDomain.getTransliterationScheme().equals(TransliterationScheme.FOLK)
                    || inputDomain.getLanguage() != LanguageCode.ENGLISH)
                    ||
                    (inputDomain.getScript().equals(ISO15924.Arab) ||
                    inputDomain.getScript().equals(ISO15924.Hani)) &&
                    !inputDomain.getTransliterationScheme().equals(TransliterationScheme.NATIVE)) {
                msg = "Input domain " + inputDomain.getLanguage() + ", " + inputDomain.getScript() + ", " + inputDomain.getTransliterationScheme() + " is not supported";
                excep = true;
            } else {
                // With no output spec the output domain is treated as absent.
                TextDomain workingDomain = output == null ? null : output.getDomain();
                TextDomain englishTargetDomain = null;

                if (inputDomain.getLanguage() == LanguageCode.ENGLISH) {
                    // English input needs a supported non-English output domain.
                    if ((workingDomain == null)) {
                        msg = "Non-English Output domain with script HANI, HANG, CYRL, or ARAB is missing";
                        excep = true;
                    } else {
                        if (TranslationAssistant.getSupportedLanguages().contains(workingDomain.getLanguage()) == false) {
                            msg = "Non-English Output domain " + workingDomain.getLanguage() + ", " + workingDomain.getScript() +
                                    ", " + workingDomain.getTransliterationScheme() + " is not supported";
                            excep = true;
                        }
                    }

                } else {
                    // For non-English input the output must keep the input language and, unless
                    // the input is Han or the output is Hangul, the input script.
                    if (workingDomain != null && ((workingDomain.getLanguage() != inputDomain.getLanguage()) ||
                            (workingDomain.getScript() != inputDomain.getScript() &&
                                    inputDomain.getScript() != ISO15924.Hani && workingDomain.getScript() != ISO15924.Hang))) {
                        msg = "Non-English Output domain " + workingDomain.getLanguage() + ", " + workingDomain.getScript() + ", " + workingDomain.getTransliterationScheme() + " is not supported for this input domain";
                        excep = true;
                    } else if (workingDomain == null) {
                        // With no output domain, English schemes are checked against the input
                        // language.
                        workingDomain = inputDomain; // fall back to the input domain
                    }
                }
                // With English input and no output domain, the English specs are skipped and only
                // the missing-domain error is raised.
                if (userSupplied != null && workingDomain != null) {
                    // Each English output scheme must be supported for the working domain's language.
                    for (OutputSpecification outputSpec : userSupplied) {
                        englishTargetDomain = outputSpec.getDomain();
                        if (englishTargetDomain != null) {
                            try {
                                // Specs with a null domain are skipped; an unsupported scheme or
                                // language stops at the first failing spec.
                                if (TranslationAssistant.getSupportedSchemes(workingDomain.getLanguage()).contains(englishTargetDomain.getTransliterationScheme()) == false) {
                                    msg = "Output domain " + englishTargetDomain.getLanguage() + ", " + englishTargetDomain.getScript() + ", " + englishTargetDomain.getTransliterationScheme() + " is not supported";
                                    excep = true;
                                    break;
                                }
                            } catch (LanguageNotSupportedException lnse) {
                                msg = "Output domain " + englishTargetDomain.getLanguage() + ", " + englishTargetDomain.getScript() + ", " + englishTargetDomain.getTransliterationScheme() + " is not supported";
                                excep = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (excep) {
                throw new UnsupportedBasicTranslatorException(msg);
            }
        }
    }

    /**
     * Returns the part of the input string covered by the segment's extent.
     */
    String findSegmentString(Segment segment) {
        // Extent start and end are used as substring offsets, so they must lie within the input
        // string or substring throws.
        Extent extent = segment.getExtentOfInputString();
        String nameToTranslate = inputString.substring(extent.getStart(), extent.getEnd());
        return nameToTranslate;
    }

}
