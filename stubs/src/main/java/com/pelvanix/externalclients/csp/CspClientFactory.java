// Stand-in for the sign-in (CSP) token service client factory: one stand-in client per base URL.
package com.pelvanix.externalclients.csp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CspClientFactory {
    private static final Map<String, CspClient> CLIENTS = new ConcurrentHashMap<>();

    private CspClientFactory() {
    }

    public static CspClient getInstance(String cspBaseUrl) {
        return CLIENTS.computeIfAbsent(String.valueOf(cspBaseUrl), CspClient::new);
    }
}
