package com.valrovo.reader.engine.book;

/**
 * A book on the device: its id, and the folder holding its encrypted files (out.xml, map and
 * map-pos).
 */
public final class Book {

    public int id;
    public String path;

    public Book(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
