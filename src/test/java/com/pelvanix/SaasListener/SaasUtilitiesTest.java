/*
 * Checks SaasUtilities.chooseCollectorIdIfNotPresent against the shared proxies listed under
 * tenant 0: with i19-shared-a counted at 5 and i19-shared-b missing from the count map, b is
 * picked for a config without a collector and its count becomes 1.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.storage.config.ConfigStore;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The shared-proxy choice that places a data source added without a collector. */
public class SaasUtilitiesTest {

    @Test
    public void sharedProxyWithoutACountIsChosenAndCountedOnce() throws Exception {
        ServiceFixture.start();
        ConfigStore.KeyValueStore kv = ServiceFixture.store().getKeyValStore();
        String sharedProxies = SaasKeyValKeys.getKeyForCollectors(0);
        // The shared proxies key holds a newline-separated list of collector ids.
        kv.set(0, sharedProxies, "i19-shared-a\ni19-shared-b", Long.MAX_VALUE).get();
        try {
            SaasUtilities.setProxyDPCountMap(kv, Collections.singletonMap("i19-shared-a", 5));
            DataSourceConfiguration config = new DataSourceConfiguration().setKeyValueList(new ArrayList<>());
            assertEquals("i19-shared-b", SaasUtilities.chooseCollectorIdIfNotPresent(config, kv));
            assertEquals("1", SaasUtilities.getProxyDPCountMap(kv).get("i19-shared-b").toString());
        } finally {
            // Removes the shared proxies and empties the count map so other test classes in the
            // same JVM see neither.
            kv.delete(0, sharedProxies).get();
            SaasUtilities.setProxyDPCountMap(kv, new HashMap<>());
        }
    }
}
