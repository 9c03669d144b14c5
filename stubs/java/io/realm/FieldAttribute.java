// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

/** Attributes of a field added through {@link RealmObjectSchema#addField}. */
public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
