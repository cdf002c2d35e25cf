// Stand-in for the maker's service-management library (not available): the error types (i18n description and
// resolution keys) of one service.
package com.pelvanix.servicemgmt.servicehealth;

import java.util.EnumMap;
import java.util.Map;

public class ServiceErrorTypes {
    private final Map<ServiceErrorCode, ErrorType> types = new EnumMap<>(ServiceErrorCode.class);

    ServiceErrorTypes add(ServiceErrorCode code, String description, String resolution) {
        types.put(code, new ErrorType(description, resolution));
        return this;
    }

    ErrorType get(ServiceErrorCode code) {
        return types.get(code);
    }

    public static class ErrorType {
        private final String description;
        private final String resolution;

        ErrorType(String description, String resolution) {
            this.description = description;
            this.resolution = resolution;
        }

        public String getDescription() {
            return description;
        }

        public String getResolution() {
            return resolution;
        }
    }
}
