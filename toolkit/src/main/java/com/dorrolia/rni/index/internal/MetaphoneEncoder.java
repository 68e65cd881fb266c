/*
 * Rewrites Latin-script name text for phonetic matching and produces DoubleMetaphone codes.
 * postprocessLatin collapses whitespace and handles hyphens as a static parameter says. It then
 * splits the text into tokens and rewrites each token by the first matching rule for "al"
 * articles, letter assimilation and common compound parts, often adding extra variant tokens.
 * encode runs DoubleMetaphone, either the shared instance with a maximum code length of 10 or a
 * new one per call, and turns spaces in the code into Z and pads it to at least two characters.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.shaded.org.apache.commons.codec.language.DoubleMetaphone;
import com.dorrolia.util.LanguageCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MetaphoneEncoder {

   // Suffix with vowel followed by 1 or two "d" followed by i or ee
// followed by n (din/deen)
  private static final Pattern PAT_EDDIN = Pattern.compile("^(.*)[aeu]d{1,2}(i|ee)n$");

// Suffix with single/double l followed by ah (alah/allah)
  private static final Pattern PAT_ALLAH = Pattern.compile("^(.*)[auo]l{1,2}ah$");

// Prefix with Abdul or Abdool
  private static final Pattern PAT_ABDUL = Pattern.compile("^(abd[eauo])([lrszntd])(.*)$");
// Prefix with Abou/Aboo/Abo/Abu
  private static final Pattern PAT_ABU = Pattern.compile("^ab(?:ou|oo|o|u)(.{3,})$");

  public static class Params extends StaticParameterSet {
      boolean doStripHyphensFirstPass;

      @Override
      protected void setUp() {
          doStripHyphensFirstPass = getBoolean("doStripHyphensFirstPass");
      }
  }

  private static final DoubleMetaphone DMPH;
  private static final Params PARAM;

  static {
      DMPH = new DoubleMetaphone();
      DMPH.setMaxCodeLen(10);
      // Read once, when the class is initialized.
      PARAM = ParameterProfile.getStaticParameterSet(Params.class);
  }
  private MetaphoneEncoder() {

  }

  public static String postprocessLatin(String s, LanguageCode language) {
      String temp = s;

      temp = temp.replaceAll("\\s+", " ");
      // The ASCII hyphen and several Unicode hyphen and dash characters are removed or made
      // spaces. The lookbehind keeps a hyphen right after "al" at the start of a word, so "al-nur"
      // reaches the al- rule intact.
      temp = temp.replaceAll("(?<!\\bal)[-\u05be\u2010\u2011\u2012\u2013\u2014\u2015\uff0d]",
              PARAM.doStripHyphensFirstPass ? "" : " ");
      String[] tokens = temp.split("\\s+");
      StringBuilder results = new StringBuilder();
      boolean prependAl = false;
      for (int tx = 0; tx < tokens.length; tx++) {
          String t = tokens[tx];
          if (t.length() == 0) {
              continue;
          }
          // The separator depends on the token index, not on whether anything was written earlier.
          if (tx != 0) {
              results.append(" ");
          }

          Matcher matEddin = PAT_EDDIN.matcher(t);
          Matcher matAllah = PAT_ALLAH.matcher(t);
          Matcher matAbdul = PAT_ABDUL.matcher(t);
          Matcher matAbu = PAT_ABU.matcher(t);

          if ("al".equals(t)) {
            prependAl = true;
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
          } else if (t.length() > 6 && t.startsWith("a") && t.charAt(1) == t.charAt(2) && arAssimilationLatin(t.charAt(1))) {
            results.append(t);
            results.append(" ");
            results.append(t.substring(2));
          } else if (matEddin.find() && matEddin.end(1) >= 2) {
            results.append(t, matEddin.start(1), matEddin.end(1));
            results.append(" din");
          } else if (matAllah.find() && matAllah.end(1) >= 2) {
            results.append(t);
            results.append(" ");
            results.append(t, matAllah.start(1), matAllah.end(1));
            results.append(" allah");
          } else if (matAbdul.find()) {
            results.append(t);
            if (matAbdul.start(3) == matAbdul.end(3)) {
              results.append(" abd");
            } else {
              results.append(" ");
              results.append(t, matAbdul.start(3), matAbdul.end(3));
            }
          } else if (matAbu.find()) {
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

      temp = results.toString();

      return temp;

  }

  private static boolean arAssimilationLatin(char c) {
      return (c == 'd' || c == 'l' || c == 'n' || c == 'r' || c == 's' || c == 't' || c == 'z');
  }

  public static String encode(String value, boolean alternate) {
      return encode(value, alternate, DMPH);
  }

  /**
   * A new encoder is used, so the shared instance keeps its length of 10.
   */
  public static String encode(String value, boolean alternate, int maxCodeLen) {
      DoubleMetaphone dmph = new DoubleMetaphone();
      dmph.setMaxCodeLen(maxCodeLen);
      return encode(value, alternate, dmph);
  }

  private static String encode(String value, boolean alternate, DoubleMetaphone dmph){
      String rv = dmph.doubleMetaphone(value, alternate);

      // A null code is returned unchanged.
      if (rv != null) {
          // Replace any spaces with "Z"
          rv = rv.replace(' ', 'Z');
          // and if the length is less than 2, pad it to length 2.
          if (rv.length() < 2) {
              // An empty code becomes "ZZ", and a one-letter code such as "K" becomes "KK".
              if (rv.length() == 0) {
                  rv = "ZZ";
              } else {
                  rv = rv + rv;
              }
          }
      }

      return rv;
  }

}
