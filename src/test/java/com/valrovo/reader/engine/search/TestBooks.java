package com.valrovo.reader.engine.search;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes small encrypted books as the app receives them.
 */
final class TestBooks {

    /**
     * Writes 16 random IV bytes, then plain encrypted with AES/CTR under SHA-256 of the key.
     */
    static File encrypt(byte[] plain, File out) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] key = MessageDigest.getInstance("SHA-256").digest("DECRYPTION_KEY_PLACEHOLDER".getBytes());
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(iv);
        bytes.write(cipher.doFinal(plain));
        Files.write(out.toPath(), bytes.toByteArray());
        return out;
    }

    /**
     * Writes out.xml, map and map-pos into dir. terms holds pairs: an index term, then the word
     * whose every occurrence in the text it lists.
     */
    static void writeBook(File dir, String text, String... terms) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        ByteArrayOutputStream mapPos = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(map);
        DataOutputStream mapPosOut = new DataOutputStream(mapPos);
        mapPosOut.writeInt(terms.length / 2);
        for (int t = 0; t < terms.length; t += 2) {
            byte[] term = terms[t].getBytes(StandardCharsets.UTF_8);
            byte[] word = terms[t + 1].getBytes(StandardCharsets.UTF_8);
            int start = mapOut.size();
            for (int i = 0; i + word.length <= plain.length; i++) {
                if (regionMatches(plain, i, word)) {
                    mapOut.writeInt(i);
                }
            }
            mapPosOut.writeInt(term.length);
            mapPosOut.write(term);
            mapPosOut.writeInt(start);
            mapPosOut.writeInt(mapOut.size());
        }
        encrypt(plain, new File(dir, "out.xml"));
        encrypt(map.toByteArray(), new File(dir, "map"));
        encrypt(mapPos.toByteArray(), new File(dir, "map-pos"));
    }

    private static boolean regionMatches(byte[] plain, int at, byte[] word) {
        for (int i = 0; i < word.length; i++) {
            if (plain[at + i] != word[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Twelve paragraphs with "Café latte" and three with "café noir", far enough apart that each
     * search window holds one paragraph.
     */
    static String latteText() {
        StringBuilder sb = new StringBuilder("<book>");
        String filler = "\n" + "-".repeat(150) + "\n";
        for (int i = 0; i < 15; i++) {
            sb.append(i % 5 == 4 ? "<p class=\"x\">Un café noir.</p>" : "<p class=\"x\">Un Café latte " + i + ".</p>");
            sb.append(filler);
        }
        return sb.append("</book>").toString();
    }
}
