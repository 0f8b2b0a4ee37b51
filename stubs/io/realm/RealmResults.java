// Stand-in for Realm Java's io.realm.RealmResults: a read-only list of a query's rows. findAll() fills it at once;
// findAllAsync() fills it on the main looper. While it has change listeners it is re-queried on the main looper
// after every commitTransaction that changed its class, and the listeners are then called there.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    final RealmQuery<E> query;
    volatile List<E> rows = Collections.emptyList();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        List<E> old = rows;
        rows = Collections.emptyList();
        for (E row : old) {
            if (row.isValid()) row.deleteFromRealm();
        }
        return !old.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        synchronized (query.store) {
            query.store.watched.add(this);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (query.store) {
            query.store.watched.remove(this);
        }
    }

    void postUpdate() {
        new Handler(Looper.getMainLooper()).post(() -> {
            rows = query.run();
            for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this);
            }
        });
    }
}
