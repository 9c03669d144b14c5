// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One stored row seen through its field names during a migration. */
public class DynamicRealmObject {

    private final Store.TableDef table;
    final Store.Row row;

    DynamicRealmObject(Store.TableDef table, Store.Row row) {
        this.table = table;
        this.row = row;
    }

    public int getInt(String fieldName) {
        def(fieldName, "int");
        Object v = row.values.get(fieldName);
        if (v == null) throw new IllegalStateException("Field '" + fieldName + "' is null.");
        return ((Number) v).intValue();
    }

    public void setInt(String fieldName, int value) { put(fieldName, "int", (long) value); }
    public void setBoolean(String fieldName, boolean value) { put(fieldName, "bool", value); }
    public void setString(String fieldName, String value) { put(fieldName, "string", value); }
    public void setDate(String fieldName, Date value) { put(fieldName, "date", value == null ? null : new Date(value.getTime())); }
    /**
     * Unlike Realm, which rejects an object whose class is not the field's link target, this stub
     * only checks that the field is a link; setList below also checks no element class.
     */
    public void setObject(String fieldName, DynamicRealmObject value) { put(fieldName, "object", value == null ? null : value.row); }

    public <E> void setList(String fieldName, RealmList<E> list) {
        List<Object> values = new ArrayList<>();
        for (E e : list) values.add(e instanceof DynamicRealmObject ? ((DynamicRealmObject) e).row : e);
        put(fieldName, "list", values);
    }

    private Store.FieldDef def(String fieldName, String kind) {
        Store.FieldDef def = table.fields.get(fieldName);
        if (def == null || !def.kind.equals(kind)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of kind " + kind + " does not exist in '" + table.name + "'.");
        }
        return def;
    }

    private void put(String fieldName, String kind, Object value) {
        if (def(fieldName, kind).required && value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field '" + fieldName + "' to null.");
        }
        row.values.put(fieldName, value);
    }
}
