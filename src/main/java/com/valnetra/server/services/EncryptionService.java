/*
 * Static entry points that encrypt and decrypt stored secret values, handing the work to Cipher
 * unchanged. The private constructor leaves the class with its static methods only.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.functions.Cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encryption of stored secret values; also the H2 functions ENCRYPTC and DECRYPTC. Values stored
 * before encryption (without the cipher's marker) are read back unchanged. null stays null.
 */
public final class EncryptionService {

    private EncryptionService() {
    }

    public static String encryptDbValueWithBackwardCompatibility(String value) {
        return Cipher.encrypt(value);
    }

    public static String decryptDbValueWithBackwardCompatibility(String value)
            throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        // The checked JCE exceptions are declared here. MaskingService wraps any of them in its
        // own AccServerException.
        return Cipher.decrypt(value);
    }
}
