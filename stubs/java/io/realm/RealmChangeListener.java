// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

/** Called after a write transaction was committed. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
