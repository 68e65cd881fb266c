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

/**
 * InitialInput defines the "top" of a TranslationAssistant program tree.
 * The primary part of an InitialInput object is a name in a string
 * of symbols determined by a particular TextDomain.
 * The InitialInput also contains a language-of-origin, a non-English
 * intermediate output specification, and zero or more English-based output
 * specifications.
 * <p>
 * The script found in the input string must match the script of the input domain,
 * unless the input domain's script is Zyyy, in which case the script of the string is used.
 * For example, if the input domain specifies HANI script, the input string may not
 * contain Latin script characters.
 * </p>
 * <p>
 * If the input language is English, a non-English output domain with a supported language
 * is required.  Otherwise a non-English output domain, if given, must have the input's language,
 * and must have the input's script unless the input script is HANI or the output script is HANG.
 * The transliteration scheme of each English-based output domain must be one of
 * TranslationAssistant.getSupportedSchemes for the intermediate domain's language.
 * </p>
 *
 * Note: An invalid object can be constructed if checking is bypassed.
 */
public class InitialInput implements Serializable {
    /**
     * Fields stay null when the package-private constructor is used; the setters below then store
     * values without cross-checking them against each other.
     */
    private static final long serialVersionUID = -7508079982680723970L;
    private TextDomain inputDomain;
    private String inputString;
    private LanguageCode languageOfOrigin;
    private OutputSpecification nonEnglishOutput;
    private List<OutputSpecification> englishOutputSpecifications;

    /**
     * Leaves every field null. This is the only way to get an object that was not validated.
     */
    InitialInput() { }

    /**
     * Constructor.
     * @param inputDomain the domain of the input string
     * @param inputString the input name string
     * @param languageOfOrigin the assumed language of origin if no language specifier is in the name
     * @param nonEnglishOutputDomain a TextDomain which will become an internal intermediate state.
     * @throws UnsupportedBasicTranslatorException if the input domain or the specified nonEnglishOutputDomain
     * is not supported
     * @throws InitializationException if the TranslationAssistant cannot be initialized
     * for English-based segments
     * @throws InvalidNameContentException if the inputString is empty
     * or contains symbols in a script inconsistent with the inputDomain
     */
    public InitialInput(TextDomain inputDomain,
            String inputString,
            LanguageCode languageOfOrigin,
            TextDomain nonEnglishOutputDomain)
            throws UnsupportedBasicTranslatorException,
            InitializationException,
            InvalidNameContentException {
        // Runs before the pair check so that the pair check sees the completed domain, with a Zyyy
        // script and UNKNOWN language or scheme already resolved from the string.
        TextDomain validDomain = validateInputString(inputString, inputDomain);
        List<OutputSpecification> englishList = new ArrayList<>();
        // A null nonEnglishOutputDomain is still wrapped, so the pair check treats it as
        // "intermediate domain absent". It then fails for English input and falls back to the
        // input domain otherwise.
        OutputSpecification nonEnglishOutput = new OutputSpecification(nonEnglishOutputDomain, new Options());
        // The English list is empty here, so only the input domain and the intermediate domain are
        // checked.
        validateXlitPairs(validDomain, nonEnglishOutput, englishList);

        // Fields are assigned only after both checks pass.
        this.inputDomain = validDomain;
        this.inputString = inputString;
        this.languageOfOrigin = languageOfOrigin;
        this.nonEnglishOutput = nonEnglishOutput;
        this.englishOutputSpecifications = englishList;
    }

    /**
     * Constructor.
     * @param inputDomain the domain of the input string
     * @param inputString the input name string
     * @param languageOfOrigin the assumed language of origin if no language specifier is in the name
     * @param nonEnglishOutput an OutputSpecification which will become an internal intermediate state.
     * @param englishOutputDomains a List of OutputSpecifications for English-based targets.
     * @throws UnsupportedBasicTranslatorException if the input domain or the specified nonEnglishOutput
     * is not supported
     * or if an output specification in the list is not supported.
     * @throws InitializationException if the TranslationAssistant cannot be initialized
     * for English-based segments
     * @throws InvalidNameContentException if the inputString is empty
     * or contains symbols in a script inconsistent with the inputDomain
     */
    public InitialInput(TextDomain inputDomain,
            String inputString,
            LanguageCode languageOfOrigin,
            OutputSpecification nonEnglishOutput,
            List<OutputSpecification> englishOutputDomains)
            throws UnsupportedBasicTranslatorException,
            InitializationException, InvalidNameContentException {
        TextDomain validDomain = validateInputString(inputString, inputDomain);
        validateXlitPairs(validDomain, nonEnglishOutput, englishOutputDomains);

        this.inputDomain = validDomain;
        this.inputString = inputString;
        this.languageOfOrigin = languageOfOrigin;
        this.nonEnglishOutput = nonEnglishOutput;
        // The caller's list is stored as is. Later changes to that list are not revalidated.
        this.englishOutputSpecifications = englishOutputDomains;
    }

