// Stand-in for the maker's components library (not available): lease manager on the key-value store (customer 0), leases expire by TTL.
package com.pelvanix.components.locks;

import com.pelvanix.common.Lease;
import com.pelvanix.storage.config.ConfigStore;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LeaseManagerFactory {

    private static final Logger logger = LoggerFactory.getLogger(LeaseManagerFactory.class);

    private static final long LEASE_DURATION_MILLIS = 5 * 60 * 1000L;
    private static final String LEASE_KEY_PREFIX = "Lease:";

    private LeaseManagerFactory() {
    }

    public static IInterProcessLeaseManager newInstance(ConfigStore.KeyValueStore keyValueStore) {
        return new KeyValueLeaseManager(keyValueStore);
    }

    private static final class KeyValueLeaseManager implements IInterProcessLeaseManager {

        private final ConfigStore.KeyValueStore keyValueStore;

        KeyValueLeaseManager(ConfigStore.KeyValueStore keyValueStore) {
            this.keyValueStore = keyValueStore;
        }

        @Override
        public void init() {
            logger.info("Lease manager ready, leases last {} ms", LEASE_DURATION_MILLIS);
        }

        // The entry "<owner>|<expiry>" lives until released or its TTL ends; the version check makes taking it atomic.
        @Override
        public Lease acquire(String ownerId, String leaseKey) throws Exception {
            String key = LEASE_KEY_PREFIX + leaseKey;
            Pair<String, Long> holder = keyValueStore.getWithVersion(0, key).get();
            if (holder != null) {
                throw new IllegalStateException("Lease " + leaseKey + " is held: " + holder.getLeft());
            }
            Lease lease = new Lease(ownerId, leaseKey, System.currentTimeMillis() + LEASE_DURATION_MILLIS);
            keyValueStore.setWithVersionCheck(0, 0L, key, value(lease), LEASE_DURATION_MILLIS);
            return lease;
        }

        // Releases only the holder's own, unexpired lease.
        @Override
        public void release(Lease lease) throws Exception {
            String key = LEASE_KEY_PREFIX + lease.getLeaseKey();
            Pair<String, Long> holder = keyValueStore.getWithVersion(0, key).get();
            if (holder != null && holder.getLeft().equals(value(lease))) {
                keyValueStore.delete(0, key).get();
            }
        }

        private static String value(Lease lease) {
            return lease.getOwnerId() + "|" + lease.getExpiryTimeMillis();
        }
    }
}
