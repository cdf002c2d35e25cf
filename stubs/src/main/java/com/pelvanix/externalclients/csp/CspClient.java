// Stand-in for the sign-in (CSP) token service client (no such service here): the access token is an opaque
// string derived from the refresh token's SHA-256 and the time; no real sign-in happens.
package com.pelvanix.externalclients.csp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CspClient {
    private final String baseUrl;

    public static class TokenResponse {
        public String access_token;
    }

    public CspClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public TokenResponse loginWithRefreshToken(String refreshToken) {
        if (refreshToken == null || refreshToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Refresh token is missing");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((baseUrl + "|" + refreshToken).getBytes(StandardCharsets.UTF_8));
            TokenResponse response = new TokenResponse();
            response.access_token = "standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "."
                    + System.currentTimeMillis();
            return response;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