    /**
     * get the inputDomain.
     * @return the inputDomain
     */
    public TextDomain getInputDomain() {
        return inputDomain;
    }

    /**
     * set the inputDomain.
     * @param inputDomain the inputDomain to set
     * @throws InvalidNameContentException if the inputString is empty
     * or contains symbols in a script inconsistent with the inputDomain
     */
    void setInputDomain(TextDomain inputDomain) throws InvalidNameContentException {
        // With no input string yet, the domain is stored without validation and without Zyyy or
        // UNKNOWN completion.
        TextDomain validDomain = inputDomain;
        if (this.inputString != null) {
            validDomain = validateInputString(this.inputString, inputDomain);
        }
        this.inputDomain = validDomain;
    }

    /**
     * get the inputString.
     * @return the inputString
     */
    public String getInputString() {
        return inputString;
    }

    /**
     * set the inputString.
     * @param inputString the inputString to set
     * @throws InvalidNameContentException if the inputString is empty
     * or contains symbols in a script inconsistent with the inputDomain
     */
    void setInputString(String inputString) throws InvalidNameContentException {
        if (this.inputDomain != null) {
            // The stored domain is already completed, so a former Zyyy domain now has a fixed
            // script. A new string in another script is rejected.
            this.inputDomain = validateInputString(inputString, this.inputDomain);
        }
        // With no domain set, the string is stored without even the empty-string check.
        this.inputString = inputString;
    }

    /**
     * set the languageOfOrigin.
     * @param languageOfOrigin the languageOfOrigin to set
     */
    public void setLanguageOfOrigin(LanguageCode languageOfOrigin) {
        this.languageOfOrigin = languageOfOrigin;
    }

    /**
     * get the languageOfOrigin.
     * @return the languageOfOrigin
     */
    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * get the nonEnglishOutput.
     * @return the nonEnglishOutput
     */
    public OutputSpecification getNonEnglishOutput() {
        return nonEnglishOutput;
    }

    /**
     * set the nonEnglishOutput.
     * @param nonEnglishOutput the nonEnglishOutput to set
     * @throws UnsupportedBasicTranslatorException if the specified nonEnglishOutput
     * is not supported as an intermediate state
     * or if an output specification in the list is not supported.
     * @throws InitializationException if the TranslationAssistant cannot be initialized
     * for English-based segments
     */
    public void setNonEnglishOutput(OutputSpecification nonEnglishOutput)
            throws UnsupportedBasicTranslatorException, InitializationException {
        // Checked against the current input domain and English list, so an intermediate domain
        // that would invalidate an existing English scheme is rejected and the old value kept.
        validateXlitPairs(this.inputDomain, nonEnglishOutput, this.englishOutputSpecifications);
        this.nonEnglishOutput = nonEnglishOutput;
    }

    /**
     * get the englishOutputSpecifications.
     * @return the englishOutputSpecifications
     */
    public List<OutputSpecification> getEnglishOutputSpecifications() {
        // Returns the stored list itself; changes made through it skip validation.
        return englishOutputSpecifications;
    }

    /**
     * set the englishOutputSpecifications.
     * @param englishOutputDomains the englishOutputSpecifications to set
     * @throws UnsupportedBasicTranslatorException if an output specification in the list is not supported.
     * @throws InitializationException if the TranslationAssistant cannot be initialized
     * for English-based segments
     */
    void setEnglishOutputSpecifications(List<OutputSpecification> englishOutputDomains)
            throws UnsupportedBasicTranslatorException, InitializationException {
        validateXlitPairs(this.inputDomain, this.nonEnglishOutput, englishOutputDomains);
        this.englishOutputSpecifications = englishOutputDomains;
    }

