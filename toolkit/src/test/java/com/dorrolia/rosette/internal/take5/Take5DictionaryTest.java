/*
 * Builds small Take5 dictionaries in memory and checks lookups on them: exact, multiple and
 * longest matches, typed values, metadata, entry points, state walking, reverse lookup and skip
 * characters. The build helper makes two entry points. The first, main, holds three keys with an
 * int, a double and a string value; the second, floats, holds one key, and lookups follow
 * whichever one setEntryPoint last chose. The lookup test runs in both byte orders because values
 * are written in the order given to the builder. A separate test shows that a duplicate key is
 * refused while content is loaded.
 */
package com.dorrolia.rosette.internal.take5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class Take5DictionaryTest {

    /**
     * The keys a, ab and abd form a chain of prefixes, so one text position can match all three of
     * them.
     */
    private static Take5Dictionary build(ByteOrder order) throws Exception {
        Take5Builder builder = new Take5BuilderFactory().order(order).putMetadata("DOC_COUNT", "3").build();
        builder.newEntryPoint("main").loadContent(List.<Take5Pair>of(
                new ReusableTake5Pair("ab", ByteBuffer.allocate(4).order(order).putInt(7).array(), 4),
                new ReusableTake5Pair("a", ByteBuffer.allocate(8).order(order).putDouble(0.25).array(), 8),
                new ReusableTake5Pair("abd", "xy\0".getBytes(order == ByteOrder.BIG_ENDIAN
                        ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE), 2)).iterator());
        builder.newEntryPoint("floats").loadContent(List.<Take5Pair>of(
                new ReusableTake5Pair("b", ByteBuffer.allocate(4).order(order).putFloat(1.5f).array(), 4)).iterator());
        return new Take5DictionaryBuilder(builder.buildBuffer()).build();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void answersExactAndPrefixLookupsInEitherByteOrder(boolean bigEndian) throws Exception {
        ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        Take5Dictionary dict = build(order);
        assertEquals(order, dict.getData().order());
        assertEquals("3", dict.getMetadata().get("DOC_COUNT"));
        assertEquals(3, dict.wordCount());
        assertEquals(7, dict.matchExact("ab").getIntValue());
        // getOffsetValue gives the value's position in the data buffer, so reading an int there
        // returns the same 7 that getIntValue does.
        assertEquals(7, dict.getData().getInt(dict.matchExact("ab").getOffsetValue()));
        assertEquals(0.25, dict.matchExact("a").getDoubleValue());
        assertEquals("xy", dict.matchExact("abd").getStringValue());
        // ab is a key and a prefix of abc, but abc itself is not a key, so the exact match is
        // null.
        assertNull(dict.matchExact("abc"));

        char[] text = "xabdz".toCharArray();
        // The result array is sized by the bound the dictionary reports through maximumMatchCount.
        Take5Match[] matches = new Take5Match[dict.maximumMatchCount()];
        // From index 1 of xabdz, the keys a, ab and abd all match, giving three matches of lengths
        // 1, 2 and 3.
        assertEquals(3, dict.matchMultiple(text, 1, 4, matches));
        assertEquals(List.of(1, 2, 3), List.of(matches[0].getLength(), matches[1].getLength(), matches[2].getLength()));
        // In abz the longest key that is a prefix is ab, of length 2, because abd fails at the z.
        assertEquals(2, dict.matchLongest("abz").getLength());

        // After this switch, lookups search only the floats entry point; a name that does not
        // exist throws Take5Exception.
        dict.setEntryPoint("floats");
        assertEquals(1.5f, dict.matchExact("b").getFloatValue());
        assertThrows(Take5Exception.class, () -> dict.setEntryPoint("none"));
    }

    @Test
    void walksStatesAndKeysInOrder() throws Exception {
        Take5Dictionary dict = build(ByteOrder.LITTLE_ENDIAN);
        // Advancing the start state by a and listing the next letters gives b, the edge toward ab.
        // From the ab state only d follows, which is why its edge count is 1.
        Take5Match ab = dict.nextLetters(dict.advanceByChar(dict.getStartMatch(), 'a'))[0];
        assertEquals('b', ab.c);
        assertEquals(1, dict.edgeCount(ab.state));
        // The four states are the start state, a, ab and abd.
        assertEquals(4, dict.fsaStateCount());
        char[] key = new char[3];
        // reverseLookup writes the characters of the key at ab's index into the buffer and returns
        // their count, 2.
        assertEquals("ab", new String(key, 0, dict.reverseLookup(ab.index, key)));

        List<String> seen = new ArrayList<>();
        // The walk starts at the start state with a 2-char buffer. a is reported as an accept, and
        // ab as both an accept and at the limit, so abd, which lies past the limit, is never
        // reported.
        dict.walk(new Take5Walker() {
            public void foundAccept(Take5Match m, char[] text, int length) {
                seen.add(new String(text, 0, m.getLength()));
            }

            public void foundLimit(Take5Match m, char[] text, int length) {
                seen.add("limit " + new String(text, 0, length));
            }

            public void foundBoth(Take5Match m, char[] text, int length) {
                seen.add("both " + new String(text, 0, length));
            }
        }, dict.getStartMatch(), new char[2], 2);
        assertEquals(List.of("a", "both ab"), seen);

        // The skip table is a 65536-bit bitmap with one bit per char: byte c >> 3, bit c & 7. Here
        // only the bit for the dash is set.
        byte[] skipDash = new byte[8192];
        skipDash['-' >> 3] |= 1 << ('-' & 7);
        dict.setSkipBits(skipDash);
        // Because the dash is skipped, a-b matches the key ab, and the match length of 3 includes
        // the skipped dash.
        assertEquals(3, dict.matchExact("a-b").getLength());
    }

    @Test
    void refusesAKeyLoadedTwice() throws Exception {
        Take5Builder builder = new Take5BuilderFactory().build();
        // Both pairs carry the key k, so loading them into one entry point must throw
        // Take5BuildException.
        List<Take5Pair> pairs = List.of(new ReusableTake5Pair("k"), new ReusableTake5Pair("k"));
        assertThrows(Take5BuildException.class, () -> builder.newEntryPoint("main").loadContent(pairs.iterator()));
    }
}
