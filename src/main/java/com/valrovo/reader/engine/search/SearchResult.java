package com.valrovo.reader.engine.search;

/**
 * One hit: the cleaned text window around it, and its byte position in the plain text.
 */
public final class SearchResult {

    public String text;
    public int index;

    public SearchResult(String text, int index) {
        this.text = text;
        this.index = index;
    }
}
