/*
 * Immutable trio of key names under which a data source's URL, user and secret are stored in a
 * key/value configuration.
 */
package com.pelvanix.SaasListener.config.datasource.common;

public final class ConnectionKeys {
    public final String hostKey;
    public final String userKey;
    public final String pwdKey;

    public ConnectionKeys(String hostKey, String userKey, String pwdKey) {
        this.hostKey = hostKey;
        this.userKey = userKey;
        this.pwdKey = pwdKey;
    }
}
