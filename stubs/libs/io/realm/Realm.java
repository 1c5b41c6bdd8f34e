// Stand-in for Realm's runtime (io.realm.Realm), whose native Android library can't load on this JVM.
// One in-memory store for the process, shared by every Realm instance. Objects are kept in insertion
// order; an object with a @PrimaryKey is kept once per key and storing it again updates the kept one
// in place. Transactions are not isolated: every operation is synchronized on one lock.
// As Realm does, each thread gets one instance: getDefaultInstance() counts the calls on the thread and
// close() takes one off; at zero the instance is closed, throws IllegalStateException on use, and the
// next getDefaultInstance() opens a new one. Closing keeps the stored data.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm implements Closeable {
    static final Object LOCK = new Object();
    static final List<RealmModel> KEPT = new ArrayList<>();
    private static final Set<Object> KEPT_SET = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private static final Map<Class<?>, Map<Object, RealmModel>> BY_KEY = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final ThreadLocal<Realm> OPEN = new ThreadLocal<>();
    private static RealmConfiguration defaultConfiguration;
    private int count;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        Realm realm = OPEN.get();
        if (realm == null || realm.count == 0) OPEN.set(realm = new Realm());
        realm.count++;
        return realm;
    }

    // The calls of getDefaultInstance() on this thread not yet closed (one configuration here).
    public static int getLocalInstanceCount(RealmConfiguration configuration) {
        Realm realm = OPEN.get();
        return realm == null ? 0 : realm.count;
    }

    @Override
    public void close() {
        checkOpen();
        count--;
    }

    private void checkOpen() {
        if (count == 0) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        checkOpen();
    }

    public void commitTransaction() {
        checkOpen();
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        transaction.execute(this);
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkOpen();
        synchronized (LOCK) {
            for (RealmModel o : objects) store(o, new IdentityHashMap<Object, Object>());
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        synchronized (LOCK) {
            return (E) store(object, new IdentityHashMap<Object, Object>());
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        synchronized (LOCK) {
            Set<Object> gone = identitySet();
            for (RealmModel o : KEPT) if (clazz.isInstance(o)) gone.add(o);
            remove(gone);
        }
    }

    public void deleteAll() {
        checkOpen();
        synchronized (LOCK) {
            Set<Object> gone = identitySet();
            gone.addAll(KEPT);
            remove(gone);
        }
    }

    // RealmObject.deleteFromRealm: the kept object itself, or the one kept under the same key.
    static void deleteObject(RealmModel object) {
        synchronized (LOCK) {
            Set<Object> gone = identitySet();
            if (KEPT_SET.contains(object)) {
                gone.add(object);
            } else {
                Field key = keyField(object.getClass());
                Object kept = key == null ? null : keyMap(object.getClass()).get(get(key, object));
                if (kept != null) gone.add(kept);
            }
            remove(gone);
        }
    }

    // Returns the kept object for `object`, storing it and (recursively) what its fields and lists refer to.
    private static Object store(Object object, Map<Object, Object> done) {
        if (object == null) return null;
        Object seen = done.get(object);
        if (seen != null) return seen;
        Class<?> c = object.getClass();
        Field key = keyField(c);
        Object kept = null;
        if (KEPT_SET.contains(object)) {
            kept = object;
        } else if (key != null) {
            kept = keyMap(c).get(get(key, object));
        }
        if (kept == null) {
            kept = newInstance(c, object);
            KEPT.add((RealmModel) kept);
            KEPT_SET.add(kept);
            if (key != null) keyMap(c).put(get(key, object), (RealmModel) kept);
        }
        done.put(object, kept);
        for (Field f : fields(c)) {
            Object value = get(f, object);
            if (value instanceof RealmModel) {
                set(f, kept, store(value, done));
            } else if (value instanceof List) {
                List<Object> copies = new ArrayList<>();
                for (Object e : (List<?>) value) copies.add(e instanceof RealmModel ? store(e, done) : e);
                @SuppressWarnings("unchecked")
                List<Object> target = (List<Object>) get(f, kept);
                if (target == null) {
                    target = new RealmList<>();
                    set(f, kept, target);
                }
                target.clear();
                target.addAll(copies);
            } else if (kept != object) {
                set(f, kept, value);
            }
        }
        return kept;
    }

    private static Object newInstance(Class<?> c, Object fallback) {
        try {
            java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            return fallback; // no no-arg constructor: the stored object itself is kept
        }
    }

    // Takes the objects out of the store, out of the kept lists that hold them and out of kept references.
    private static void remove(Set<Object> gone) {
        if (gone.isEmpty()) return;
        KEPT.removeIf(gone::contains);
        KEPT_SET.removeAll(gone);
        for (Map<Object, RealmModel> m : BY_KEY.values()) m.values().removeIf(gone::contains);
        for (RealmModel o : KEPT) {
            for (Field f : fields(o.getClass())) {
                Object value = get(f, o);
                if (value instanceof List) ((List<?>) value).removeIf(gone::contains);
                else if (value != null && gone.contains(value)) set(f, o, null);
            }
        }
    }

    private static Map<Object, RealmModel> keyMap(Class<?> c) {
        Map<Object, RealmModel> m = BY_KEY.get(c);
        if (m == null) BY_KEY.put(c, m = new HashMap<>());
        return m;
    }

    private static Set<Object> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    }

    // Declared fields of the class and its superclasses, without static, transient or compiler-made ones.
    static List<Field> fields(Class<?> c) {
        synchronized (FIELDS) {
            List<Field> list = FIELDS.get(c);
            if (list != null) return list;
            list = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$")) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(c, list);
            return list;
        }
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("No field '" + name + "' in " + c.getName());
    }

    private static Field keyField(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
