// Stand-in for the maker's common library (not available): helpers over the Thrift DataSourceConfiguration.
// Encryption is AES-256-GCM with key = SHA-256 of the given key string/bytes (CommonCrypt), output Base64 of
// IV || ciphertext || tag. The shared key comes from the system property "sharedPrivateKey", else one is
// generated and kept for the process.
package com.pelvanix.common.utils;

import com.pelvanix.common.KeyValueDO;
import com.pelvanix.crypto.CommonCrypt;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DataSourceConfigurationHelper {
    private static final String MASK = "********";
    private static final String COLLECTOR_ID_KEY = "_collectorId";
    private static final String ENCRYPTED_CONFIG_KEY = "ENCRYPTED_CONFIG";
    private static final String WEBHOOK_URL_KEY = "WEBHOOK_ENDPOINT";
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");
    private static String processSharedKey;

    private DataSourceConfigurationHelper() {
    }

    public static boolean isPassword(String key) {
        if (key == null) {
            return false;
        }
        String k = key.toUpperCase(Locale.ROOT);
        return k.equals("PWD") || k.endsWith("_PWD") || k.contains("PASSWORD") || k.equals("SECRETKEY");
    }

    public static boolean isUser(String key) {
        if (key == null) {
            return false;
        }
        String k = key.toUpperCase(Locale.ROOT);
        return k.equals("USER") || k.endsWith("_USER") || k.equals("ACCESSKEY");
    }

    public static boolean isVDSIpfixConfigKey(String key) {
        return "ENABLE_IPFIX".equals(key);
    }

    public static boolean isNSXIpfixConfigKey(String key) {
        return "ENABLE_NSX_IPFIX".equals(key);
    }

    public static boolean isNSXTIpfixConfigKey(String key) {
        return "ENABLE_NSXT_DFW_IPFIX".equals(key);
    }

    public static boolean isPolicyIpfixConfigKey(String key) {
        return "ENABLE_POLICY_DFW_IPFIX".equals(key);
    }

    public static boolean isNSXLatencyConfigKey(String key) {
        return "ENABLE_LATENCY".equals(key);
    }

    public static void clearPasswords(DataSourceConfiguration dsConfig) {
        if (dsConfig != null && dsConfig.getKeyValueList() != null) {
            dsConfig.getKeyValueList().removeIf(kv -> isPassword(kv.getKey()));
        }
    }

    public static void clearWebhookUrl(DataSourceConfiguration dsConfig) {
        if (dsConfig != null && dsConfig.getKeyValueList() != null) {
            dsConfig.getKeyValueList().removeIf(kv -> WEBHOOK_URL_KEY.equals(kv.getKey()));
        }
    }

    /** The collector id of the configuration, or "" when it has none. */
    public static String getCollectorId(DataSourceConfiguration dsConfig) {
        String collectorId = getDPValue(dsConfig, COLLECTOR_ID_KEY);
        return collectorId == null ? "" : collectorId;
    }

    public static String getDPValue(DataSourceConfiguration dsConfig, String key) {
        if (dsConfig == null || dsConfig.getKeyValueList() == null) {
            return null;
        }
        for (KeyValue kv : dsConfig.getKeyValueList()) {
            if (key.equals(kv.getKey())) {
                return kv.getValue();
            }
        }
        return null;
    }

    /** Adds the key, or replaces its value when present and overwrite is set. */
    public static void setDPValue(DataSourceConfiguration dsConfig, String key, String value, boolean overwrite) {
        if (dsConfig.getKeyValueList() == null) {
            dsConfig.setKeyValueList(new ArrayList<>());
        }
        for (KeyValue kv : dsConfig.getKeyValueList()) {
            if (key.equals(kv.getKey())) {
                if (overwrite) {
                    kv.setValue(value);
                }
                return;
            }
        }
        dsConfig.addToKeyValueList(new KeyValue(key, value));
    }

    public static String createDPId(SupportedDataSourceEnum type, String host) {
        return type.name() + "_" + host;
    }

    /** Encrypts every password value with the collector's key and marks the configuration as encrypted. */
    public static void encryptPasswords(String certificatePem, DataSourceConfiguration dsConfig) throws Exception {
        if (dsConfig.getKeyValueList() != null) {
            for (KeyValue kv : dsConfig.getKeyValueList()) {
                if (isPassword(kv.getKey()) && NullOrEmpty.isFalse(kv.getValue())) {
                    kv.setValue(encrypt(kv.getValue(), certificatePem));
                }
            }
        }
        setDPValue(dsConfig, ENCRYPTED_CONFIG_KEY, Boolean.TRUE.toString(), true);
    }

    public static String encrypt(String plain, String key) throws Exception {
        return encryptWithAes(plain, key.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] plain = CommonCrypt.aesDecrypt(key.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(cipherText.trim()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static String encryptWithAes(String plain, byte[] key) throws Exception {
        return Base64.getEncoder().encodeToString(CommonCrypt.aesEncrypt(key, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static boolean isBase64(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        if (v.isEmpty() || v.length() % 4 != 0 || !BASE64.matcher(v).matches()) {
            return false;
        }
        try {
            Base64.getDecoder().decode(v);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static synchronized String getSharedPrivateKey() throws Exception {
        String configured = System.getProperty("sharedPrivateKey");
        if (NullOrEmpty.isFalse(configured, true)) {
            return configured;
        }
        if (processSharedKey == null) {
            processSharedKey = CommonCrypt.generateSharedSecret();
        }
        return processSharedKey;
    }

    /** The configuration as text with passwords, secrets and tokens masked. */
    public static String sanitizeForLog(DataSourceConfiguration dsConfig) {
        if (dsConfig == null) {
            return "null";
        }
        DataSourceConfiguration copy = dsConfig.deepCopy();
        if (copy.getKeyValueList() != null) {
            for (KeyValue kv : copy.getKeyValueList()) {
                if (isSensitive(kv.getKey())) {
                    kv.setValue(MASK);
                }
            }
        }
        return copy.toString();
    }

    public static KeyValueDO getSanitizedKeyValDO(KeyValueDO keyValue) {
        return isSensitive(keyValue.getKey()) ? keyValue.toBuilder().setValue(MASK).build() : keyValue;
    }

    private static boolean isSensitive(String key) {
        if (key == null) {
            return false;
        }
        String k = key.toLowerCase(Locale.ROOT);
        return isPassword(key) || k.contains("secret") || k.contains("token") || k.contains("pass")
                || k.contains("kubeconfig");
    }
}
