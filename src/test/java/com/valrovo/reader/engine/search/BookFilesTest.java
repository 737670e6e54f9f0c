/*
 * Tests the readers of a book's files: loading the table of contents from an encrypted file,
 * parsing book info, the Decryptor's whole-file and range reads, and the FileUtils helpers. Each
 * test writes its input into a fresh temporary folder. Encrypted input comes from
 * TestBooks.encrypt, which hashes the same key string the decryptor here is built from, so
 * decryption gives back the plain bytes. The Robolectric runner supplies Environment for the
 * temp-file check.
 */
package com.valrovo.reader.engine.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valrovo.reader.engine.search.crypto.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Decryptor decryptor = newDecryptor();

    /**
     * The Decryptor constructor throws a checked exception, so a field initializer can only call
     * it through this wrapper; a failure surfaces as an AssertionError.
     */
    private static Decryptor newDecryptor() {
        try {
            return new Decryptor("DECRYPTION_KEY_PLACEHOLDER".getBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void loadTocDecryptsAndDecodesTitles() throws Exception {
        // The types h1, H10 and x are expected to give levels 1, 10 and 0, so the case of the h is
        // ignored, more than one digit is read, and a type with no number gives 0.
        String toc = "<contents><toc><type>h1</type><title>Caf&#233; &amp; th&#xE9;</title>"
                + "<start>0</start><end>120</end></toc>"
                + "<toc><type>H10</type><title>Fin</title><start>120</start><end>300</end></toc>"
                + "<toc><type>x</type><title>?</title><start>300</start><end>310</end></toc></contents>";
        File file = TestBooks.encrypt(toc.getBytes(StandardCharsets.UTF_8), tmp.newFile());

        ArrayList entries = TocEntry.loadToc(file.getPath());

        assertEquals(3, entries.size());
        TocEntry first = (TocEntry) entries.get(0);
        // The decimal reference 233 and the hex reference E9 both give é, and &amp; gives &.
        assertEquals("Café & thé", first.title);
        assertEquals(120, first.end);
        assertEquals(1, first.getLevel());
        assertEquals(10, ((TocEntry) entries.get(1)).getLevel());
        assertEquals(0, ((TocEntry) entries.get(2)).getLevel());
    }

    @Test
    public void parse2ReadsEachBookInfo() throws Exception {
        String xml = "<books><bookinfo><title>Tome</title><author>Ana</author><year>1901</year>"
                + "<booknumber>7</booknumber></bookinfo><bookinfo><title>Deux</title></bookinfo></books>";

        ArrayList infos = BookInfo.parse2(xml.getBytes(StandardCharsets.UTF_8));

        assertEquals(2, infos.size());
        BookInfo info = (BookInfo) infos.get(0);
        assertEquals("Tome", info.title);
        assertEquals("Ana", info.author);
        assertEquals("1901", info.year);
        assertEquals(7, info.bookNumber);
        // The second bookinfo has no booknumber element and is expected to read as 0.
        assertEquals(0, ((BookInfo) infos.get(1)).bookNumber);
    }

    @Test
    public void decryptorReadsWholeToFileAndRanges() throws Exception {
        // Each plain byte equals its own index, so the expected bytes of any range are simply its
        // positions.
        byte[] plain = new byte[100];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        File file = TestBooks.encrypt(plain, tmp.newFile());
        File out = new File(tmp.getRoot(), "plain");

        decryptor.decryptFile(file.getPath(), out.getPath());

        assertArrayEquals(plain, decryptor.decryptFile(file.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
        // For 37 to 40, blockStart is 37 - 37 % 16 = 32. File bytes 48 to 56 are decrypted with
        // the counter at iv + 2, and the first 5 decrypted bytes are dropped.
        assertArrayEquals(new byte[]{37, 38, 39}, decryptor.readRange(file.getPath(), 37, 40));
        // The end of 140 is cut to the file length minus the IV, 116 - 16 = 100, leaving bytes 98
        // and 99 from the block at 96.
        assertArrayEquals(new byte[]{98, 99}, decryptor.readRange(file.getPath(), 98, 140));
        // A start of 120 is not below the cut end of 100, so the result is an empty array.
        assertEquals(0, decryptor.readRange(file.getPath(), 120, 140).length);
    }

    @Test
    public void fileHelpersReadAndMakeTempFiles() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});

        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, FileUtils.readFile(file.getPath()));
        assertArrayEquals(new byte[]{2, 3}, FileUtils.readRange(file.getPath(), 1, 3));
        // A range past the end of the 5-byte file is expected to come back full length, with a
        // zero in the byte beyond the end.
        assertArrayEquals(new byte[]{4, 5, 0}, FileUtils.readRange(file.getPath(), 3, 6));
        assertArrayEquals(new byte[]{1, 2, 0},
                FileUtils.readFully(new ByteArrayInputStream(new byte[]{1, 2}), 3));

        // The first temp file is created on disk so the check below can tell whether the next call
        // to newTempFile removes it.
        File first = FileUtils.newTempFile();
        assertTrue(first.createNewFile());
        File second = FileUtils.newTempFile();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "lohedana/temp"), second.getParentFile());
        assertFalse(first.exists());
    }
}
