/*
 * Dumps a Chinese Take5 dictionary as tab-separated text. The constructor writes a header row, and
 * each time the Take5 walk reports an accepted key, foundAccept looks up that key's word info and
 * writes one row per entry, with the POS, type and rank bit fields rendered as comma-joined names.
 * The limit and prefix callbacks write nothing.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;

import java.io.IOException;
import java.io.Writer;

class ChineseWordInfoTake5Walker implements Take5Walker {
  private final ChineseTake5Dictionary dictionary;
  private final Writer out;

  ChineseWordInfoTake5Walker(Take5Dictionary dictionary, Writer out) throws IOException {
    // Wraps the raw dictionary in a ChineseTake5Dictionary with dictId 0 so that findExact returns
    // decoded ChineseWordInfo.
    this.dictionary = new ChineseTake5Dictionary(new Take5DictionaryX(dictionary), 0, false);
    this.out = out;
    out.write("Key\tPart of Speech\tType\tRank\tDecomposition Pattern\n");
  }

  @Override
  protected final void finalize() {
  }

  @Override
  public void foundAccept(Take5Match match, char[] buffer, int buflen) {
    String key = new String(buffer, 0, match.getLength());
    ChineseWordInfo info = dictionary.findExact(buffer, 0, match.getLength(), null);
    for (int i = 0; i < info.entries.size(); ++i) {
      ChineseWordInfo.Entry entry = info.entries.get(i);
      String pos = String.join(",", ChinesePosData.posBitfieldToStrings(entry.pos));
      String type = String.join(",", ChinesePosData.typeBitfieldToStrings(entry.type));
      String rank = String.join(",", ChinesePosData.rankBitfieldToStrings(entry.rank));
      DecompPattern decompPattern = DecompPattern.toDecompPattern(entry.decompPattern);
      // When toDecompPattern yields null, the row shows DecompPattern.DEFAULT instead.
      if (decompPattern == null) {
        decompPattern = DecompPattern.DEFAULT;
      }
      try {
        // trim drops leading and trailing whitespace, tabs included, so empty trailing columns
        // also lose their separators.
        out.write(String.format("%s\t%s\t%s\t%s\t%s", key, pos, type, rank, decompPattern).trim() + "\n");
      } catch (IOException e) {
        // foundAccept cannot throw IOException, so write failures propagate unchecked.
        throw new RuntimeException("cannot write TSV", e);
      }
    }
  }

  @Override
  public void foundLimit(Take5Match match, char[] buffer, int buflen) {

  }

  @Override
  public void foundBoth(Take5Match match, char[] buffer, int buflen) {
    // an entry in the dictionary matched a prefix of the buffer.
  }
}
