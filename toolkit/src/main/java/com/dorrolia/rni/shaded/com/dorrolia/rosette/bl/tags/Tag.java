package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags;

/**
 * One tag of a {@link TagSet}: its type (e.g. "POS"), the tag string and its id, the tag's
 * position in the tag set file. Tags sort by id, and print as their tag string.
 */
public class Tag implements Comparable<Tag> {
    private final String type;
    private final String tag;
    private final int id;

    Tag(String type, String tag, int id) {
        this.type = type;
        this.tag = tag;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public int getId() {
        return id;
    }

    @Override
    public int compareTo(Tag other) {
        return Integer.compare(id, other.id);
    }

    @Override
    public String toString() {
        return tag;
    }
}
