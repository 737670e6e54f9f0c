/*
 * Keeps one search engine for the current book and runs word searches over the book's encrypted
 * text. Construction decrypts the position index once into a cache file and loads it as IndexEntry
 * objects. search picks the index entries that match one query word, reads their encrypted
 * position lists and pulls a text window around each position. It keeps windows that contain every
 * query word and passes them to a listener in batches, and cancel can stop a running search early.
 */
package com.valrovo.reader.engine.search;

import android.app.ActivityManager;
import android.content.Context;

import com.valrovo.reader.engine.book.Book;
import com.valrovo.reader.engine.search.crypto.Decryptor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class SearchEngine {

    private static SearchEngine instance = null;
    private static Book currentBook;
    private final Context context;
    private String mapPath;

    private String textPath;

    /**
     * Loaded once per instance from the decrypted cache; search only reads it.
     */
    IndexEntry[] indexEntries;

    /**
     * textPath and mapPath stay encrypted and are read by range during search. Only the position
     * index is decrypted to disk, and it is then loaded whole into memory.
     */
    private SearchEngine(String textPath, String mapPath, String mapPosPath, Context context)
            throws IOException,InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.context = context;

        long t1 = System.nanoTime();

        System.out.println("[SearchEngine] init create Instance.");
        this.textPath = textPath;
        this.mapPath = mapPath;
        Decryptor decryptor = new Decryptor("DECRYPTION_KEY_PLACEHOLDER".getBytes());

        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        System.out.println("[emory] Usage : "+actManager.getMemoryClass());

        // the decrypted index is cached next to the encrypted one with a "p" suffix
        if (!new File(mapPosPath + "p").exists()) {
            System.out.println("[SearchEngine] Decrypting mapPos file...");
            decryptor.decryptFile(mapPosPath, mapPosPath + "p");
            System.out.println("[SearchEngine] finish Decrypt mapPos file.");
        }

        System.out.println("[SearchEngine] finish create Instance. Read file time: " + (System.nanoTime() - t1) / 1000000);

        long t2 = System.nanoTime();
        this.indexEntries = IndexMapReader.loadIndex(mapPosPath + "p", actManager);
        System.out.println("[SearchEngine] finish create Instance. IndexMap size: " + this.indexEntries.length + " time: " + (System.nanoTime() - t2) / 1000000);
    }

    public static synchronized SearchEngine getInstance2(Book book, Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        System.out.println("[SearchEngine] call getInstance(). ");
        // instance == null is tested first, so currentBook is never read before a book has been
        // set. A different book id replaces the engine together with its loaded index.
        if (instance == null || (book.id != currentBook.id)) {
            instance = new SearchEngine(book.path + "/out.xml", book.path + "/map", book.path + "/map-pos", context);
            currentBook = book;
        }
        return instance;
    }

    public final void cancel()
    {
    	cancelled = true;
    }

	private boolean cancelled = false;
    
    public final void search(String term, final SearchListener listener) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        
    	// Clears any earlier cancel, so a cancel issued before this call has no effect.
    	cancelled = false;
    	
        String[] allTerm = term.trim().split("\\s");

        for (int i = 0; i < allTerm.length; i++) {
            allTerm[i] = TextNormalizer.fold(TextNormalizer.normalize(allTerm[i].trim()));
        }
        // Only the first term after this sort is matched against index terms; the other terms are
        // checked later against the text windows.
        Arrays.sort(allTerm, new TermOrder(this));

        Decryptor decryptor = new Decryptor("DECRYPTION_KEY_PLACEHOLDER".getBytes());

        ArrayList<IndexEntry> candidates = new ArrayList<IndexEntry>();

        for (IndexEntry entry : this.indexEntries) {
            // This is a substring match, so the query word "ab" selects index terms such as "abc"
            // and "cab".
            if (entry.term.contains(allTerm[0])) {
                candidates.add(entry);
            }
        }

        IndexEntry[] indexArray = candidates.toArray(new IndexEntry[]{});
        Arrays.sort(indexArray, new IndexEntryOrder(this));

        ArrayList<SearchResult> resultBuff = new ArrayList<SearchResult>();

        for (IndexEntry entry : indexArray) {
        	
        	if (cancelled)
        		break;

            int[] offsets = entry.offsets;
            if (offsets == null)
                continue;

            // The entry's offset pair is the byte range in the encrypted map file that holds its
            // positions.
            byte[] pos = decryptor.readRange(mapPath, offsets[0], offsets[1]);

            ByteBuffer posBuffer = ByteBuffer.wrap(pos);


            // Each position is a 4-byte big-endian int, which is ByteBuffer's default order, and a
            // trailing partial group of bytes is ignored.
            for (int i = 0; i < pos.length / 4; i++) {

                if (cancelled)
                	break;

                int index = posBuffer.getInt();
                // The window size uses the raw query length. For query "abc" at index 200, length
                // is 106 and start is 147, so bytes 147 to 253 are read, 53 on each side of the
                // position.
                int length = term.length() * 2 + 100;

                // read a window of text around the indexed position
                int start = index - 50 - term.length();
                if (start < 0) {
                    start = 0;
                }

                byte[] bytes = decryptor.readRange(textPath, start, start + length);

                String window = new String(bytes, "utf-8");
                window = TextNormalizer.decode(window);

                window = TextNormalizer.fold(window);
                window = TextNormalizer.clean(window);

                String normalizedWindow = TextNormalizer.normalize(window);

                // Every normalized query word must appear somewhere in the window, in any order.
                // The stored result keeps the cleaned but unnormalized window text.
                boolean allFound = true;
                for (String t : allTerm) {
                    if (!normalizedWindow.contains(t)) {
                        allFound = false;
                        break;
                    }
                }
                if (allFound) {
                    resultBuff.add(new SearchResult(window, index));

                    if (resultBuff.size() == 10) {
                        if (listener != null)
                            listener.onResults(resultBuff);
                        // The listener receives the same list object that is cleared right after,
                        // so it must copy anything it keeps.
                        resultBuff.clear();
                        System.out.println("NOTIFY " + resultBuff.size());

                    }
                }

            }

        }
        System.out.println("LAST NOTIFY "+resultBuff.size());
        // Sends the last partial batch; onComplete is called even after a cancel.
        if (resultBuff.size() > 0)
        	if (listener != null)
                listener.onResults(resultBuff);
        	
        if (listener != null)
        	listener.onComplete();
    }


}
