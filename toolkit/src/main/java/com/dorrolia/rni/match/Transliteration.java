package com.dorrolia.rni.match;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.TransliterationScheme;

import java.io.Serializable;

/**
 * This class represents a transliteration of a name. It includes the transliterated string in the "transliteration" field, the TransliterationScheme in the "scheme" field
 * and the resulting script in the "script" field.
 *
 */
public class Transliteration implements Serializable {

    private static final long serialVersionUID = -1009032817440459241L;
    private ISO15924 script;
    /**
     * Mirror of script.numeric(), updated wherever the script is assigned.
     */
    private int scriptForJNI;
    private TransliterationScheme scheme;
    /**
     * Mirror of scheme.getNativeCode(), updated wherever the scheme is assigned.
     */
    private int schemeForJNI;
    private String transliteration;

    /**
     * This constructor creates an instance of this class.
     *
     * @param scheme the scheme that was used for the transliteration.
     * @param script the script that the result is in.
     * @param transliteration the transliteration.
     */
    public Transliteration(TransliterationScheme scheme, ISO15924 script, String transliteration) {
        this.scheme = scheme;
        // Throws if scheme or script is null, because the native codes are taken at once.
        this.schemeForJNI = scheme.getNativeCode();
        this.script = script;
        this.scriptForJNI = script.numeric();
        this.transliteration = transliteration;
    }

    /**
     * This constructor creates a transliteration to be set later. Warning: this constructor is only used by the JNI! It should normally not be called directly.
     */
    public Transliteration() {
    }

    /**
     * This constructor will construct a clone of this Transliteration.
     *
     * @param t the Transliteration to copy
     */
    public Transliteration(Transliteration t) {
        // Goes through the main constructor so the native codes are recomputed from the copied
        // objects.
        this(t.scheme, t.script, t.transliteration);
    }

    /**
     * This method returns the transliteration scheme in use.
     *
     * @return the scheme.
     */
    public TransliterationScheme getScheme() {
        return scheme;
    }

    /**
     * This method sets the scheme field of the transliteration. Warning: this method is only used by the JNI! It should normally not be called directly.
     *
     * @param scheme the scheme used
     */
    public void setScheme(TransliterationScheme scheme) {
        this.scheme = scheme;
        this.schemeForJNI = scheme.getNativeCode();
    }

    /**
     * This method returns the script of the transliteration.
     *
     * @return the script.
     */
    public ISO15924 getScript() {
        return script;
    }

    /**
     * This method sets the script field of the transliteration. Warning: this method is only used by the JNI! It should normally not be called from within matching applications.
     *
     * @param script the script as an ISO15924 object
     */
    public void setScript(ISO15924 script) {
        this.script = script;
        this.scriptForJNI = script.numeric();
    }

    /**
     * This method returns the transliteration.
     *
     * @return the transliteration.
     */
    public String getTransliteration() {
        return transliteration;
    }

    /**
     * This method sets the transliteration. Warning: this method is only used by the JNI! It should normally not be called from within matching applications.
     *
     * @param transliteration the transliterated name for JNI
     */
    public void setTransliteration(String transliteration) {
        this.transliteration = transliteration;
    }
}
