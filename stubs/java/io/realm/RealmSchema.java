// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.Map;

/** The editable schema during a migration. */
public class RealmSchema {

    private final Map<String, Store.TableDef> tables;

    RealmSchema(Map<String, Store.TableDef> tables) {
        this.tables = tables;
    }

    /** The schema of a class, or null if there is none. */
    public RealmObjectSchema get(String className) {
        Store.TableDef table = tables.get(className);
        return table == null ? null : new RealmObjectSchema(table);
    }

    /** Adds a class with no fields. */
    public RealmObjectSchema create(String className) {
        if (tables.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        Store.TableDef table = new Store.TableDef(className);
        tables.put(className, table);
        return new RealmObjectSchema(table);
    }
}
