// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live result of {@link RealmQuery#findAll()}: read again after every change of the store,
 * always fresh inside the caller's own write transaction. Iterators walk a snapshot, so deleting
 * while iterating is safe. Listeners run after each commit.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final CopyOnWriteArrayList<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> items;
    private int seen;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> live() {
        synchronized (realm.store) {
            realm.checkOpen();
            if (items == null || seen != realm.store.changes || realm.store.writeLock.isHeldByCurrentThread()) {
                items = query.evaluate();
                seen = realm.store.changes;
            }
            return items;
        }
    }

    @Override
    public E get(int location) {
        return live().get(location);
    }

    @Override
    public int size() {
        return live().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(live())).iterator();
    }

    /** Deletes every object of the result; needs a write transaction. */
    @SuppressWarnings("unchecked")
    public boolean deleteAllFromRealm() {
        List<E> all = live();
        realm.store.delete((Collection<? extends RealmObject>) all);
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.checkOpen();
        realm.observe(this);
        listeners.addIfAbsent(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }
}
