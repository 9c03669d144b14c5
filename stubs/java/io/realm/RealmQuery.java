// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query over the stored objects of one class. Field names may be paths through links and lists
 * ("newsChannel.id", "categories.id"); through a list a condition holds when it holds for any
 * element. Conditions are joined with AND; {@link #not()} negates the next one. String
 * comparisons are case-sensitive.
 */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<Comparator<Object>> order = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return add(fieldName, v -> Objects.equals(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return add(fieldName, v -> same(v, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return add(fieldName, v -> !same(v, value)); }
    public RealmQuery<E> greaterThan(String fieldName, Date value) { return add(fieldName, v -> v != null && compare(v, value) > 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) { return add(fieldName, v -> v != null && compare(v, value) >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) { return add(fieldName, v -> v != null && compare(v, value) >= 0); }
    public RealmQuery<E> lessThan(String fieldName, int value) { return add(fieldName, v -> v != null && compare(v, value) < 0); }
    public RealmQuery<E> lessThan(String fieldName, Date value) { return add(fieldName, v -> v != null && compare(v, value) < 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) { return add(fieldName, v -> v != null && compare(v, value) <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) { return add(fieldName, v -> v != null && compare(v, value) <= 0); }

    /** Matches a field equal to one of the values; no values match nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> accepted = values == null ? new ArrayList<>() : Arrays.asList(values);
        return add(fieldName, accepted::contains);
    }

    public RealmQuery<E> contains(String fieldName, String value) { return add(fieldName, v -> v instanceof String && value != null && ((String) v).contains(value)); }

    /** Conditions are joined with AND anyway. */
    public RealmQuery<E> and() { return this; }

    /** Negates the next condition. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    /** Sorts by the field (nulls first when ascending); a later sort breaks ties of an earlier one. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field[] path = path(fieldName);
        Comparator<Object> c = (x, y) -> {
            List<Object> a = values(x, path, 0, new ArrayList<>()), b = values(y, path, 0, new ArrayList<>());
            Object u = a.isEmpty() ? null : a.get(0), w = b.isEmpty() ? null : b.get(0);
            return u == null ? (w == null ? 0 : -1) : w == null ? 1 : compare(u, w);
        };
        order.add(sortOrder == Sort.DESCENDING ? c.reversed() : c);
        return this;
    }

    /** The live result. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this);
    }

    /** The first match (in sort order), or null. */
    public E findFirst() {
        synchronized (realm.store) {
            realm.checkOpen();
            List<E> all = evaluate();
            return all.isEmpty() ? null : all.get(0);
        }
    }

    /** Runs the query; the caller holds the store's monitor. */
    List<E> evaluate() {
        List<E> out = new ArrayList<>();
        for (RealmObject o : realm.store.objects(type)) {
            if (conditions.stream().allMatch(c -> c.test(o))) out.add(type.cast(o));
        }
        for (int i = order.size() - 1; i >= 0; i--) out.sort(order.get(i)); // stable: the first sort wins
        return out;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field[] path = path(fieldName);
        Predicate<Object> condition = o -> values(o, path, 0, new ArrayList<>()).stream().anyMatch(test);
        conditions.add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    /** Resolves "a.b.c" to fields, following links and lists of links. */
    private Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> c = type;
        for (int i = 0; i < names.length; i++) {
            if (c == null) throw new IllegalArgumentException("Invalid query: '" + names[i - 1] + "' in '" + fieldName + "' is not a link.");
            path[i] = Model.of(c).field(names[i]);
            c = Model.linkType(path[i]);
        }
        return path;
    }

    private static List<Object> values(Object o, Field[] path, int i, List<Object> out) {
        Object v = o == null ? null : Model.get(path[i], o);
        if (o == null || i == path.length - 1) {
            out.add(v);
        } else if (v instanceof List) {
            for (Object e : (List<?>) v) values(e, path, i + 1, out);
        } else {
            values(v, path, i + 1, out);
        }
        return out;
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        return ((Comparable) a).compareTo(b);
    }
}
