package com.valrovo.reader.engine.search;

import java.util.Comparator;

/**
 * Puts first the search term that the fewest index entries contain, since that term alone selects
 * the candidates.
 */
public final class TermOrder implements Comparator<String> {

    private final SearchEngine engine;

    public TermOrder(SearchEngine engine) {
        this.engine = engine;
    }

    @Override
    public int compare(String a, String b) {
        return Integer.compare(count(a), count(b));
    }

    private int count(String term) {
        int count = 0;
        for (IndexEntry entry : engine.indexEntries) {
            if (entry.term.contains(term)) {
                count++;
            }
        }
        return count;
    }
}
