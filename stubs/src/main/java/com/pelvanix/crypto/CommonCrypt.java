// Stand-in for the maker's crypto library (not available): random secrets, HMAC-SHA256 and AES-GCM helpers with the JDK.
package com.pelvanix.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CommonCrypt {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;

    private CommonCrypt() {
    }

    /** 32 random bytes as 64 hex characters. */
    public static String generateSharedSecret() throws Exception {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return HexFormat.of().formatHex(secret);
    }

    public static String randomAscii(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /** HMAC-SHA256 keyed with the UTF-8 bytes of the secret over the concatenated parts. */
    public static byte[] hmacSha256(String secret, byte[]... parts) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("HMAC secret is missing");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (byte[] part : parts) {
                if (part != null) {
                    mac.update(part);
                }
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 not available", e);
        }
    }

    /** Constant-time comparison of an expected and a presented MAC. */
    public static boolean hmacMatches(byte[] expected, byte[] presented) {
        return expected != null && presented != null && MessageDigest.isEqual(expected, presented);
    }

    /** AES-256-GCM with key = SHA-256(keyMaterial); output is IV (12 bytes) followed by ciphertext and tag. */
    public static byte[] aesEncrypt(byte[] keyMaterial, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[GCM_IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(keyMaterial), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    /** Reverse of aesEncrypt; a wrong key or altered data fails the tag check and throws. */
    public static byte[] aesDecrypt(byte[] keyMaterial, byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < GCM_IV_BYTES + GCM_TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(keyMaterial), new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_BYTES));
        return cipher.doFinal(data, GCM_IV_BYTES, data.length - GCM_IV_BYTES);
    }

    private static SecretKeySpec aesKey(byte[] keyMaterial) throws GeneralSecurityException {
        if (keyMaterial == null || keyMaterial.length == 0) {
            throw new GeneralSecurityException("AES key material is missing");
        }
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyMaterial), "AES");
    }
}
