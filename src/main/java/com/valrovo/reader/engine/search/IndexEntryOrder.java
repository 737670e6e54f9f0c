package com.valrovo.reader.engine.search;

import java.util.Comparator;

/**
 * The shorter term first, so the word itself comes before longer words that contain it. Equal
 * lengths go by their first offset in the map file.
 */
public final class IndexEntryOrder implements Comparator<IndexEntry> {

    /**
     * The engine is not needed for this order; the parameter matches its caller.
     */
    public IndexEntryOrder(SearchEngine engine) {
    }

    @Override
    public int compare(IndexEntry a, IndexEntry b) {
        if (a.term.length() != b.term.length()) {
            return Integer.compare(a.term.length(), b.term.length());
        }
        return Integer.compare(a.offsets[0], b.offsets[0]);
    }
}
