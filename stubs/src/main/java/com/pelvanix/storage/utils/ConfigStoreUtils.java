// Stand-in for the maker's storage library (not available): typed entity storage on top of the config store.
package com.pelvanix.storage.utils;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ConfigStoreUtils {

    private ConfigStoreUtils() {
    }

    // Stores the entity under its model key; an entity without one gets it from its guid and type (set on the caller's object).
    public static void store(int customerId, ConfigStore configStore, BaseCoreEntity entity, String property, long time,
                             boolean publishChange) {
        if (entity.getModelKey() == null) {
            ObjectType type = objectTypeOf(entity.getClass(), entity.getObjectGuid());
            entity.setModelKey(ModelKey.create(customerId, type.getNumber(),
                    configStore.getOrCreateObjectId(customerId, entity.getObjectGuid())));
        }
        store(entity.getModelKey(), configStore, entity, property, time, publishChange);
    }

    public static void store(ModelKey modelKey, ConfigStore configStore, BaseCoreEntity entity, String property, long time,
                             boolean publishChange) {
        Objects.requireNonNull(modelKey, "model key of the entity to store");
        entity.setModelKey(modelKey);
        boolean existed = configStore.getEntity(modelKey, property) != null;
        configStore.putEntity(modelKey, property, entity, time);
        if (publishChange) {
            publish(modelKey, existed ? "UPDATE" : "CREATE", time);
        }
    }

    public static void delete(int customerId, ConfigStore configStore, ModelKey modelKey, String property, long time,
                              boolean publishChange) {
        if (configStore.deleteEntity(modelKey, property) && publishChange) {
            publish(modelKey, "DELETE", time);
        }
    }

    public static <T> Optional<T> retrieveCanonicalObject(ConfigStore configStore, ModelKey modelKey, Class<T> clazz,
                                                          long time) {
        return retrieve(configStore, modelKey, BaseCoreEntity.PropertyName._canonical.name(), clazz);
    }

    public static <T> Optional<T> retrieveRuntimeObject(ConfigStore configStore, ModelKey modelKey, Class<T> clazz,
                                                        long time) {
        return retrieve(configStore, modelKey, BaseCoreEntity.PropertyName._runtime.name(), clazz);
    }

    public static <T> Optional<T> retrieveCanonicalObjectByGuid(int customerId, ConfigStore configStore, String guid,
                                                                String entityType, Class<T> clazz, long time)
            throws Exception {
        return retrieveObject(customerId, configStore, guid, entityType, BaseCoreEntity.PropertyName._canonical.name(),
                clazz, time);
    }

    // The entity stored for the guid's object id whose class is clazz (entityType only names it).
    public static <T> Optional<T> retrieveObject(int customerId, ConfigStore configStore, String guid, String entityType,
                                                 String property, Class<T> clazz, long time) throws Exception {
        Long objectId = guid == null ? null : configStore.getObjectId(customerId, guid).get();
        if (objectId == null) {
            return Optional.absent();
        }
        for (ObjectType type : ObjectType.values()) {
            Optional<T> found = retrieve(configStore, ModelKey.create(customerId, type.getNumber(), objectId), property,
                    clazz);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.absent();
    }

    // The stored object for the guid, or a new (unstored) one with its model key set.
    public static <T> T getOrCreateCanonicalObject(ConfigStore configStore, String guid, int customerId,
                                                   String entityType, Class<T> clazz, long time) throws Exception {
        Optional<T> existing = retrieveCanonicalObjectByGuid(customerId, configStore, guid, entityType, clazz, time);
        if (existing.isPresent()) {
            return existing.get();
        }
        T created = clazz.getDeclaredConstructor().newInstance();
        BaseCoreEntity entity = (BaseCoreEntity) created;
        entity.setObjectGuid(guid);
        entity.setModelKey(ModelKey.create(customerId, objectTypeOf(clazz, guid).getNumber(),
                configStore.getOrCreateObjectId(customerId, guid)));
        return created;
    }

    public static <T> ListenableFuture<Iterable<T>> retrieveAllAtAsync(ConfigStore configStore, String property,
                                                                       int objectType, Class<T> clazz, long time,
                                                                       int customerId) {
        List<T> found = new ArrayList<>();
        for (ModelKey.WithTime mk : configStore.listEntities(customerId, objectType, property)) {
            Object entity = configStore.getEntity(mk.getModelKey(), property);
            if (clazz.isInstance(entity)) {
                found.add(clazz.cast(entity));
            }
        }
        return Futures.immediateFuture(found);
    }

    public static ListenableFuture<Iterable<ModelKey.WithTime>> retrieveAllIdsAt(ConfigStore configStore, String property,
                                                                               int objectType, long time,
                                                                               int customerId) {
        return Futures.immediateFuture(configStore.listEntities(customerId, objectType, property));
    }

    private static <T> Optional<T> retrieve(ConfigStore configStore, ModelKey modelKey, String property, Class<T> clazz) {
        Object entity = modelKey == null ? null : configStore.getEntity(modelKey, property);
        return clazz.isInstance(entity) ? Optional.of(clazz.cast(entity)) : Optional.absent();
    }

    // Data sources: from their dpId; other entities: from the class name (NetFlowReporter -> NET_FLOW_REPORTER).
    private static ObjectType objectTypeOf(Class<?> clazz, String guid) {
        if (ModelUtils.isDataSourceId(guid)) {
            return ModelUtils.getObjectTypeEntityTypePair(guid).getLeft();
        }
        String name = clazz.getSimpleName()
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toUpperCase();
        return ObjectType.valueOf(name);
    }

    private static void publish(ModelKey modelKey, String changeType, long time) {
        ChangeEventQueue.getInstance().add(ChangeEvent.newBuilder()
                .setCustomerId(modelKey.getCustomerId())
                .setModelKey(modelKey.getKey())
                .setChangeType(changeType)
                .setTimestamp(time)
                .build());
    }
}
