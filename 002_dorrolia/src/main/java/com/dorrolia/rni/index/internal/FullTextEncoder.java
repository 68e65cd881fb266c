/*
 * Prepares names for full-text indexing. Construction checks the license and opens a
 * CommonNameTranslators, which prepareForEncoding and translateChineseToEng delegate to and close
 * releases. postprocessLatin rewrites romanized text token by token, adding Arabic-style particle
 * splits ("al", "abd", "abu", "din", "allah") so that variant spellings share tokens. The forQuery
 * flags are not read here.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.util.LanguageCode;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FullTextEncoder {
    /**
     * Group 1 is the stem before a vowel, one or two d's, "i" or "ee" and a final n, so
     * "nasreddin" gives "nasr".
     */
    private static Pattern patEddin = Pattern.compile("^(.*)[aeu]d{1,2}(i|ee)n$");

    /**
     * Group 1 is the stem before a, u or o, then l or ll, then "ah", so "abdullah" gives "abd".
     */
    private static Pattern patAllah = Pattern.compile("^(.*)[auo]l{1,2}ah$");

    /**
     * Group 1 is "abd" plus a vowel, group 2 is a sun letter, and group 3 is the rest, which may
     * be empty.
     */
    private static Pattern patAbdul = Pattern.compile("^(abd[eauo])([lrszntd])(.*)$");

    /**
     * The alternatives are tried in order, and at least three characters must follow as group 1.
     */
    private static Pattern patAbu = Pattern.compile("^ab(?:ou|oo|o|u)(.{3,})$");

    private CommonNameTranslators translators;

    public FullTextEncoder() throws RNTException, RNILicenseException {
        LicenseChecker.checkLicense();
        this.translators = new CommonNameTranslators();
    }

    public void close() {
        this.translators.close();
    }
 
    public String postprocessLatin(String s, LanguageCode language, boolean forQuery) {
        Matcher matEddin;
        Matcher matAllah;
        Matcher matAbdul;
        Matcher matAbu;
        String temp = new String(s);

        // The word boundary keeps longer endings intact, so "hasan-e" becomes "hasan" but "-ed"
        // stays.
        if (language == LanguageCode.WESTERN_FARSI) {
            // drop the Farsi "-ye", "-i", "-e" suffixes
            temp = temp.replaceAll("-(?:ye|[ie])\\b", "");
        }
        // normalize all whitespace into single ascii spaces
        temp = temp.replaceAll("\\s+", " ");
        // then replace hyphens, except after "al"
        temp = temp.replaceAll("(?<!\\bal)-", " ");
        // Input that starts with whitespace yields an empty first token, which the loop skips.
        String[] tokens = temp.split("\\s+");
        StringBuffer results = new StringBuffer();
        boolean prependAl = false;
        for (int tx = 0; tx < tokens.length; tx++) {
            String t = tokens[tx];
            if (t.length() == 0) {
                // eat it
            } else {
                if (tx != 0) {
                    results.append(" ");
                }
                matEddin = patEddin.matcher(t);
                matAllah = patAllah.matcher(t);
                matAbdul = patAbdul.matcher(t);
                matAbu = patAbu.matcher(t);
                if ("al".equals(t)) {
                    // a standalone "al" applies to the next token
                    prependAl = true;
                    // With "al rashid", the next token adds " arrashid", giving "al rashid
                    // arrashid".
                    results.append("al");
                } else if (prependAl) {
                    prependAl = false;
                    results.append(t);
                    if (arAssimilationLatin(t.charAt(0))) {
                        results.append(" ");
                        results.append("a");
                        results.append(t.charAt(0));
                        results.append(t);
                    }
                } else if (t.length() > 4 && t.startsWith("al-")) {
                    // "al-xyz": emit "alxyz", "xyz" and, for sun letters, the assimilated form
                    results.append("al");
                    results.append(t.substring(3));
                    results.append(" ");
                    results.append(t.substring(3));
                    if (arAssimilationLatin(t.charAt(3))) {
                        results.append(" ");
                        results.append("a");
                        results.append(t.charAt(3));
                        results.append(t.substring(3));
                    }
                } else if (t.length() > 6 && t.startsWith("a") && (t.charAt(1) == t.charAt(2)) && arAssimilationLatin(t.charAt(1))) {
                    results.append(t);
                    results.append(" ");
                    results.append(t.substring(2));
                } else if (matEddin.find() && matEddin.end(1) >= 2) {
                    // Only the stem and "din" are emitted, so "nasreddin" becomes "nasr din" and
                    // the original token is dropped.
                    results.append(t.substring(matEddin.start(1), matEddin.end(1)));
                    results.append(" din");
                } else if (matAllah.find() && matAllah.end(1) >= 2) {
                    // "abdullah" becomes "abdullah abd allah".
                    results.append(t);
                    results.append(" ");
                    results.append(t.substring(matAllah.start(1), matAllah.end(1)));
                    results.append(" allah");
                } else if (matAbdul.find()) {
                    // abd, a vowel, then one of l r s z n t d
                    results.append(t);
                    // if the third group is empty, there is nothing after the prefix.
                    if ((matAbdul.start(3) == matAbdul.end(3))) {
                        // append "abd"
                        results.append(" abd");
                    } else {
                        results.append(" ");
                        // "abdurrahman" adds "rahman", while a bare "abdul" adds "abd".
                        results.append(t.substring(matAbdul.start(3), matAbdul.end(3)));
                    }
                } else if (matAbu.find()) {
                    // The original token is not kept, and "abulfazl" appends " abu lfazl fazl".
                    results.append(" abu ");
                    results.append(t.substring(matAbu.start(1)));
                    if (t.charAt(matAbu.start(1)) == 'l') {
                        results.append(" ");
                        results.append(t.substring(matAbu.start(1) + 1));
                    }
                } else {
                    results.append(t);
                }
            }
        }
        temp = results.toString();

        return temp;
    }

    /**
     * Returns true for the letters l r s z n t d, which the rules above treat as assimilating the
     * "l" of "al".
     */
    private boolean arAssimilationLatin(char c) {
        switch (c) {
            case 'l':
            case 'r':
            case 's':
            case 'z':
            case 'n':
            case 't':
            case 'd':
                return true;
        }
        return false;
    }
    
    public List<String> translateChineseToEng(Name name) throws ImpossibleNameContentException {
        return this.translators.translateChineseToEng(name);
    }

    public void prepareForEncoding(Name n, boolean forQuery) throws ImpossibleNameContentException {
        // Empty or whitespace-only names are rejected before any translator sees them.
        if (n.getData().matches("\\s*")) {
            throw new ImpossibleNameContentException(n.getData(), "Blank name cannot be indexed.");
        }
        this.translators.translate(n);
    }
}
