// Stand-in for the maker's data-provider library (not available): common part of the UANI CSV validators. Row 1 is
// the header (exact column names, required ones present); each later row must have as many values and valid ones.
package com.pelvanix.dataproviders.uani.validators;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import org.apache.commons.lang3.tuple.Pair;

abstract class CsvFileValidator implements IValidator {
    private static final Pattern MAC = Pattern.compile(
            "([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}|([0-9A-Fa-f]{4}\\.){2}[0-9A-Fa-f]{4}");

    private final String[] requiredColumns;
    private final Set<String> seen = new HashSet<>();
    private Map<String, Integer> columns;
    private int width;

    CsvFileValidator(String... requiredColumns) {
        this.requiredColumns = requiredColumns;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> void validate(E element) throws ValidationException {
        Pair<String[], Integer> row = (Pair<String[], Integer>) element;
        String[] values = row.getLeft();
        if (row.getRight() == 1) {
            readHeader(values);
            return;
        }
        if (columns == null) {
            throw new ValidationException("Header row missing");
        }
        if (values.length != width) {
            throw new ValidationException(String.format("Expected %d values but found %d", width, values.length));
        }
        validateRow(values);
    }

    abstract void validateRow(String[] values) throws ValidationException;

    String value(String[] values, String column) {
        Integer index = columns.get(column);
        return index == null ? "" : values[index].trim();
    }

    String required(String[] values, String column) {
        String value = value(values, column);
        if (value.isEmpty()) {
            throw new ValidationException(String.format("Missing value for column %s", column));
        }
        return value;
    }

    void checkUnique(String column, String value) {
        if (!seen.add(value)) {
            throw new ValidationException(String.format("Duplicate %s %s", column, value));
        }
    }

    static void checkKnown(String column, String value, Set<String> known) {
        if (known == null || !known.contains(value)) {
            throw new ValidationException(String.format("Unknown %s %s", column, value));
        }
    }

    static void checkHost(String column, String value) {
        if (!InetAddresses.isInetAddress(value) && !InternetDomainName.isValid(value)) {
            throw new ValidationException(String.format("Invalid IP/FQDN %s in column %s", value, column));
        }
    }

    static void checkIp(String column, String value) {
        if (!value.isEmpty() && !InetAddresses.isInetAddress(value)) {
            throw new ValidationException(String.format("Invalid IP address %s in column %s", value, column));
        }
    }

    static void checkCidr(String column, String value) {
        String[] parts = value.split("/", -1);
        boolean valid = parts.length == 2 && InetAddresses.isInetAddress(parts[0]) && parts[1].matches("\\d{1,3}");
        if (valid) {
            InetAddress address = InetAddresses.forString(parts[0]);
            valid = Integer.parseInt(parts[1]) <= address.getAddress().length * 8;
        }
        if (!valid) {
            throw new ValidationException(String.format("Invalid address/prefix %s in column %s", value, column));
        }
    }

    static void checkMac(String column, String value) {
        if (!value.isEmpty() && !MAC.matcher(value).matches()) {
            throw new ValidationException(String.format("Invalid MAC address %s in column %s", value, column));
        }
    }

    static void checkInt(String column, String value, int min, int max) {
        if (value.isEmpty()) {
            return;
        }
        try {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max) {
                return;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ValidationException(String.format("Value %s in column %s must be a number from %d to %d", value,
                column, min, max));
    }

    private void readHeader(String[] values) {
        columns = new HashMap<>();
        width = values.length;
        for (int i = 0; i < values.length; i++) {
            if (columns.put(values[i], i) != null) {
                throw new ValidationException(String.format("Duplicate column %s", values[i]));
            }
        }
        for (String column : requiredColumns) {
            if (!columns.containsKey(column)) {
                throw new ValidationException(String.format("Missing column %s", column));
            }
        }
    }
}
