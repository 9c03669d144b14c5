// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A handle on the store of one configuration. As in Realm, a thread gets the same instance for the
 * same configuration until it closed it as often as it opened it. All instances (all threads)
 * share one store; write transactions are exclusive and each commit writes the file. Change
 * listeners run after a commit on the looper of the instance they were added through.
 */
public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = ThreadLocal.withInitial(HashMap::new);

    final Store store;
    private final Looper looper = Looper.myLooper();
    private final List<RealmResults<?>> observed = new CopyOnWriteArrayList<>();
    private int references;
    private volatile boolean closed;

    /** Work done inside one write transaction by {@link #executeTransaction}. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Records the application context (its files dir holds the file) and sets the default
     * configuration. Unlike Realm it takes effect on every call, so each new application (as in
     * each Robolectric test) gets its own files; as after a process start, every file is read
     * anew on its next open.
     */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
        Store.forgetAll();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        Store store = Store.open(configuration);
        Realm realm = INSTANCES.get().get(configuration.getPath());
        if (realm == null || realm.store != store) {
            realm = new Realm(store);
            INSTANCES.get().put(configuration.getPath(), realm);
            realm.store.realms.add(realm);
        }
        realm.references++;
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Waits while another thread writes, then starts this thread's write transaction. */
    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    /** Undoes every change made since {@link #beginTransaction()}. */
    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    public boolean isInTransaction() {
        return !closed && store.writeLock.isHeldByCurrentThread();
    }

    /** Runs the transaction and commits it; if it throws, its changes are undone. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /** A new managed object of a class without primary key; the constructor's defaults stay. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        return clazz.cast(store.create(clazz, false, null));
    }

    /** A new managed object with the given primary key, which must not exist yet. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return clazz.cast(store.create(clazz, true, primaryKeyValue));
    }

    /** Copies the object and what it links to into the store; objects of a stored key are updated. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkWritable(object);
        if (Model.of(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) store.copyIn((RealmObject) object, new IdentityHashMap<>());
    }

    /** As {@link #copyToRealmOrUpdate}, also for classes without primary key, returning nothing. */
    public void insertOrUpdate(RealmModel object) {
        checkWritable(object);
        store.copyIn((RealmObject) object, new IdentityHashMap<>());
    }

    /** A deep unmanaged copy of a managed object. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (!(realmObject instanceof RealmObject) || ((RealmObject) realmObject).store != store || ((RealmObject) realmObject).removed) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) store.copyOut(realmObject, new IdentityHashMap<>());
    }

    /** Results here are always current, so there is nothing to fetch. */
    public void refresh() {
        checkOpen();
        if (isInTransaction()) throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
    }

    public boolean isClosed() {
        return closed;
    }

    /** Releases one open of this instance; the last one closes it (and undoes an open transaction). */
    @Override
    public void close() {
        if (closed || --references > 0) return;
        if (isInTransaction()) cancelTransaction();
        closed = true;
        INSTANCES.get().remove(store.file.getAbsolutePath(), this);
        store.realms.remove(this);
        observed.clear();
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkWritable(RealmModel object) {
        checkOpen();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkWrite();
    }

    void observe(RealmResults<?> results) {
        for (RealmResults<?> r : observed) {
            if (r == results) return;
        }
        observed.add(results);
    }

    /** Called after a commit: runs the listeners on this instance's looper thread. */
    void notifyListeners() {
        Runnable deliver = () -> {
            if (closed) return;
            for (RealmResults<?> results : observed) results.notifyListeners();
        };
        if (looper == null || looper == Looper.myLooper()) {
            deliver.run();
        } else {
            new Handler(looper).post(deliver);
        }
    }
}
