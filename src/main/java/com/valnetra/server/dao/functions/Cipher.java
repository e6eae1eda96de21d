/*
 * Encrypts secrets before storage and decrypts them after reading. Each call to encrypt draws a
 * fresh random 12-byte IV, so encrypting the same text twice gives different stored strings.
 * decrypt Base64-decodes prefixed text, splits it into IV and sealed bytes, and authenticates it
 * while decrypting; any other text passes through.
 */
package com.valnetra.server.dao.functions;

import com.valnetra.server.exceptions.AccServerException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The storage encryption of secrets: AES-GCM with a key held here, stored as
 * "enc:" + Base64(12-byte IV + ciphertext). Text without that prefix was stored before
 * encryption and is returned as it is. null stays null.
 */
public final class Cipher {

    private static final String PREFIX = "enc:";
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "vN7q2Lr9Xe4Tb8Kw".getBytes(StandardCharsets.US_ASCII), "AES");
    /**
     * One shared generator supplies every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher() {
    }

    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            // doFinal appends the 16-byte GCM tag, so sealed is the plain length plus 16; e.g.
            // "abc" gives 19 bytes, 31 with the IV, and 44 Base64 characters after the prefix.
            byte[] sealed = cipher(javax.crypto.Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new AccServerException(e);
        }
    }

    public static String decrypt(String stored) {
        if (stored == null || !stored.startsWith(PREFIX)) {
            return stored;
        }
        try {
            byte[] all = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            byte[] iv = Arrays.copyOf(all, 12);
            // A wrong key or altered text fails the tag check and is reported as
            // AccServerException, never returned as garbled text.
            return new String(cipher(javax.crypto.Cipher.DECRYPT_MODE, iv).doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new AccServerException(e);
        }
    }

    /**
     * A new instance per call because a GCM cipher must be initialised with a new IV for each
     * encryption.
     */
    private static javax.crypto.Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