    /**
     * Validate a TextDomain with respect to a string of symbols.  Fills in a Zyyy script, an UNKNOWN language
     * or an UNKNOWN transliteration scheme where possible from the interpretation of the string.  Checks any
     * other script against the symbols in the string.
     *
     * @param inputString
     * @param domain
     * @return TextDomain the validated or completed domain.
     * @throws InvalidNameContentException if the domain's script is inconsistent with
     * the string contents or if the string has no symbols.
     */
    private static TextDomain validateInputString(String inputString, TextDomain domain) throws InvalidNameContentException {

        // Any non-whitespace character counts as content, so "" and "  \t" both fail.
        Pattern pattern = Pattern.compile("\\S");
        Matcher matcher = pattern.matcher(inputString);
        if (!matcher.find()) {
            throw new InvalidNameContentException("Empty input string");
        }

        // The built Name supplies the script and language used below wherever the domain leaves
        // them open.
        Name inputName = NameBuilder.data(inputString).language(domain.getLanguage()).script(domain.getScript()).build();

        ISO15924 domScript = domain.getScript();
        LanguageCode lang = domain.getLanguage();
        TransliterationScheme tcxlit = domain.getTransliterationScheme();
        // Zyyy adopts the string's script; any other script must match exactly. For example, a
        // Hani domain with a Latin string throws.
        if (domain.getScript() == ISO15924.Zyyy) {
            domScript = inputName.getScript();
        } else if (!domain.getScript().equals(inputName.getScript())) {
            throw new InvalidNameContentException("Input domain is in script " + domain.getScript()
                    + " but input string is in script " + inputName.getScript());
        }

        if (lang == LanguageCode.UNKNOWN) {
            lang = inputName.getLanguage();
        }

        // Defaults use the resolved script: Arab, Hani and Hang get NATIVE and Latn gets FOLK.
        // Other scripts such as Cyrl keep UNKNOWN.
        if (tcxlit == TransliterationScheme.UNKNOWN) {
            if (domScript == ISO15924.Arab
                    || domScript == ISO15924.Hani
                    || domScript == ISO15924.Hang
            ) {
                tcxlit = TransliterationScheme.NATIVE;
            }
            if (domScript == ISO15924.Latn) {
                tcxlit = TransliterationScheme.FOLK;
            }
        }

        // A new domain is returned; the caller's domain is not changed.
        return new TextDomain(domScript, lang, tcxlit);
    }

