// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.List;

/** An ordered collection of stored objects: {@link RealmResults} or {@link RealmList}. */
public interface OrderedRealmCollection<E> extends List<E> {

    /** False once the Realm it came from is closed. */
    boolean isValid();

    /** True when the collection belongs to the store. */
    boolean isManaged();
}
