/*
 * Tests SearchEngine on small books written by TestBooks.writeBook: hits and their batches,
 * cancelling, one engine per book, failure on a folder without files, TermOrder, and
 * IndexMapReader.loadIndex. The Context comes from Robolectric and is passed to getInstance2. Each
 * test uses its own book id and folder, so engines created by other tests are not returned.
 */
package com.valrovo.reader.engine.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.content.Context;

import com.valrovo.reader.engine.book.Book;
import com.valrovo.reader.engine.search.crypto.Decryptor;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Collects the batches, copying each list since the engine clears it. */
    private static class Collector implements SearchListener {
        /**
         * The engine clears its list after onResults returns, so the batches are kept as copies.
         */
        final ArrayList<ArrayList<SearchResult>> batches = new ArrayList<>();
        int completed;

        @Override
        public void onResults(ArrayList<SearchResult> results) {
            batches.add(new ArrayList<>(results));
        }

        @Override
        public void onComplete() {
            completed++;
        }
    }

    /**
     * The index gets two entries with the term cafe: one lists the twelve "Café" positions and the
     * other the three "café" positions. latte and noir get one entry each.
     */
    private Book latteBook(int id) throws Exception {
        File dir = tmp.newFolder();
        TestBooks.writeBook(dir, TestBooks.latteText(),
                "cafe", "Café", "cafe", "café", "latte", "latte", "noir", "noir");
        return new Book(id, dir.getPath());
    }

    @Test
    public void searchReportsEachWindowHoldingEveryWordInBatchesOfTen() throws Exception {
        Book book = latteBook(1);
        byte[] text = TestBooks.latteText().getBytes(StandardCharsets.UTF_8);
        Collector collector = new Collector();

        // The query is expected to fold and drop accents to cafe and latte. Only the twelve latte
        // paragraphs hold both words, so the hits arrive as 10 and then 2.
        SearchEngine.getInstance2(book, context).search("CAFE Látte", collector);

        assertEquals(2, collector.batches.size());
        assertEquals(10, collector.batches.get(0).size());
        assertEquals(2, collector.batches.get(1).size());
        assertEquals(1, collector.completed);
        for (ArrayList<SearchResult> batch : collector.batches) {
            for (SearchResult result : batch) {
                // The reported window is lower-cased but keeps its accent, and no tag characters
                // remain in it.
                assertTrue(result.text, result.text.matches("[^<>]*café latte \\d+\\.[^<>]*"));
                // latte is in one entry and cafe in two, so TermOrder puts latte first. Each hit
                // index is therefore the byte position of a "latte" occurrence.
                assertEquals("latte", new String(text, result.index, 5, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void cancelFromOnResultsStopsAfterThatBatch() throws Exception {
        final SearchEngine engine = SearchEngine.getInstance2(latteBook(2), context);
        Collector collector = new Collector() {
            @Override
            public void onResults(ArrayList<SearchResult> results) {
                super.onResults(results);
                // Without the cancel, café would match all 15 paragraphs in two batches. With it,
                // one batch arrives and onComplete is still called exactly once.
                engine.cancel();
            }
        };

        engine.search("café", collector);

        assertEquals(1, collector.batches.size());
        assertEquals(1, collector.completed);
    }

    @Test
    public void oneEnginePerBook() throws Exception {
        Book book = latteBook(3);
        SearchEngine engine = SearchEngine.getInstance2(book, context);

        // A book with the same id and path gets the identical engine, and a different book gets a
        // new one.
        assertSame(engine, SearchEngine.getInstance2(new Book(3, book.path), context));
        assertNotSame(engine, SearchEngine.getInstance2(latteBook(4), context));
    }

    @Test
    public void bookThatFailedToOpenFailsAgain() throws Exception {
        SearchEngine.getInstance2(latteBook(5), context);
        Book empty = new Book(6, tmp.newFolder().getPath());
        // The failure repeats on the second call, so a book that failed to open does not leave an
        // engine behind to be returned later.
        for (int i = 0; i < 2; i++) {
            try {
                SearchEngine.getInstance2(empty, context);
                fail("opened a book without files");
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void termOrderPutsTheTermInFewestEntriesFirst() throws Exception {
        String[] terms = {"a", "cafe", "latte"};

        Arrays.sort(terms, new TermOrder(SearchEngine.getInstance2(latteBook(7), context)));

        // a occurs in three entry terms (both cafe and latte), cafe in two and latte in one, which
        // gives the order latte, cafe, a.
        assertArrayEquals(new String[]{"latte", "cafe", "a"}, terms);
    }

    @Test
    public void loadIndexReadsTermsAndOffsetsAndFailsOnAMissingOrTruncatedFile() throws Exception {
        File dir = tmp.newFolder();
        // In "<p>noir latte latte</p>", latte stands at bytes 8 and 14, which is two ints in map
        // bytes 0 to 8. noir stands at byte 3, in map bytes 8 to 12.
        TestBooks.writeBook(dir, "<p>noir latte latte</p>", "latte", "latte", "noir", "noir");
        // loadIndex reads a decrypted map-pos, so one is written next to the encrypted files under
        // the name map-posp.
        String mapPos = new File(dir, "map-posp").getPath();
        new Decryptor("DECRYPTION_KEY_PLACEHOLDER".getBytes())
                .decryptFile(new File(dir, "map-pos").getPath(), mapPos);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        IndexEntry[] entries = IndexMapReader.loadIndex(mapPos, activityManager);

        assertEquals(2, entries.length);
        assertEquals("latte", entries[0].term);
        assertArrayEquals(new int[]{0, 8}, entries[0].offsets);
        assertEquals("noir", entries[1].term);
        assertArrayEquals(new int[]{8, 12}, entries[1].offsets);
        try {
            IndexMapReader.loadIndex(mapPos + "-missing", activityManager);
            fail();
        } catch (FileNotFoundException expected) {
        }
        File truncated = tmp.newFolder();
        // The header claims two entries but only one byte follows. The engine is expected to read
        // this plain map-posp from the book folder and fail with EOFException.
        Files.write(new File(truncated, "map-posp").toPath(), new byte[]{0, 0, 0, 2, 0});
        try {
            SearchEngine.getInstance2(new Book(8, truncated.getPath()), context);
            fail();
        } catch (EOFException expected) {
        }
    }
}
