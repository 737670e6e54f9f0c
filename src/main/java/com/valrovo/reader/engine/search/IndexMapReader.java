/*
 * Loads a binary index into IndexEntry objects. The stream holds a count, then for each entry a
 * length-prefixed term and two int offsets, all read big-endian by DataInputStream. Terms are
 * collected into one buffer separated by the platform line separator, split apart at the end and
 * assigned to the entries by position. The ActivityManager is used only for memory logging.
 */
package com.valrovo.reader.engine.search;

import android.app.ActivityManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IndexMapReader {


    private static IndexEntry[] readIndex(InputStream byteStream, ActivityManager actManager) throws IOException {
        System.gc();

        Runtime rt = Runtime.getRuntime();

        System.out.println("[SerializeMap] getArrayResult start");
        System.out.println("[emory] Usage : "+actManager.getMemoryClass()+" rt.maxMemory(): "+rt.maxMemory());
        long t = System.nanoTime();
        DataInputStream in = new DataInputStream(byteStream);

        int size = in.readInt();

        IndexEntry[] entries = new IndexEntry[size];
        ByteArrayOutputStream termBytes = new ByteArrayOutputStream();

        String newLine = System.getProperty("line.separator");
        byte[] newLineBytes = newLine.getBytes();

        for (int i = 0; i < size; i++) {
            int termSize = in.readInt();
            byte[] term = new byte[termSize];
            in.read(term);

            int start = in.readInt();
            int end = in.readInt();

            termBytes.write(term);
            termBytes.write(newLineBytes);

            // The two ints become the entry's offset pair, which SearchEngine later uses as a byte
            // range in the encrypted position file.
            entries[i] = new IndexEntry(new int[]{start, end});

        }

        System.out.println("[emory] Usage : "+actManager.getMemoryClass()+" rt.maxMemory(): "+rt.maxMemory());

        in.close();

        termBytes.flush();
        // Bytes are decoded with the platform default charset.
        String joinedTerms = termBytes.toString();
        System.out.println("[emory] Usage : "+actManager.getMemoryClass()+" rt.maxMemory(): "+rt.maxMemory());
        String[] allTerm = joinedTerms.split(newLine);

        System.out.println("[emory] Usage : "+actManager.getMemoryClass()+" rt.maxMemory(): "+rt.maxMemory());


        // String.split drops trailing empty pieces, so the loop is bounded by allTerm's length
        // rather than by size. Any entry left without a piece keeps a null term.
        for (int i = 0; i < allTerm.length; i++) {
            entries[i].term = allTerm[i];
        }
        System.out.println("[SerializeMap] getArrayResult finish. duration: " + ((System.nanoTime() - t) / 1000000));

        System.out.println("[emory] Usage : "+actManager.getMemoryClass());

        return entries;

    }

    /**
     * A missing, truncated or unreadable file fails with its read error; the file is closed either way.
     */
    public static IndexEntry[] loadIndex(String path, ActivityManager actManager) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readIndex(in, actManager);
        }
    }

}
