// Stand-in for Realm Java's io.realm.RealmQuery: filters and sorts a store's rows by field name (read by reflection).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Field names are checked only while rows are matched or sorted, so a wrong name throws
 * IllegalArgumentException at findAll or findFirst and never on an empty table, whereas Realm
 * rejects it when the condition is added.
 */
public class RealmQuery<E extends RealmObject> {
    final Realm.Store store;
    final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(row -> Objects.equals(Realm.readField(row, field), value));
        return this;
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        conditions.add(row -> list.contains(Realm.readField(row, field)));
        return this;
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        conditions.add(row -> {
            Object v = Realm.readField(row, field);
            // A field that is not a Date just fails to match here, rather than being rejected as
            // in Realm.
            return v instanceof Date && ((Date) v).after(value);
        });
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = field;
        sortOrder = order;
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(this);
        results.rows = run();
        return results;
    }

    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(this);
        results.postUpdate();
        return results;
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> run() {
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmObject row : store.table(clazz).values()) {
                boolean matches = true;
                for (Predicate<Object> condition : conditions) {
                    matches = matches && condition.test(row);
                }
                if (matches) rows.add((E) row);
            }
            if (sortField != null) {
                rows.sort((a, b) -> {
                    Comparable x = (Comparable) Realm.readField(a, sortField);
                    Comparable y = (Comparable) Realm.readField(b, sortField);
                    int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.ASCENDING ? c : -c;
                });
            }
        }
        return rows;
    }
}
