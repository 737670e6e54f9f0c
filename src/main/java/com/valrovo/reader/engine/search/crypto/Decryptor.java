package com.valrovo.reader.engine.search.crypto;

import com.valrovo.reader.engine.search.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the book's encrypted files. Each is 16 IV bytes, then the plain bytes encrypted with
 * AES/CTR/NoPadding under SHA-256 of the key given here, so plain byte n stands at file offset
 * 16 + n.
 */
public final class Decryptor {

    private static final int IV_SIZE = 16;

    private static final int BLOCK_SIZE = 16;

    private final SecretKeySpec key;

    public Decryptor(byte[] key) throws NoSuchAlgorithmException {
        this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    /**
     * Decrypts the whole file into memory.
     */
    public byte[] decryptFile(String path) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = FileUtils.readFile(path);
        return cipher(Arrays.copyOf(data, IV_SIZE), 0).doFinal(data, IV_SIZE, data.length - IV_SIZE);
    }

    /**
     * Decrypts the whole file at inPath into a plain file at outPath.
     */
    public void decryptFile(String inPath, String outPath) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] plain = decryptFile(inPath);
        FileOutputStream out = new FileOutputStream(outPath);
        try {
            out.write(plain);
        } finally {
            out.close();
        }
    }

    /**
     * Returns the plain bytes [start, end), cut at the end of the plain content. Only the blocks
     * of that range are read and decrypted.
     */
    public byte[] readRange(String path, int start, int end) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = FileUtils.readRange(path, 0, IV_SIZE);
        end = (int) Math.min(end, new File(path).length() - IV_SIZE);
        if (start >= end) {
            return new byte[0];
        }
        int blockStart = start - start % BLOCK_SIZE;
        byte[] data = FileUtils.readRange(path, IV_SIZE + blockStart, IV_SIZE + end);
        byte[] plain = cipher(iv, blockStart / BLOCK_SIZE).doFinal(data);
        return Arrays.copyOfRange(plain, start - blockStart, plain.length);
    }

    /**
     * A cipher whose counter starts at the given block of the plain content.
     */
    private Cipher cipher(byte[] iv, long block) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] counter = new BigInteger(1, iv).add(BigInteger.valueOf(block)).toByteArray();
        byte[] counterBlock = new byte[IV_SIZE];
        // keeps the low 16 bytes: the counter wraps as CTR mode's does
        int n = Math.min(counter.length, IV_SIZE);
        System.arraycopy(counter, counter.length - n, counterBlock, IV_SIZE - n, n);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(counterBlock));
        return cipher;
    }
}
