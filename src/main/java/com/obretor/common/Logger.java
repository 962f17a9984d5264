/*
 * Logs for the packet code, zlib-compresses and inflates byte arrays, and encrypts text such as
 * the device id. The key text is hashed with MD5 into a 16-byte PacketCipher key, and the result
 * is Base64 on one line; getKey takes that key text from the client id.
 */
package com.obretor.common;

import android.util.Base64;
import android.util.Log;

import com.obretor.push.PushHelper;
import com.obretor.util.PacketCipher;
import com.obretor.util.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The log of the packet code, and its zlib compression and device id cipher.
 */
public final class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logException(Throwable e) {
        Log.e("PushSdk", String.valueOf(e), e);
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the deflater writes its last block and
        // checksum; reading the bytes inside the block would give cut-off data.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Throws IllegalStateException for data that compress did not make.
     */
    public static byte[] decompress(byte[] data) {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            // Reads the whole inflated result into one array; a damaged or truncated stream
            // surfaces as IOException, which is rethrown unchecked.
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key of the device id: the client id, which the server has from the same login.
     */
    public static String getKey() {
        return SdkUtils.getClientId(PushHelper.getContext());
    }

    /**
     * text encrypted under the md5 of key, as Base64 on one line.
     */
    public static String encrypt(String key, String text) {
        try {
            // MD5 always gives 16 bytes, whatever the length of the key.
            byte[] keyBytes = MessageDigest.getInstance("MD5")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] data = new PacketCipher(keyBytes).encrypt(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP leaves out line breaks, so the text fits in a single field.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
