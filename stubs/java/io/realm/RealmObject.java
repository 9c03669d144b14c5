// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.Collections;

/**
 * Base of the stored model classes. A managed object is the instance the store holds, so its
 * setters write straight into the store (the file is written on the next commit).
 */
public abstract class RealmObject implements RealmModel {

    transient Store store;
    transient boolean removed;

    /** Deletes this object; links to it become null and lists drop it. Needs a write transaction. */
    public final void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (removed) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.delete(Collections.singletonList(this));
    }
}
