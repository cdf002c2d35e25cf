/*
 * Trades a CSP refresh token for an access token through the CspClient for a base URL. It can
 * decrypt the refresh token first with a given key.
 */
package com.pelvanix.SaasListener.commands;

import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.externalclients.csp.CspClient;
import com.pelvanix.externalclients.csp.CspClientFactory;

public class PlatformRequestCommandUtils {

    public static String loginWithRefreshToken(String cspBaseUrl, String refreshToken) {
        CspClient cspClient = CspClientFactory.getInstance(cspBaseUrl);
        return cspClient.loginWithRefreshToken(refreshToken).access_token;
    }

    /**
     * Decrypts first and then follows the same login path; a decryption error propagates to the
     * caller.
     */
    public static String getAuthTokenFromEncryptedCspToken(String cspBaseUrl, String refreshToken, String decryptKey) throws Exception{
        final String decryptedRefToken = DataSourceConfigurationHelper.decrypt(refreshToken, decryptKey);
        return loginWithRefreshToken(cspBaseUrl, decryptedRefToken);
    }
}
