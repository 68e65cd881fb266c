/*
 * Abstract lookup base over a character buffer range, tagged with a dictionary id, offering exact,
 * longest and all-matches lookups; one all-matches form returns an array, while the other fills
 * result arrays that the caller supplies.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

abstract class Dictionary<Info extends WordInfo<InfoEntry>, InfoEntry> {
  int dictId;

  Dictionary(int dictId) {
    this.dictId = dictId;
  }

  abstract Info findExact(char[] buffer, int offset, int length, LookupOptions lookupOptions);

  abstract Info findLongest(char[] buffer, int offset, int length, LookupOptions lookupOptions);

  abstract Info[] findAllMatches(char[] buffer, int offset, int length, int level, LookupOptions lookupOptions);

  abstract int findAllMatches(char[] buffer, int offset, int length, int level, LookupOptions lookupOptions,
      Info[] resultArr, int rOffset, InfoEntry[] resultEntryArr, int[] reOffsets);
}
