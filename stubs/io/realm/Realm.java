// Stand-in for Realm Java (io.realm.Realm), whose native library cannot load on this JVM: an in-memory object store,
// one per realm name in the app's files folder. Rows are the stored objects themselves; copyToRealmOrUpdate upserts
// a copy by the @PrimaryKey field, copyFromRealm gives detached copies. Every call may come from any thread (each
// store is guarded by its own lock); change listeners run on the main looper.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Realms with the same configuration key share one Store and hand out the same row objects, so a
 * write is seen at once everywhere with no snapshot or refresh; close releases nothing, unlike
 * Realm, whose close frees the instance.
 */
public class Realm {
    static final String DEFAULT_NAME = "default.realm";
    static volatile String directory = "";
    private static final Map<String, Store> stores = new HashMap<>();

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        directory = context.getFilesDir().getAbsolutePath();
    }

    public static Realm getDefaultInstance() {
        return getInstance(new RealmConfiguration.Builder().build());
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (stores) {
            Store store = stores.get(configuration.key);
            if (store == null) {
                store = new Store();
                stores.put(configuration.key, store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Does nothing: unlike Realm, writes outside a transaction do not throw, and changes are
     * visible as soon as made; commitTransaction only triggers listener refreshes.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        store.commit();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            Map<Object, RealmObject> table = store.table(object.getClass());
            Object key = primaryKey(object);
            RealmObject row = table.get(key);
            if (row == null) {
                row = newInstance(object.getClass());
                row.realmStore = store;
                table.put(key, row);
            }
            if (row != object) {
                copyFields(object, row);
            }
            store.changed.add(object.getClass());
            return (E) row;
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> rows = new ArrayList<>();
        for (E object : objects) {
            rows.add(copyToRealmOrUpdate(object));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        synchronized (store) {
            for (E object : objects) {
                E copy = (E) newInstance(object.getClass());
                copyFields(object, copy);
                copies.add(copy);
            }
        }
        return copies;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (store) {
            Map<Object, RealmObject> table = store.table(clazz);
            for (RealmObject row : table.values()) {
                row.realmDeleted = true;
            }
            table.clear();
            store.changed.add(clazz);
        }
    }

    public void close() {
    }

    static Object readField(Object object, String name) {
        for (Class<?> c = object.getClass(); c != RealmObject.class && c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' not found in " + object.getClass().getName());
    }

    private static Object primaryKey(RealmObject object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return readField(object, field.getName());
                }
            }
        }
        // A class with no @PrimaryKey field gets a fresh key, so each call inserts another row;
        // Realm throws IllegalArgumentException here instead.
        return new Object();
    }

    private static void copyFields(RealmObject from, RealmObject to) {
        try {
            for (Class<?> c = from.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    // Fields are copied by reference, here and in copyFromRealm, so nested objects
                    // and lists stay shared with the source; Realm copies them deeply.
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }

    static final class Store {
        private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
        final Set<Class<?>> changed = new HashSet<>();
        final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<>());

        synchronized LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized void remove(RealmObject row) {
            if (table(row.getClass()).values().remove(row)) {
                changed.add(row.getClass());
            }
            row.realmDeleted = true;
        }

        void commit() {
            List<RealmResults<?>> toUpdate = new ArrayList<>();
            synchronized (this) {
                for (RealmResults<?> results : watched) {
                    if (changed.contains(results.query.clazz)) {
                        toUpdate.add(results);
                    }
                }
                changed.clear();
            }
            for (RealmResults<?> results : toUpdate) {
                results.postUpdate();
            }
        }
    }
}
