// Stand-in for Realm's RealmQuery: filters, sorts and limits the kept objects of one class in the
// in-memory store of Realm.java. A field path may pass through objects and lists ("room.id", "users.id");
// a condition holds when any value the path reaches matches.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Each condition is stored as a path, a test and a negation flag. findAll scans the kept objects
 * of the class under the store lock and keeps those that pass every condition. A plain condition
 * fails when no reached value passes its test; a negated one fails when any value does. The kept
 * objects are then sorted by the first value the sort path reaches and cut to the limit.
 */
public class RealmQuery<E extends RealmModel> {
    private interface Condition {
        boolean test(Object value);
    }

    private final Class<E> clazz;
    private final List<String> paths = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private final List<Boolean> negated = new ArrayList<>();
    private String sortPath;
    private Sort sortOrder = Sort.ASCENDING;
    private long limit = -1;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String path, boolean not, Condition condition) {
        paths.add(path);
        negated.add(not);
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Long value) { return add(field, false, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String field, Boolean value) { return add(field, false, v -> same(v, value)); }
    public RealmQuery<E> notEqualTo(String field, Long value) { return add(field, true, v -> same(v, value)); }

    public RealmQuery<E> isNotNull(String field) { return add(field, false, v -> v != null); }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        final boolean lower = casing == Case.INSENSITIVE;
        return add(field, false, v -> v instanceof String && value != null
                && (lower ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                          : ((String) v).contains(value)));
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(field, false, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return add(field, false, v -> v instanceof Number && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, false, v -> v instanceof Number && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortPath = field;
        sortOrder = order;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The results are a copy taken under the lock, so later stores or deletes leave them as they
     * are, whereas Realm's RealmResults are live and follow the data.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (Realm.LOCK) {
            for (RealmModel o : Realm.KEPT) {
                if (clazz.isInstance(o) && matches(o)) found.add(clazz.cast(o));
            }
        }
        if (sortPath != null) {
            Comparator<E> byValue = (a, b) -> compare(first(a, sortPath), first(b, sortPath));
            Collections.sort(found, sortOrder == Sort.DESCENDING ? byValue.reversed() : byValue);
        }
        RealmResults<E> results = new RealmResults<>();
        for (E e : found) {
            if (limit >= 0 && results.size() >= limit) break;
            results.add(e);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(Object o) {
        for (int i = 0; i < conditions.size(); i++) {
            boolean any = false;
            for (Object v : values(o, paths.get(i))) {
                if (conditions.get(i).test(v)) {
                    any = true;
                    break;
                }
            }
            if (any == negated.get(i)) return false;
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable) a).compareTo(b);
    }

    private static Object first(Object o, String path) {
        List<Object> values = values(o, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<Object> values(Object o, String path) {
        List<Object> out = new ArrayList<>();
        collect(o, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object o, String[] parts, int i, List<Object> out) {
        if (o instanceof List) {
            for (Object e : (List<?>) o) collect(e, parts, i, out);
        } else if (i == parts.length) {
            out.add(o);
        } else if (o != null) {
            collect(Realm.get(Realm.field(o.getClass(), parts[i]), o), parts, i + 1, out);
        }
    }
}
