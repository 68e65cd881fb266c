package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Character trie of stopwords, matched only against a whole range.
 */
final class KeywordDictionary {
    private final KeywordTreeNode root;

    KeywordDictionary() {
        root = new KeywordTreeNode();
    }

    KeywordDictionary(Path keywordFile) throws RosetteException {
        root = new KeywordTreeNode();

        // The keyword file is optional -- without it the dictionary stays empty.
        if (keywordFile == null) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(keywordFile, StandardCharsets.UTF_8)) {
            String line;

            // Just take the first column, which is the stopword.
            while ((line = reader.readLine()) != null) {
                // Ignore empty entries and comments.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("%")) {
                    continue;
                }

                String[] items = line.split("\t", -1);
                // Only the first tab-separated column is used. A line that starts with a tab adds
                // an empty key, which marks the root terminal. Lookups of an empty or
                // all-separator range then return true.
                addLexeme(items[0].toCharArray(), 0, items[0].length());
            }
        } catch (IOException e) {
            throw new RosetteException(e);
        }
    }

    /**
     * The end index is exclusive. lookupOptions must be non-null whenever the range is non-empty.
     * Separator characters are skipped in the input but never in stored keys, so "a b" matches the
     * key "ab" when space is a separator.
     */
    boolean findExact(char[] inbuf, int start, int end, LookupOptions lookupOptions) {
        KeywordTreeNode node = root;

        for (int i = start; i < end; i++) {
            if (lookupOptions.isSeparatorChar(inbuf[i])) {
                continue;
            }

            KeywordTreeNode next = node.edge(inbuf[i]);

            if (next == null) {
                return false;
            }

            node = next;
        }

        // Reaching a node is not enough. A prefix of a stored keyword matches only if it was added
        // itself.
        return node.terminal;
    }

    /**
     * Adds an individual lexeme to the dictionary.
     *
     * @param inbuf the buffer
     * @param start where to take the key from
     * @param end where to take the key from
     */
    void addLexeme(char[] inbuf, int start, int end) {
        KeywordTreeNode node = root;

        for (int i = start; i < end; i++) {
            char ch = inbuf[i];
            KeywordTreeNode next = node.edge(ch);

            if (next == null) {
                next = node.newEdge(ch);
            }

            node = next;
        }

        // Adding a duplicate only sets this flag again.
        node.terminal = true;
    }

    private static final class KeywordTreeNode {
        private final Char2ObjectMap<KeywordTreeNode> edges;
        private boolean terminal;

        private KeywordTreeNode() {
            // pre-size for a lot.
            edges = new Char2ObjectOpenHashMap<>(32);
        }

        KeywordTreeNode edge(char ch) {
            return this.edges.get(ch);
        }

        KeywordTreeNode newEdge(char ch) {
            KeywordTreeNode child = new KeywordTreeNode();
            this.edges.put(ch, child);
            return child;
        }
    }
}
