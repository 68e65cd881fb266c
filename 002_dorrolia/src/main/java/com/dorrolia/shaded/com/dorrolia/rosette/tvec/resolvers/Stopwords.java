package com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.MiscUtils;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.Sets;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing stopword information for a language.
 */
public class Stopwords {
  private static final Logger LOG = LoggerFactory.getLogger(Stopwords.class);

  /**
   * Every single char in the Basic Multilingual Plane matching either punctuation class; treated
   * as stopwords in every language.
   */
  private static final Set<String> PUNCT = Sets.newHashSet();

  static {
    // Building this takes a bit of cpu time, so we cache it statically.
    Pattern unicodePunct = Pattern.compile("\\p{Punct}", Pattern.UNICODE_CHARACTER_CLASS);
    Pattern asciiPunct = Pattern.compile("\\p{Punct}");
    // Only char values 0 to 65535 are tested, so punctuation outside the Basic Multilingual Plane
    // is not included.
    for (int i = 0; i < 65536; i++) {
      String s = Character.toString((char)i);
      if (unicodePunct.matcher(s).matches() ||
         asciiPunct.matcher(s).matches()) {
        PUNCT.add(s);
      }
    }
  }
  
  private final Set<String> stopwords = Sets.newHashSet();

  /**
   * Test if a word is a stopword, where the word should be the case (e.g. forms, upper/lower) shown in the stopwords
   * file. 
   * 
   * @param word word to test.
   * @return true if the word is a stopword.
   */
  public boolean isStopword(String word) {
    return stopwords.contains(word);
  }

  public Stopwords(Path directory, LanguageCode languageCode) {
    LanguageCode standardLanguageCode =
        MiscUtils.normalizeNonStandardExtended(languageCode);
    // File name uses the normalized two-letter code, while initialize gets the original code only
    // for logging.
    Path stopwordPath = directory.resolve("stopwords_" + standardLanguageCode.ISO639_1() + ".txt");
    initialize(stopwordPath, languageCode);
  }


  public Stopwords(EmbeddingDirectory directory, LanguageCode langCode) {
    // The directory decides the path; a null or nonexistent path leaves only punctuation.
    initialize(directory.stopwordsPath(langCode), langCode);
  }

  private void initialize(Path stopwordPath, LanguageCode langCode) {
    if (stopwordPath != null && Files.exists(stopwordPath)) {
      try (BufferedReader reader = Files.newBufferedReader(stopwordPath, Charsets.UTF_8)) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Text after '|' and then after '#' is dropped, so a line "the | note" or "a # note"
          // yields just the word.
          int pos = line.indexOf('|');
          if (pos != -1) {
            line = line.substring(0, pos);
          }
          pos = line.indexOf('#');
          if (pos != -1) {
            line = line.substring(0, pos);
          }
          line = line.trim();
          // Blank and comment-only lines add nothing.
          if (!line.isEmpty()) {
            stopwords.add(line);
          }
        }
      } catch (IOException e) {
        throw new RosetteRuntimeException(e);
      }
    }

    // Checked before punctuation is added, so it reports a missing or empty stopwords file.
    if (stopwords.isEmpty()) {
      LOG.debug("No stopwords for language {}, using just punct", langCode.ISO639_3());
    }
    stopwords.addAll(PUNCT);
  }
}
