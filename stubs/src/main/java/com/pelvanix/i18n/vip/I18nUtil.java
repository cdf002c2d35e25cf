// Stand-in for the maker's i18n library (not available): message keys with arguments as JSON {"key":..., "args":[...]}.
package com.pelvanix.i18n.vip;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

public final class I18nUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private I18nUtil() {
    }

    public static String getJsonKey(String key, Object... args) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("key", key);
        ArrayNode array = node.putArray("args");
        if (args != null) {
            for (Object arg : args) {
                addArg(array, arg);
            }
        }
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot build message key " + key, e);
        }
    }

    private static void addArg(ArrayNode array, Object arg) {
        if (arg == null) {
            array.addNull();
        } else if (arg instanceof Integer || arg instanceof Long || arg instanceof Short || arg instanceof Byte) {
            array.add(((Number) arg).longValue());
        } else if (arg instanceof Double || arg instanceof Float) {
            array.add(((Number) arg).doubleValue());
        } else if (arg instanceof BigInteger) {
            array.add((BigInteger) arg);
        } else if (arg instanceof BigDecimal) {
            array.add((BigDecimal) arg);
        } else if (arg instanceof Boolean) {
            array.add((Boolean) arg);
        } else if (arg instanceof Object[]) {
            array.add(Arrays.deepToString((Object[]) arg));
        } else {
            array.add(String.valueOf(arg));
        }
    }
}