    /**
     * Validate that the specified inputDomain and list of OutputSpecifications are supported
     * by the TranslationAssistant.
     *
     * @param inputDomain
     * @param nonEnglishOutput
     * @param englishOutputDomains
     * @throws UnsupportedBasicTranslatorException if the input domain, the non-English output
     * or an output specification in the list is not supported.
     * @throws InitializationException if the TranslationAssistant cannot be initialized
     * for English-based segments
     */
    private static void validateXlitPairs(
            TextDomain inputDomain,
            OutputSpecification nonEnglishOutput,
            List<OutputSpecification> englishOutputDomains)
            throws InitializationException, UnsupportedBasicTranslatorException {
        // try-with-resources closes the environment on every exit, including the early return and
        // the final throw.
        try (RNTEnvironment rntEnvironment = new RNTEnvironment();) {
            // Failures are recorded and thrown once at the end, inside the try block.
            boolean fail = false;
            String message = "";
            //specified domain language must be supported by translation assistant
            if (!TranslationAssistant.getSupportedLanguages().contains(inputDomain.getLanguage())) {
                message = "Input language " + inputDomain.getLanguage() + " is not supported";
                fail = true;
            } else if ((inputDomain.getScript().equals(ISO15924.Latn) && (
                    (!inputDomain.getTransliterationScheme().equals(TransliterationScheme.FOLK)) 
                    || inputDomain.getLanguage() != LanguageCode.ENGLISH)
            ) || (
                 (inputDomain.getScript().equals(ISO15924.Arab) || inputDomain.getScript().equals(ISO15924.Hani))
                 && !inputDomain.getTransliterationScheme().equals(TransliterationScheme.NATIVE))
               ) {
                // Reached when a Latin input is not English with FOLK, or an Arab or Hani input is
                // not NATIVE. Hangul and other scripts pass this check with any scheme.
                message = "Input domain " + inputDomain.getLanguage() + ", "
                        + inputDomain.getScript() + ", " + inputDomain.getTransliterationScheme() + " is not supported";
                fail = true;
            } else {
                //validate specified intermediate target domain
                // With no intermediate specification, the domain is treated as absent.
                TextDomain nonEnglishOutputDomain = null;
                if (nonEnglishOutput != null) {
                    nonEnglishOutputDomain = nonEnglishOutput.getDomain();
                }
                // For English input, only the intermediate language is checked here, not its
                // script or scheme.
                if (inputDomain.getLanguage() == LanguageCode.ENGLISH) {
                    if (nonEnglishOutputDomain == null) {
                        message = "Non-English Output domain with script HANI, HANG, CYRL, or ARAB is missing";
                        fail = true;
                    } else {
                        if (!TranslationAssistant.getSupportedLanguages().contains(nonEnglishOutputDomain.getLanguage())) {
                            message = "Non-English Output domain " + nonEnglishOutputDomain.getLanguage()
                                    + ", " + nonEnglishOutputDomain.getScript()
                                    + ", " + nonEnglishOutputDomain.getTransliterationScheme()
                                    + " is not supported";
                            fail = true;
                        }
                    }
                } else {
                    // For non-English input, the intermediate language must equal the input
                    // language. The script may differ only when the input is Hani or the output is
                    // Hang, for example Korean Hani to Korean Hang.
                    if (nonEnglishOutputDomain != null
                            && (nonEnglishOutputDomain.getLanguage() != inputDomain.getLanguage()
                             || (
                                 nonEnglishOutputDomain.getScript() != inputDomain.getScript()
                                 && inputDomain.getScript() != ISO15924.Hani
                                 && nonEnglishOutputDomain.getScript() != ISO15924.Hang
                                 )
                               )
                        ) {
                        message = "Non-English Output domain " + nonEnglishOutputDomain.getLanguage()
                                + ", " + nonEnglishOutputDomain.getScript()
                                + ", " + nonEnglishOutputDomain.getTransliterationScheme()
                                + " is not supported for this input domain";
                        fail = true;
                    } else {
                        if (nonEnglishOutputDomain == null) {
                            // This default is used only to check the English list; it is not
                            // written back into nonEnglishOutput.
                            nonEnglishOutputDomain = inputDomain;
                        }
                    }
                }

                //validate a list of specified English-based target domains
                //  against the schemes supported for the intermediate domain's language
                TextDomain outputDomain = null;
                // A null intermediate domain here means a failure is already recorded, so the list
                // is skipped.
                if (englishOutputDomains != null && nonEnglishOutputDomain != null) {
                    for (OutputSpecification englishOutput : englishOutputDomains) {
                        outputDomain = englishOutput.getDomain();
                        // English specifications without a domain are skipped.
                        if (outputDomain != null) {
                            try {
                                // Only the scheme is checked, against the schemes of the
                                // intermediate language. The output's own language and script are
                                // not compared. The first mismatch ends the loop.
                                if (!TranslationAssistant.getSupportedSchemes(nonEnglishOutputDomain.getLanguage()).contains(outputDomain.getTransliterationScheme())) {
                                    message = "Output domain " + outputDomain.getLanguage()
                                            + ", " + outputDomain.getScript() + ", "
                                            + outputDomain.getTransliterationScheme() + " is not supported";
                                    fail = true;
                                    break;
                                }
                            } catch (LanguageNotSupportedException e) {
                                // An unsupported intermediate language is reported against the
                                // English output domain being checked.
                                message = "Output domain " + outputDomain.getLanguage()
                                        + ", " + outputDomain.getScript() + ", "
                                        + outputDomain.getTransliterationScheme() + " is not supported";
                                fail = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (fail) {
                throw new UnsupportedBasicTranslatorException(message);
            }
        }
    }

    /**
     * Find the substring of this input string corresponding to the specified segment
     * (using the extent information on the Segment).
     * @param segment
     * @return the segment's substring of the input.
     */
    String findSegmentString(Segment segment) {
        // Extents index into the current inputString, with the end exclusive. After
        // setInputString, older extents point into the new string, and out-of-range values throw
        // StringIndexOutOfBoundsException.
        Extent extent = segment.getExtentOfInputString();
        return inputString.substring(extent.getStart(), extent.getEnd());


    }
}
