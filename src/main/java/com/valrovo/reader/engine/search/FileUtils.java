/*
 * File helpers for an app temp folder under external storage and for whole or partial reads of
 * files and streams. newTempFile and getTempDirectory share that folder. Each read method fills an
 * array allocated up front, so any bytes it cannot read stay zero.
 */
package com.valrovo.reader.engine.search;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Random;

public final class FileUtils
{
    /**
     * Deletes every file in the temp folder first, so a File returned by an earlier call no longer
     * exists. The new name is a random int, possibly negative such as "-42", and the file itself
     * is not created here.
     */
    public static File newTempFile() {
        String dirPath = getTempDirectory();
        for (String file : new File(dirPath).list()) {
            new File(dirPath + File.separator + file).delete();
        }

        String fileName = new Random().nextInt() + "";

        return new File(getTempDirectory(), fileName);
    }

    /**
     * Always returns an array of exactly length bytes. If the stream ends first, the tail stays
     * zero.
     */
    public static byte[] readFully(InputStream in, long length) throws IOException {

        byte[] result = new byte[(int) length];
        int total = 0;
        int len = (int) length;
        while (true) {
            // Each read asks only for the bytes still missing. With length 10 and a first read of
            // 6, total becomes 6 and the next read asks for 4; once total reaches len, the next
            // call asks for 0 bytes and the check below ends the loop.
            int count = in.read(result, total, len - total);
            if (count == -1)
                break;
            if (len - total == 0)
                break;
            total += count;
        }
        return result;
    }

    public static byte[] readFile(String path) throws IOException {
        File f = new File(path);

        InputStream in = new FileInputStream(f);
        byte[] result = new byte[(int) f.length()];
        int total = 0;
        int len = (int) f.length();
        while (true) {
            int count = in.read(result, total, len - total);
            if (count == -1)
                break;
            if (len - total == 0)
                break;
            total += count;
        }
        in.close();

        return result;
    }

    public static byte[] readRange(String path, int start, int end) throws IOException {
        File f = new File(path);

        RandomAccessFile rf = new RandomAccessFile(f,"r");

        // The array is sized from the caller's range before clamping, so clamped bytes stay zero.
        // For a 100-byte file with start 90 and end 120, it returns 30 bytes, of which the last 20
        // are zero.
        byte[] data = new byte[end - start];

        if (start < 0)
            start = 0;
        if (end > f.length())
            end = (int) f.length();

        rf.seek(start);

        int remain = end - start;

        int cur = 0;
        while (cur != remain) {
            int size = rf.read(data, cur, remain - cur);
            if (size == -1)
                break;
            cur += size;
        }
        rf.close();
        return data;
    }

    /**
     * Returns null when the folder is missing and mkdirs fails.
     */
    private static String getTempDirectory() {
        String tempPath = Environment.getExternalStorageDirectory()
                .getPath() + File.separator + "lohedana" + File.separator
                + "temp";

        File dir = new File(tempPath);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                return dir.getPath();
            }
        } else
            return dir.getPath();
        return null;
    }

}
