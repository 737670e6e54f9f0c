package com.valrovo.reader.engine.search;

import java.util.ArrayList;

/**
 * Receives the hits of SearchEngine.search, implemented by the app.
 */
public interface SearchListener {

    /**
     * A batch of hits. The list is cleared after this call returns.
     */
    void onResults(ArrayList<SearchResult> results);

    /**
     * The search has ended, after the last batch or a cancel.
     */
    void onComplete();
}
