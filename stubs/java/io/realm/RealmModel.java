// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

/** Marker of the classes the store keeps. */
public interface RealmModel {
}
