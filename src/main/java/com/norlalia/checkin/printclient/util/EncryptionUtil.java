/*
 * Turns settings values into Base64 text and back with AES in GCM mode. encrypt draws a fresh
 * 12-byte IV for each call and puts it in front of the ciphertext and its 128-bit tag, and decrypt
 * splits that IV off the front again. Both methods share the fixed key and parameters, so only
 * text made by encrypt with this same key can be read back. A changed or corrupt value fails GCM's
 * tag check and comes out as IllegalStateException.
 */
package com.norlalia.checkin.printclient.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values stored in config.properties with AES, as Base64 text with its random IV in
 * front.
 */
public final class EncryptionUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * The string's UTF-8 bytes are the key as they stand, and their length picks the AES key size.
     * Changing the string makes every value already stored fail to decrypt.
     */
    private static final SecretKeySpec KEY =
            new SecretKeySpec("c0nf1g-pr1nt-cl1".getBytes(StandardCharsets.UTF_8), "AES");

    private EncryptionUtil() {
    }

    public static String encrypt(final String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call makes the same value encrypt to different text each time. GCM
            // must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    /**
     * Gives null for null, so a missing key reads as missing.
     */
    public static String decrypt(final String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // The bytes after the IV are ciphertext plus tag. doFinal checks the tag before it
            // returns anything.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt value", e);
        }
    }
}
