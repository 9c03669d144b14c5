// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** The stored rows by class name, as a {@link RealmMigration} sees them. */
public class DynamicRealm {

    private final Map<String, Store.TableDef> tables;
    private final RealmSchema schema;

    DynamicRealm(Map<String, Store.TableDef> tables) {
        this.tables = tables;
        this.schema = new RealmSchema(tables);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    /** Deletes every row of the class; links to them become null and lists drop them. */
    public void delete(String className) {
        Store.TableDef table = tables.get(className);
        if (table == null) throw new IllegalArgumentException("Class '" + className + "' does not exist.");
        Set<Store.Row> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        dead.addAll(table.rows);
        table.rows.clear();
        Store.unlink(tables, dead);
    }
}
