package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.util.ISO15924;

/**
 * A run of text in one script: length characters from offset start.
 */
class ScriptRegion {
    final int start;
    final int length;
    final ISO15924 script;

    ScriptRegion(int start, int length, ISO15924 script) {
        this.start = start;
        this.length = length;
        this.script = script;
    }
}
