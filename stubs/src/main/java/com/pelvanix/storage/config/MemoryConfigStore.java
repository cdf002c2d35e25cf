// Stand-in for the maker's storage library (not available): the in-memory config store (StoreType.MEMORY).
package com.pelvanix.storage.config;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.audit.AuditEventDTO;
import com.pelvanix.model.core.system.ModelKey;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import net.arkin.licensing.data.CustomerState;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MemoryConfigStore implements ConfigStore {

    private static final Logger logger = LoggerFactory.getLogger(MemoryConfigStore.class);

    private final MemoryKeyValueStore keyValueStore = new MemoryKeyValueStore();
    private final MemoryCustomerStore customerStore = new MemoryCustomerStore();
    private final MemoryAuditStore auditStore = new MemoryAuditStore();

    // "<cid>:<guid>" -> object id, "<cid>:<object id>" -> guid
    private final Map<String, Long> idsByGuid = new HashMap<>();
    private final Map<String, String> guidsById = new HashMap<>();
    private long lastObjectId;

    private final Map<ModelKey, Map<String, StoredEntity>> entities = new HashMap<>();

    private record StoredEntity(byte[] data, long time) {
    }

    MemoryConfigStore(String seedFile) {
        if (seedFile != null) {
            seed(seedFile);
        }
    }

    // Seed file lines: "customer <cid> <STATE>" and "kv <cid> <key> <value...>" (value = rest of the line); '#' comments.
    private void seed(String seedFile) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(seedFile));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read store seed file " + seedFile, e);
        }
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 4);
            if ("customer".equals(f[0]) && f.length == 3) {
                customerStore.states.put(Integer.parseInt(f[1]), CustomerState.valueOf(f[2]));
            } else if ("kv".equals(f[0]) && f.length == 4) {
                keyValueStore.set(Integer.parseInt(f[1]), f[2], f[3], Long.MAX_VALUE);
            } else {
                throw new IllegalArgumentException("Bad line in store seed file " + seedFile + ": " + raw);
            }
        }
        logger.info("Seeded the memory store from {}: customers {}", seedFile, customerStore.states);
    }

    @Override
    public KeyValueStore getKeyValStore() {
        return keyValueStore;
    }

    @Override
    public CustomerStore getCustomerStore() {
        return customerStore;
    }

    @Override
    public AuditStore getAuditStore() {
        return auditStore;
    }

    @Override
    public synchronized ListenableFuture<Long> getObjectId(int customerId, String objectGuid) {
        return Futures.immediateFuture(idsByGuid.get(customerId + ":" + objectGuid));
    }

    @Override
    public synchronized long getOrCreateObjectId(int customerId, String objectGuid) {
        if (objectGuid == null) {
            throw new IllegalArgumentException("No guid to allocate an object id for");
        }
        Long id = idsByGuid.get(customerId + ":" + objectGuid);
        if (id == null) {
            id = ++lastObjectId;
            idsByGuid.put(customerId + ":" + objectGuid, id);
            guidsById.put(customerId + ":" + id, objectGuid);
        }
        return id;
    }

    @Override
    public synchronized Optional<SortedSet<String>> getObjectGUIDForId(int customerId, long objectId) {
        String guid = guidsById.get(customerId + ":" + objectId);
        return guid == null ? Optional.absent() : Optional.of(new TreeSet<>(List.of(guid)));
    }

    @Override
    public ListenableFuture<List<String>> getObjectGUIDForId(int customerId, long objectId, boolean includeAll) {
        Optional<SortedSet<String>> guids = getObjectGUIDForId(customerId, objectId);
        return Futures.immediateFuture(guids.isPresent() ? new ArrayList<>(guids.get()) : new ArrayList<>());
    }

    @Override
    public synchronized void putEntity(ModelKey modelKey, String property, Serializable entity, long time) {
        entities.computeIfAbsent(modelKey, k -> new HashMap<>())
                .put(property, new StoredEntity(SerializationUtils.serialize(entity), time));
    }

    @Override
    public synchronized Object getEntity(ModelKey modelKey, String property) {
        StoredEntity stored = entities.getOrDefault(modelKey, Map.of()).get(property);
        return stored == null ? null : SerializationUtils.deserialize(stored.data());
    }

    @Override
    public synchronized boolean deleteEntity(ModelKey modelKey, String property) {
        Map<String, StoredEntity> properties = entities.get(modelKey);
        boolean deleted = properties != null && properties.remove(property) != null;
        if (properties != null && properties.isEmpty()) {
            entities.remove(modelKey);
        }
        return deleted;
    }

    @Override
    public synchronized List<ModelKey.WithTime> listEntities(int customerId, int objectType, String property) {
        List<ModelKey.WithTime> keys = new ArrayList<>();
        entities.forEach((mk, properties) -> {
            StoredEntity stored = properties.get(property);
            if (stored != null && mk.getCustomerId() == customerId && mk.getObjectType() == objectType) {
                keys.add(new ModelKey.WithTime(mk, stored.time()));
            }
        });
        keys.sort((a, b) -> Long.compare(a.getModelKey().getObjectId(), b.getModelKey().getObjectId()));
        return keys;
    }

    private static final class MemoryKeyValueStore implements KeyValueStore {

        private record Entry(String value, long version, long expiresAt) {
        }

        private final Map<String, Entry> entries = new HashMap<>();

        // Live entry or null (an expired entry is dropped).
        private Entry entry(int customerId, String key) {
            String k = customerId + ":" + key;
            Entry e = entries.get(k);
            if (e != null && e.expiresAt() <= System.currentTimeMillis()) {
                entries.remove(k);
                return null;
            }
            return e;
        }

        private void put(int customerId, String key, String value, long version, long ttlMillis) {
            long now = System.currentTimeMillis();
            long expiresAt = ttlMillis <= 0 || ttlMillis >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ttlMillis;
            entries.put(customerId + ":" + key, new Entry(value, version, expiresAt));
        }

        @Override
        public synchronized ListenableFuture<String> get(int customerId, String key) {
            Entry e = entry(customerId, key);
            return Futures.immediateFuture(e == null ? null : e.value());
        }

        @Override
        public synchronized ListenableFuture<Void> set(int customerId, String key, String value, long ttlMillis) {
            if (value == null) {
                return Futures.immediateFailedFuture(new IllegalArgumentException("null value for key " + key));
            }
            Entry e = entry(customerId, key);
            put(customerId, key, value, e == null ? 1 : e.version() + 1, ttlMillis);
            return Futures.immediateFuture(null);
        }

        @Override
        public synchronized ListenableFuture<Void> delete(int customerId, String key) {
            entries.remove(customerId + ":" + key);
            return Futures.immediateFuture(null);
        }

        @Override
        public synchronized ListenableFuture<Pair<String, Long>> getWithVersion(int customerId, String key) {
            Entry e = entry(customerId, key);
            return Futures.immediateFuture(e == null ? null : Pair.of(e.value(), e.version()));
        }

        @Override
        public synchronized void setWithVersionCheck(int customerId, long version, String key, String value,
                                                     long ttlMillis) throws Exception {
            Entry e = entry(customerId, key);
            long current = e == null ? 0 : e.version();
            if (current != version) {
                throw new ExecutionException(new ConcurrentModificationException(
                        "Key " + key + " of customer " + customerId + " is at version " + current + ", not " + version));
            }
            put(customerId, key, value, current + 1, ttlMillis);
        }
    }

    private static final class MemoryCustomerStore implements CustomerStore {

        private final Map<Integer, CustomerState> states = new TreeMap<>();

        @Override
        public synchronized ListenableFuture<Iterable<Integer>> listCustomers() {
            return Futures.immediateFuture(new ArrayList<>(states.keySet()));
        }

        @Override
        public synchronized ListenableFuture<Iterable<Integer>> listAllCustomers(CustomerState state) {
            List<Integer> ids = new ArrayList<>();
            states.forEach((cid, s) -> {
                if (state == null || state == s) {
                    ids.add(cid);
                }
            });
            return Futures.immediateFuture(ids);
        }

        @Override
        public synchronized ListenableFuture<CustomerStateFacade> getCustomerState(int customerId) {
            CustomerState state = states.get(customerId);
            return Futures.immediateFuture(state == null ? null : new CustomerStateFacade(customerId, state));
        }
    }

    private static final class MemoryAuditStore implements AuditStore {

        private final Map<Integer, List<AuditEventDTO>> events = new HashMap<>();

        @Override
        public synchronized ListenableFuture<Void> add(int customerId, AuditEventDTO event) {
            events.computeIfAbsent(customerId, k -> new ArrayList<>()).add(event);
            return Futures.immediateFuture(null);
        }

        @Override
        public synchronized List<AuditEventDTO> list(int customerId) {
            return new ArrayList<>(events.getOrDefault(customerId, List.of()));
        }
    }
}
