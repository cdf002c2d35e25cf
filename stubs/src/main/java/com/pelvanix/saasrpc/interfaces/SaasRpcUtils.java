// Stand-in for the maker's RPC helper (not generated from the IDL): HMAC-SHA256 signing of RPC payloads.
// Format: Base64(HMAC-SHA256(key = UTF-8 secret, data = customerId as 4-byte big-endian int || message)).
package com.pelvanix.saasrpc.interfaces;

import com.pelvanix.crypto.CommonCrypt;
import java.nio.ByteBuffer;
import java.util.Base64;

public final class SaasRpcUtils {
    private SaasRpcUtils() {
    }

    public static String generateHmac(String secret, int customerId, byte[] message) {
        return Base64.getEncoder().encodeToString(computeHmac(secret, customerId, message));
    }

    public static boolean validateHmac(String hmac, String secret, int customerId, byte[] message) {
        if (hmac == null || secret == null || secret.isEmpty()) {
            return false;
        }
        byte[] presented;
        try {
            presented = Base64.getDecoder().decode(hmac.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        return CommonCrypt.hmacMatches(computeHmac(secret, customerId, message), presented);
    }

    private static byte[] computeHmac(String secret, int customerId, byte[] message) {
        byte[] cid = ByteBuffer.allocate(Integer.BYTES).putInt(customerId).array();
        return CommonCrypt.hmacSha256(secret, cid, message == null ? new byte[0] : message);
    }
}
