// Stand-in for the maker's data-provider library (not available): vSphere helpers (JSON building).
package com.pelvanix.dataproviders.core.impl.vmware.vcenter.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

public class VSphereUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** {"<rootName>": {map}} */
    public static String getJsonFromMap(String rootName, Map<String, String> map) throws JsonProcessingException {
        return MAPPER.writeValueAsString(Collections.singletonMap(rootName, map));
    }
}
