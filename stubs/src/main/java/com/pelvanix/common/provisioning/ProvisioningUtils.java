// Stand-in for the maker's provisioning library (not available): the proxy registration payload is the
// ProxyRegisterPayload proto bytes, AES-256-GCM encrypted with SHA-256 of the ProxyKey's shared secret (CommonCrypt).
package com.pelvanix.common.provisioning;

import com.pelvanix.common.ProxyRegisterPayload;
import com.pelvanix.crypto.CommonCrypt;
import java.nio.charset.StandardCharsets;

public final class ProvisioningUtils {
    private ProvisioningUtils() {
    }

    public static ProxyRegisterPayload decodeProxyRegisterPayload(byte[] payload, String sharedSecret) throws Exception {
        byte[] plain = CommonCrypt.aesDecrypt(secretBytes(sharedSecret), payload);
        return ProxyRegisterPayload.parseFrom(plain);
    }

    public static byte[] encodeProxyRegisterPayload(ProxyRegisterPayload payload, String sharedSecret) throws Exception {
        return CommonCrypt.aesEncrypt(secretBytes(sharedSecret), payload.toByteArray());
    }

    private static byte[] secretBytes(String sharedSecret) {
        if (sharedSecret == null || sharedSecret.isEmpty()) {
            throw new IllegalArgumentException("Shared secret is missing");
        }
        return sharedSecret.getBytes(StandardCharsets.UTF_8);
    }
}
