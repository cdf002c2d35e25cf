// Stand-in for the maker's storage library (not available): the platform config store (object ids, entities, key-value, customers, audit).
package com.pelvanix.storage.config;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.audit.AuditEventDTO;
import com.pelvanix.model.core.system.ModelKey;
import java.io.Serializable;
import java.util.List;
import java.util.SortedSet;
import net.arkin.licensing.data.CustomerState;
import org.apache.commons.lang3.tuple.Pair;

public interface ConfigStore {

    KeyValueStore getKeyValStore();

    CustomerStore getCustomerStore();

    AuditStore getAuditStore();

    // Object id registered for (customerId, objectGuid); null when none.
    ListenableFuture<Long> getObjectId(int customerId, String objectGuid);

    // Object id for (customerId, objectGuid), allocated on first use.
    long getOrCreateObjectId(int customerId, String objectGuid);

    Optional<SortedSet<String>> getObjectGUIDForId(int customerId, long objectId);

    ListenableFuture<List<String>> getObjectGUIDForId(int customerId, long objectId, boolean includeAll);

    // Entities, stored as deep copies per model key and property name.
    void putEntity(ModelKey modelKey, String property, Serializable entity, long time);

    Object getEntity(ModelKey modelKey, String property);

    boolean deleteEntity(ModelKey modelKey, String property);

    List<ModelKey.WithTime> listEntities(int customerId, int objectType, String property);

    interface KeyValueStore {

        ListenableFuture<String> get(int customerId, String key);

        // ttlMillis: time to live; Long.MAX_VALUE (or <= 0) keeps the entry for ever.
        ListenableFuture<Void> set(int customerId, String key, String value, long ttlMillis);

        ListenableFuture<Void> delete(int customerId, String key);

        // (value, version); null when absent. An absent entry has version 0.
        ListenableFuture<Pair<String, Long>> getWithVersion(int customerId, String key);

        // Fails (ExecutionException caused by ConcurrentModificationException) when the version changed.
        void setWithVersionCheck(int customerId, long version, String key, String value, long ttlMillis) throws Exception;
    }

    interface CustomerStore {

        ListenableFuture<Iterable<Integer>> listCustomers();

        // state null: every customer.
        ListenableFuture<Iterable<Integer>> listAllCustomers(CustomerState state);

        // null when the customer is unknown.
        ListenableFuture<CustomerStateFacade> getCustomerState(int customerId);
    }

    interface AuditStore {

        ListenableFuture<Void> add(int customerId, AuditEventDTO event);

        List<AuditEventDTO> list(int customerId);
    }
}
