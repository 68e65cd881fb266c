/*
 * Builds a lattice of candidate lexemes for the span [start, end) of text: data holds one list per
 * character, and list i holds the lexemes that begin at start + i. reset must run first, since it
 * sizes data and sets text, start and end, which every other method reads. doDictionaryScan fills
 * the lists with separator runs, dictionary matches and unknown words. joinAdjacentLexemes,
 * addUnknownLexemes and removeInvalidLexemes then add to or prune those same lists.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class LexemeScanner<
Info extends WordInfo<InfoEntry>,
 InfoEntry,
 L extends Lexeme> {

  Dictionary<Info, InfoEntry> dictionary;
  final LookupOptions lookupOptions;
  // reused for every dictionary lookup
  final Info[] reusableWordInfo;
  final InfoEntry[] reusableWordInfoEntries;
  List<List<L>> data;

  char text[];
  int start, end;

  LexemeScanner(LanguageSupport<Info, L> languageSupport, Dictionary<Info, InfoEntry> dictionary) {
    this.dictionary = dictionary;
    lookupOptions = languageSupport.getLookupOptions();
    this.reusableWordInfo = newReusableWordInfo();
    this.reusableWordInfoEntries = newReusableWordInfoEntries();
  }

  abstract LanguageSupport<Info, L> getLanguageSupport();

  abstract Info[] newReusableWordInfo();

  abstract InfoEntry[] newReusableWordInfoEntries();
  
  protected abstract int getMaxLemmas();

  abstract void scan(char text[], int start, int end, boolean isSpace);

  // this populates Lexeme data using all dictionary matches
  void doDictionaryScan() {
    final LanguageSupport<Info, L> languageSupport = getLanguageSupport();
    int offset;
    // offset defaults to 1; a separator run or a single atomic match advances further, and no
    // lexemes are started at the positions skipped.
    for (int pos = start; pos < end; pos += offset) {
      int dataIndex = pos - start;
      List<L> posLexemes = data.get(dataIndex);
      offset = 1;
      // avoid processing on a low surrogate
      if (!Character.isLowSurrogate(text[pos])) {
        if (languageSupport.isSeparator(text[pos])) {
          int xpos = pos + 1;
          // include following separators, stopping at a middle dot
          while (xpos < end && languageSupport.isSeparator(text[xpos]) && !LanguageSupport.isMiddleDotCharacter(text[xpos])) {
            ++xpos;
          }
          L lexeme = languageSupport.createSeparatorLexeme(text, pos, xpos);
          offset = xpos - pos;
          posLexemes.add(lexeme);
        } else {
          // prepareForLookup may create some Lexemes and add them.
          prepareForLookup(pos, posLexemes);
          int dictFoundCount = dictionary.findAllMatches(text, pos, end, getMaxLemmas(),
              this.lookupOptions, reusableWordInfo, 0, reusableWordInfoEntries, new int[1]);
          if (dictFoundCount == 0) {
            // no hits, make unknown Lexeme
            posLexemes.add(languageSupport.createUnknownLexeme(text, pos, end, null));
          } else {
            final int MAX_HIT_COUNT = 1;
            // A lone atomic match makes its interior unreachable as a start: an atomic 3-char word
            // at pos 10 sends the next iteration to pos 13.
            if (dictFoundCount == MAX_HIT_COUNT && reusableWordInfo[0].atomic) {
              // shift forward in input to end of matched word
              offset = reusableWordInfo[0].wordLength;
            }
            for (int index = 0; index < dictFoundCount; index ++) {
              Info info = reusableWordInfo[index];
              for (int i = 0; i < info.entries.size(); i++) {
                L lexeme = languageSupport.createLexeme(text, pos, pos + info.wordLength, info, i);
                // Inserting at index 0 puts user-dictionary lexemes ahead of general ones, though
                // several of them end up in reverse order of creation.
                if (info.userDictionary) { // match user dictionary words before general ones
                  posLexemes.add(0, lexeme);
                } else {
                  posLexemes.add(lexeme);
                }
              }
            }
          }
          addOtherLexemes(pos, posLexemes);
        }
      }
    }
    if (Debug.debug) {
      dump();
    }
  }

  protected abstract void prepareForLookup(int pos, List<L> posLexemes);
  
  // Allow extra lexemes that are not from dictionary
  protected abstract void addOtherLexemes(int pos, List<L> posLexemes);

  // Join lexemes that are adjacent in the text.
  // For example, if テレビ and ショウ are adjacent, and テレビショウ is a dictionary word,
  // create a lexeme for テレビショウ by joining テレビ and ショウ.
  void joinAdjacentLexemes() {
    // posLexemes grow dynamically in inner loops
    for (int leftPos = start; leftPos < end - 1; leftPos ++) {
      List<L> leftLexemes = data.get(leftPos - start);
      for (int leftIndex = 0; leftIndex < leftLexemes.size(); leftIndex ++) {
        L left = leftLexemes.get(leftIndex);
        int leftLength = left.length();
        int rightPos = leftPos + leftLength;
        if (rightPos < end) { // do not go off the end
          List<L> rightLexemes = data.get(rightPos - start);
          int rightLexemeCount = rightLexemes.size();
          for (int rightIndex = 0; rightIndex < rightLexemeCount; rightIndex ++) {
            joinTwoAdjacentLexemes(leftPos, leftLexemes, left, leftLength, rightLexemes.get(rightIndex));
          }
        }
      }
    }
  }

  abstract void joinTwoAdjacentLexemes(int leftPos, List<L> leftLexemes, L left, int leftLength, L right);

  /**
   * Asks for at most end - start unknown lexemes and keeps only those whose start position has no
   * lexeme of the same length yet.
   */
  void addUnknownLexemes() {
    Debug.format("        %s adding the following unknown words%n", getClass());
    List<L> unknowns =
            getLanguageSupport().createUnknownLexemes(text, start, end, end - start);
    for (L unknown : unknowns) {
      int pos = unknown.getStart() - start;
      assert pos < end;
      // never makes it start on the low end of a surrogate
      if (!Character.isSurrogate(text[start + pos])) {
        if (doesNotAlreadyExist(pos, unknown.length())) {
          data.get(pos).add(unknown);
          unknown.dump();
        }
      }
    }
  }

  void removeInvalidLexemes() {
    for (int pos = start; pos < end; pos++) {
      Iterator<L> iter = data.get(pos-start).iterator();
      while (iter.hasNext()) {
        L lexeme = iter.next();
        if (lexeme.invalid) {
          iter.remove();
        }
      }
    }
  }

  /**
   * pos is relative to start, not absolute, and only the length is compared, so a lexeme of equal
   * length but different content still counts as existing.
   */
  boolean doesNotAlreadyExist(int pos, int length) {
    List<L> vector = data.get(pos);
    for (int i = vector.size()-1; i >= 0; i--) {
      if (vector.get(i).length() == length) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only the first length lists are cleared and reused; lists past that index stay as they were.
   * For a previous span of 5 and a new one of 7, five are cleared and two are appended; for a new
   * span of 3, lists 0 to 2 are cleared and 3 to 4 are kept.
   */
  void reset(char[] text, int start, int end) {
    final int length = end - start;
    int dataLength = 0;
    if (this.data != null) {
      for (List<L> data : this.data) {
        if (dataLength == length) {
          break;
        }
        data.clear();
        dataLength++;
      }
    } else {
      data = new ArrayList<>(length);
    }
    // add the additional number of Lexeme lists required
    for (; dataLength < length; dataLength++) {
      data.add(new ArrayList<L>(14));
    }
    this.start = start;
    this.end = end;
    this.text = text;
  }

  /**
   * Unlike doesNotAlreadyExist, this and getLexeme take absolute text positions and subtract
   * start.
   */
  int getLexemeCount(int pos) {
    return data.get(pos-start).size();
  }

  L getLexeme(int pos, int index) {
    return data.get(pos-start).get(index);
  }

  void dump() {
    if (Debug.debug) {
      Debug.format("        %s found the following dictionary entries%n", getClass());
      for (int pos = 0; pos < data.size(); pos ++) {
        for (L l : data.get(pos)) {
          Debug.format("", pos);
          l.dump();
        }
      }
    }
  }

  protected static void dumpJoin(Lexeme left, Lexeme right, Lexeme newLeft) {
    if (Debug.debug) {
      Debug.format("        Joining: [");
      Debug.print(Segmenter.starControlChars(left));
      Debug.format("] + [");
      Debug.print(Segmenter.starControlChars(right));
      Debug.format("] -> ");
      newLeft.dump();
    }
  }
}
