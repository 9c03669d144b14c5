// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The schema of one stored class during a migration. A new field gives every existing row a
 * value: null if the field is nullable, else 0, false, "" or the date 0; an empty list for lists.
 */
public class RealmObjectSchema {

    /** Work applied to every row by {@link #transform(Function)}. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final Store.TableDef table;

    RealmObjectSchema(Store.TableDef table) {
        this.table = table;
    }

    /**
     * Unlike Realm, this stub does not check the field name, where Realm rejects an empty name or
     * one over 63 characters. It also takes PRIMARY_KEY for any simple kind, including float,
     * double, bool and date, which Realm refuses as keys.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        String kind = Model.kind(fieldType);
        List<FieldAttribute> attrs = Arrays.asList(attributes);
        if (kind == null || "object".equals(kind) || "list".equals(kind)) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        if (attrs.contains(FieldAttribute.PRIMARY_KEY) && table.primaryKey != null) {
            throw new IllegalStateException("Field '" + table.primaryKey + "' has been already defined as primary key.");
        }
        boolean required = fieldType.isPrimitive() || attrs.contains(FieldAttribute.REQUIRED);
        add(new Store.FieldDef(fieldName, kind, required), null, () -> !required ? null : "int".equals(kind) ? (Object) 0L
                : "bool".equals(kind) ? (Object) false : "string".equals(kind) ? "" : "date".equals(kind) ? new Date(0) : (Object) 0.0);
        return attrs.contains(FieldAttribute.PRIMARY_KEY) ? addPrimaryKey(fieldName) : this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(new Store.FieldDef(fieldName, "object", false), objectSchema.table.name, () -> null);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        Store.FieldDef def = new Store.FieldDef(fieldName, "list", false);
        def.elem = "object";
        return add(def, objectSchema.table.name, ArrayList::new);
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (table.fields.remove(fieldName) == null) throw new IllegalStateException(fieldName + " does not exist.");
        if (fieldName.equals(table.primaryKey)) table.primaryKey = null;
        for (Store.Row row : table.rows) row.values.remove(fieldName);
        return this;
    }

    /**
     * As with addField, this stub accepts a field of any kind as the key, where Realm allows only
     * its supported key types.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!table.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + table.name + "': " + fieldName);
        }
        if (table.primaryKey != null && !table.primaryKey.equals(fieldName)) {
            throw new IllegalStateException(table.name + " already has a primary key: " + table.primaryKey);
        }
        Set<Object> seen = new HashSet<>();
        for (Store.Row row : table.rows) {
            if (!seen.add(row.values.get(fieldName))) {
                throw new IllegalArgumentException("Primary key field '" + fieldName + "' has duplicate values in '" + table.name + "'.");
            }
        }
        table.primaryKey = fieldName;
        return this;
    }

    /** Runs the function on every row of the class. */
    public RealmObjectSchema transform(Function function) {
        for (Store.Row row : new ArrayList<>(table.rows)) function.apply(new DynamicRealmObject(table, row));
        return this;
    }

    private RealmObjectSchema add(Store.FieldDef def, String target, Supplier<Object> initial) {
        if (table.fields.containsKey(def.name)) throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + def.name);
        def.target = target;
        table.fields.put(def.name, def);
        for (Store.Row row : table.rows) row.values.put(def.name, initial.get());
        return this;
    }
}
