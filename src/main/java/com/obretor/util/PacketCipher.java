/*
 * Encrypts and decrypts byte arrays with AES/ECB/PKCS5Padding, using the built-in default key or a
 * caller's key. Each call builds a fresh Cipher, so an instance holds only its key.
 */
package com.obretor.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for packet bodies and stored records. The push server shares the default key.
 */
public final class PacketCipher {
    private static final byte[] DEFAULT_KEY = "obretor.push.sdk".getBytes();

    private final SecretKeySpec key;

    public PacketCipher() {
        this(DEFAULT_KEY);
    }

    /**
     * key: 16 bytes.
     */
    public PacketCipher(byte[] key) {
        // SecretKeySpec does not check the length here, so a key that AES refuses fails only at
        // first use, when init throws.
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Throws IllegalStateException for data that this key did not encrypt.
     */
    public byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            // Padding rounds output up to the next multiple of 16: 23 bytes encrypt to 32 bytes,
            // and a full 16 bytes also encrypt to 32.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
