/*
 * Checks that a skip set built from one character, the katakana middle dot U+30FB, makes
 * LookupOptions report that character as a separator while an ordinary letter is not.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharSet;
import org.junit.jupiter.api.Test;

class LookupOptionsTest {

    @Test
    void separatorCharIsFoundInItsSkipSet() {
        CharSet skips = new CharOpenHashSet();
        skips.add('\u30FB');
        LookupOptions options = new LookupOptions(LookupOptions.skipBytesForSet(skips), 0);
        assertTrue(options.isSeparatorChar('\u30FB'));
        assertFalse(options.isSeparatorChar('a'));
    }
}
