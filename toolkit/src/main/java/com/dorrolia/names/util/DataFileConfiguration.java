package com.dorrolia.names.util;

import com.dorrolia.internal.util.Openable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data files of one component, found by key through a manifest (a {@code .datafiles} file).
 * <p>
 * Manifest format: UTF-8 text, one {@code key<TAB>path} entry per line, the path relative to the
 * manifest's own directory. Blank lines and everything from a {@code #} on are ignored; a key
 * listed twice keeps its last path. A missing manifest has no keys, like an empty one.
 * <pre>
 * # stop patterns
 * prefixes_eng         eng/prefixes.txt
 * regexes_eng_PERSON   eng/regexes_PERSON.txt
 * </pre>
 * (the two columns are separated by one tab). Data files are read as UTF-8.
 * <p>
 * A key with no entry means "no data": {@link #lookup(String)}, {@link #iterate(String, int, String)}
 * and {@link #open(String)} return null, {@link #lookup(Pattern)} finds nothing.
 * <p>
 * Versions are modification times. A manifest that changes on disk is read again, and
 * {@link #outOfDate(long)} and {@link #outOfDate(String, long, boolean)} tell a loader that what it
 * read has changed. A configuration built from a map of {@link Openable}s has version 0 and changes
 * only as its {@link DataFileHook} reports.
 */
public final class DataFileConfiguration {

    /** One configuration per manifest, so a hook set on it reaches every later user. */
    private static final Map<String, DataFileConfiguration> CONFIGURATIONS = new ConcurrentHashMap<>();

    private final String path;
    /** The manifest, or null for a configuration built from a map. */
    private final File manifest;
    /** Modification time of the manifest when it was last read. */
    private long manifestVersion = Long.MIN_VALUE;
    private Map<String, Openable> dir;
    /** The files of a manifest, by key; empty for a configuration built from a map. */
    private Map<String, File> files = Collections.emptyMap();
    private volatile DataFileHook hook;

    /**
     * A configuration whose data is supplied directly rather than named by a manifest.
     * @param name the name of the configuration, used in messages and as {@link #getPath()}.
     * @param dir the data, by key.
     */
    public DataFileConfiguration(String name, Map<String, Openable> dir) {
        this.path = name;
        this.manifest = null;
        this.dir = Collections.unmodifiableMap(new TreeMap<>(dir));
    }

    private DataFileConfiguration(File manifest) {
        this.path = manifest.getPath();
        this.manifest = manifest;
    }

    /**
     * @param root the directory the manifest path is relative to.
     * @param relpath the manifest's path.
     * @return the configuration of that manifest; the same object for the same manifest.
     */
    public static DataFileConfiguration getConfiguration(String root, String relpath) {
        File file = new File(root, relpath);
        return CONFIGURATIONS.computeIfAbsent(file.getPath(), p -> new DataFileConfiguration(file));
    }

    /** The manifest's entries, read again when the manifest has changed. */
    private synchronized Map<String, File> files() {
        long modified = manifest == null ? manifestVersion : manifest.lastModified();
        if (modified != manifestVersion) {
            Map<String, File> newFiles = new TreeMap<>();
            Map<String, Openable> newDir = new TreeMap<>();
            if (manifest.isFile()) {
                try {
                    for (TSVFile.Line line : TSVFile.iterate(manifest, 2, "#")) {
                        File file = new File(manifest.getParentFile(), line.getData()[1]);
                        newFiles.put(line.getData()[0], file);
                        newDir.put(line.getData()[0], () -> new FileInputStream(file));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot read " + manifest, e);
                }
            }
            files = newFiles;
            dir = newDir;
            manifestVersion = modified;
        }
        return files;
    }

    private synchronized Map<String, Openable> dir() {
        files();
        return dir;
    }

    /**
     * @return the manifest's path, or the name of a configuration built from a map.
     */
    public String getPath() {
        return path;
    }

    /**
     * @param key a key.
     * @return a name for the key's data, for messages: the file's path when there is one.
     */
    public String getName(String key) {
        File file = files().get(key);
        return file != null ? file.getPath() : path + ":" + key;
    }

    /**
     * @param key a key.
     * @return the key's file, or null if the manifest has no such key.
     */
    public File lookup(String key) {
        return files().get(key);
    }

    /**
     * @param keys a pattern that must match a whole key.
     * @return the keys it matches, in key order.
     */
    public List<Result> lookup(Pattern keys) {
        List<Result> results = new ArrayList<>();
        for (String key : dir().keySet()) {
            Matcher m = keys.matcher(key);
            if (m.matches()) {
                results.add(new Result(key, m.toMatchResult()));
            }
        }
        return results;
    }

    /**
     * @param key a key.
     * @return a reader over the key's data, or null if there is none.
     * @throws IOException if the data cannot be opened.
     */
    public Reader open(String key) throws IOException {
        Openable data = dir().get(key);
        return data == null ? null : new InputStreamReader(data.open(), StandardCharsets.UTF_8);
    }

    /**
     * Iterate a key's data as a TSV table (see {@link TSVFile}), through the hook if one is set.
     * @param key a key.
     * @param columns number of columns expected, 0 or less for any.
     * @param hash comment start, or null.
     * @return the lines, or null if the key has no data.
     * @throws IOException if the data cannot be opened.
     */
    public Iterable<TSVFile.Line> iterate(String key, int columns, String hash) throws IOException {
        DataFileHook h = hook;
        if (h == null || !dir().containsKey(key)) {
            return lines(key, columns, hash);
        }
        return h.iterate(key, columns, () -> lines(key, columns, hash));
    }

    private Iterable<TSVFile.Line> lines(String key, int columns, String hash) throws IOException {
        Reader reader = open(key);
        return reader == null ? null : TSVFile.iterate(reader, getName(key), columns, hash);
    }

    /**
     * @return the version of the whole configuration: the latest modification time of the
     *     manifest and its files.
     */
    public long getVersion() {
        long version = manifest == null ? 0 : manifest.lastModified();
        for (File file : files().values()) {
            version = Math.max(version, file.lastModified());
        }
        return version;
    }

    /**
     * @param key a key.
     * @return the version of the key's data: its file's modification time, 0 if it has none.
     */
    public long getVersion(String key) {
        File file = files().get(key);
        return file == null ? 0 : file.lastModified();
    }

    /**
     * @param version a version from {@link #getVersion()}.
     * @return true if the configuration has changed since, or the hook reports a change.
     */
    public boolean outOfDate(long version) {
        DataFileHook h = hook;
        return getVersion() != version || h != null && h.outOfDate();
    }

    /**
     * @param key a key.
     * @param version a version from {@link #getVersion(String)}.
     * @param useHook whether a change of the key reported by the hook counts too.
     * @return true if the key's data has changed since.
     */
    public boolean outOfDate(String key, long version, boolean useHook) {
        DataFileHook h = hook;
        return getVersion(key) != version || useHook && h != null && h.getChangedKeys().contains(key);
    }

    /**
     * @param hook the hook that sees the tables read through {@link #iterate(String, int, String)}
     *     and reports changes; null for none.
     */
    public void setDataFileHook(DataFileHook hook) {
        this.hook = hook;
    }

    /**
     * A key found by {@link DataFileConfiguration#lookup(Pattern)}.
     */
    public final class Result {
        private final String key;
        private final MatchResult match;

        private Result(String key, MatchResult match) {
            this.key = key;
            this.match = match;
        }

        /**
         * @return the name of the key's data, as {@link DataFileConfiguration#getName(String)}.
         */
        public String getName() {
            return DataFileConfiguration.this.getName(key);
        }

        /**
         * @return the match of the pattern over the whole key.
         */
        public MatchResult getMatch() {
            return match;
        }

        /**
         * @param columns number of columns expected, 0 or less for any.
         * @param hash comment start, or null.
         * @return the key's lines, as {@link DataFileConfiguration#iterate(String, int, String)}.
         * @throws IOException if the data cannot be opened.
         */
        public Iterable<TSVFile.Line> iterate(int columns, String hash) throws IOException {
            return DataFileConfiguration.this.iterate(key, columns, hash);
        }
    }
}
