/*
 * Webhook helpers: building the webhook URL with its credentials embedded, and supplying a fixed
 * set of password rules.
 */
package com.pelvanix.SaasListener.config.utils;

import com.google.common.base.Preconditions;
import com.pelvanix.collector.config.protobufs.PasswordRules;
import com.pelvanix.collector.config.protobufs.WebhookConfiguration;

public class WebhookUtils {

    public static String toUrl(WebhookConfiguration.Builder webhookConfiguration) {
        Preconditions.checkNotNull(webhookConfiguration);
        StringBuilder sb = new StringBuilder();
        sb.append(webhookConfiguration.getScheme());
        sb.append("://");
        sb.append(webhookConfiguration.getUsername());
        sb.append(":");
        sb.append(webhookConfiguration.getPassword());
        sb.append("@");
        sb.append(webhookConfiguration.getHost());
        sb.append(webhookConfiguration.getResource());
        return sb.toString();
    }

    /**
     * The generator excludes the maximum, so these rules give 8 or 9 characters, with at least one
     * capital, one digit and one special from !, $, _ and &.
     */
    public static PasswordRules getPasswordRules() {
        return PasswordRules.newBuilder()
                .setMaxLength(10)
                .setMinCaps(1)
                .setMinDigits(1)
                .setMinLength(8)
                .setMinSpecials(1)
                .addSupportedSpecialChars("!")
                .addSupportedSpecialChars("$")
                .addSupportedSpecialChars("_")
                .addSupportedSpecialChars("&")
                .build();
    }
}
