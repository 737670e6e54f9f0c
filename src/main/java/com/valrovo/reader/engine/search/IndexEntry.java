package com.valrovo.reader.engine.search;

/**
 * One term of the index. offsets[0] and offsets[1] bound its run of positions in the map file.
 */
public final class IndexEntry {

    public String term;
    public int[] offsets;

    public IndexEntry(int[] offsets) {
        this.offsets = offsets;
    }
}
