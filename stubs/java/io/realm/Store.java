// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import com.google.gson.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The shared data of one Realm file: every Realm instance of the same configuration (on any
 * thread) works on it. Managed objects are plain model instances held in one list per class
 * ("table", named by the simple class name). The whole store is written to the file as JSON on
 * each commit: per class its schema and its rows, links stored as row numbers. Rows read from the
 * file stay generic until their class is first used, then become model objects.
 */
final class Store {

    /** A stored field: kind is int, bool, float, double, string, date, object or list. */
    static final class FieldDef {
        String name;
        String kind;
        boolean required;
        String target; // class of a link, or of the elements of a list of links
        String elem;   // kind of the elements of a list

        FieldDef(String name, String kind, boolean required) {
            this.name = name; this.kind = kind; this.required = required;
        }
    }

    /** Schema and rows of one class as read from the file (and as a migration sees them). */
    static final class TableDef {
        final String name;
        String primaryKey;
        final Map<String, FieldDef> fields = new LinkedHashMap<>();
        final List<Row> rows = new ArrayList<>();

        TableDef(String name) { this.name = name; }
    }

    /** A generic row: field name to value (Long, Double, Boolean, String, Date, Row, List). */
    static final class Row {
        final String table;
        final Map<String, Object> values = new HashMap<>();

        Row(String table) { this.table = table; }
    }

    /** The objects of one class; {@code pending} holds rows read from the file until it is used. */
    private static final class Table {
        final String name;
        Class<?> type;
        List<RealmObject> objects = new ArrayList<>();
        TableDef pending;

        Table(String name, Class<?> type, TableDef pending) {
            this.name = name; this.type = type; this.pending = pending;
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    final List<Realm> realms = new CopyOnWriteArrayList<>();
    int changes; // raised on every change, so live results know when to query again
    private final long version;
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<Row, RealmObject> loaded = new IdentityHashMap<>();
    private Snapshot snapshot;

    /** The store of the file; once no instance is open, another schema version reads the file anew. */
    static synchronized Store open(RealmConfiguration config) {
        Store store = STORES.get(config.getPath());
        // Only the schema version is compared here, while Realm rejects any differing
        // configuration for a file that is still open.
        if (store != null && store.version != config.schemaVersion && !store.realms.isEmpty()) {
            throw new IllegalArgumentException("Configurations cannot be different if used to open the same file: schema version "
                    + config.schemaVersion + " vs. " + store.version + " in " + config.getPath());
        }
        if (store == null || store.version != config.schemaVersion) {
            STORES.put(config.getPath(), store = new Store(config));
        }
        return store;
    }

    /** Drops every loaded store, so the next open of a file reads it again (Realm.init). */
    static synchronized void forgetAll() {
        STORES.clear();
    }

    /** Loads the file; an older schema version goes through the configured migration first. */
    private Store(RealmConfiguration config) {
        file = new File(config.getPath());
        version = config.schemaVersion;
        Map<String, TableDef> stored = new LinkedHashMap<>();
        long old = version - 1;
        if (file.exists()) {
            try {
                old = read(file, stored);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
            if (old > version) {
                throw new IllegalArgumentException("Provided schema version " + version + " is less than last set version " + old + ".");
            }
            if (old < version && config.migration == null) {
                // This stub throws a plain IllegalStateException here, where Realm throws
                // RealmMigrationNeededException.
                throw new IllegalStateException("Migration is required due to the schema version change from " + old + " to " + version + ".");
            }
            if (old < version) config.migration.migrate(new DynamicRealm(stored), old, version);
        }
        for (TableDef def : stored.values()) tables.put(def.name, new Table(def.name, null, def));
        if (old < version) save();
    }

    // ---- objects (callers of the package-private methods hold the store's monitor) ----

    synchronized List<RealmObject> objects(Class<?> type) {
        return table(type).objects;
    }

    private Table table(Class<?> type) {
        Table t = tables.get(type.getSimpleName());
        if (t == null) {
            tables.put(type.getSimpleName(), t = new Table(type.getSimpleName(), type, null));
        } else if (t.type == null) {
            materialize(t, type);
        }
        return t;
    }

    /** Turns the stored rows of a class into model objects; fields the rows lack keep the model's default. */
    @SuppressWarnings("unchecked")
    private void materialize(Table t, Class<?> type) {
        t.type = type;
        List<Row> rows = t.pending.rows;
        t.pending = null;
        Model m = Model.of(type);
        for (Row r : rows) {
            RealmObject o = m.newInstance();
            o.store = this;
            loaded.put(r, o);
            t.objects.add(o);
        }
        for (Row r : rows) {
            RealmObject o = loaded.get(r);
            for (Field f : m.fields) {
                Object v = r.values.get(f.getName());
                if (!r.values.containsKey(f.getName()) || (v instanceof List != "list".equals(Model.kind(f)))) continue;
                if (v instanceof List) {
                    Object cur = Model.get(f, o);
                    RealmList<Object> list = cur instanceof RealmList ? (RealmList<Object>) cur : new RealmList<>();
                    list.items.clear();
                    for (Object x : (List<?>) v) {
                        Object y = x instanceof Row ? typed((Row) x, Model.elementType(f)) : Model.convert(x, Model.elementType(f));
                        if (y != null || !(x instanceof Row)) list.items.add(y);
                    }
                    list.store = this;
                    v = list;
                }
                Model.set(f, o, v instanceof Row ? typed((Row) v, f.getType()) : v);
            }
        }
        if (snapshot != null) snapshot.add(t);
    }

    private RealmObject typed(Row r, Class<?> type) {
        Table t = tables.get(r.table);
        if (!loaded.containsKey(r) && t != null && t.type == null && type.getSimpleName().equals(r.table)) {
            materialize(t, type);
        }
        RealmObject o = loaded.get(r);
        return o == null || o.removed ? null : o;
    }

    private RealmObject find(Table t, Model m, Object key) {
        Object k = Model.convert(key, m.primaryKey.getType());
        for (RealmObject o : t.objects) {
            if (Objects.equals(Model.get(m.primaryKey, o), k)) return o;
        }
        return null;
    }

    synchronized RealmObject create(Class<?> type, boolean withKey, Object key) {
        checkWrite();
        Model m = Model.of(type);
        Table t = table(type);
        if (withKey && m.primaryKey == null) throw new IllegalStateException("'" + m.name + "' has no primary key defined.");
        if (!withKey && m.primaryKey != null) {
            throw new IllegalArgumentException("'" + m.name + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        // A duplicate key gives IllegalArgumentException in this stub, where Realm throws
        // RealmPrimaryKeyConstraintException.
        if (withKey && find(t, m, key) != null) throw new IllegalArgumentException("Primary key value already exists: " + key + " .");
        RealmObject o = m.newInstance();
        if (withKey) Model.set(m.primaryKey, o, key);
        o.store = this;
        t.objects.add(o);
        adopt(o, new IdentityHashMap<>());
        changes++;
        return o;
    }

    /**
     * Copies an unmanaged object (and what it links to) into the store. For a class with a primary
     * key the stored object of that key, if any, gets the new field values and is returned.
     */
    synchronized RealmObject copyIn(RealmObject src, Map<Object, Object> done) {
        if (src.store == this) {
            if (!src.removed) adopt(src, done);
            return src.removed ? null : src;
        }
        if (done.containsKey(src)) return (RealmObject) done.get(src);
        Model m = Model.of(src.getClass());
        for (Field f : m.fields) {
            if (Model.required(f) && Model.get(f, src) == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field '" + f.getName() + "' to null.");
            }
        }
        Table t = table(m.type);
        RealmObject dst = m.primaryKey == null ? null : find(t, m, Model.get(m.primaryKey, src));
        if (dst == null) {
            dst = m.newInstance();
            dst.store = this;
            t.objects.add(dst);
        }
        done.put(src, dst);
        done.put(dst, dst);
        for (Field f : m.fields) {
            put(dst, f, Model.get(f, src), done);
        }
        changes++;
        return dst;
    }

    /** Brings what a managed object links to into the store (values set through its setters). */
    private void adopt(RealmObject o, Map<Object, Object> done) {
        if (done.put(o, o) != null) return;
        for (Field f : Model.of(o.getClass()).fields) {
            put(o, f, Model.get(f, o), done);
        }
    }

    @SuppressWarnings("unchecked")
    private void put(RealmObject dst, Field f, Object v, Map<Object, Object> done) {
        if (v instanceof RealmList) {
            List<Object> items = new ArrayList<>();
            for (Object e : (RealmList<?>) v) {
                Object x = e instanceof RealmObject ? copyIn((RealmObject) e, done) : e;
                if (x != null || !(e instanceof RealmObject)) items.add(x instanceof Date ? new Date(((Date) x).getTime()) : x);
            }
            Object cur = Model.get(f, dst);
            RealmList<Object> list = cur instanceof RealmList ? (RealmList<Object>) cur : new RealmList<>();
            list.items.clear();
            list.items.addAll(items);
            list.store = this;
            v = list;
        }
        Model.set(f, dst, v instanceof RealmObject ? copyIn((RealmObject) v, done) : v);
    }

    /** A deep unmanaged copy. */
    synchronized Object copyOut(Object v, Map<Object, Object> done) {
        if (done.containsKey(v)) return done.get(v);
        if (v instanceof RealmObject) {
            Model m = Model.of(v.getClass());
            RealmObject c = m.newInstance();
            done.put(v, c);
            for (Field f : m.fields) {
                Model.set(f, c, copyOut(Model.get(f, v), done));
            }
            return c;
        }
        if (v instanceof RealmList) {
            RealmList<Object> l = new RealmList<>();
            for (Object e : (RealmList<?>) v) l.items.add(copyOut(e, done));
            return l;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** Removes objects; links to them become null and lists drop them, as in Realm. */
    synchronized void delete(Collection<? extends RealmObject> objects) {
        checkWrite();
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject o : objects) {
            if (o.store == this && !o.removed) {
                dead.add(o);
                o.removed = true;
            }
        }
        for (Table t : tables.values()) {
            t.objects.removeIf(dead::contains);
            for (RealmObject o : t.objects) {
                for (Field f : Model.of(t.type).fields) {
                    Object v = Model.get(f, o);
                    if (v instanceof RealmList) ((RealmList<?>) v).items.removeIf(dead::contains);
                    else if (v != null && dead.contains(v)) Model.set(f, o, null);
                }
            }
        }
        changes++;
    }

    // ---- transactions: one writer at a time; a snapshot taken at the start allows a rollback ----

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread()) throw new IllegalStateException("The Realm is already in a write transaction in " + file);
        writeLock.lock();
        synchronized (this) {
            snapshot = new Snapshot();
            for (Table t : tables.values()) {
                if (t.type != null) snapshot.add(t);
            }
        }
    }

    /** Brings in what setters linked, writes the file, then runs the change listeners. */
    void commit() {
        checkWrite();
        try {
            synchronized (this) {
                Map<Object, Object> done = new IdentityHashMap<>();
                for (Table t : new ArrayList<>(tables.values())) {
                    for (RealmObject o : new ArrayList<>(t.objects)) adopt(o, done);
                }
                snapshot = null;
                changes++;
                // Each commit rewrites the whole store as JSON into a temporary file and moves it
                // over the file, unlike Realm's own binary storage.
                save();
            }
        } finally {
            writeLock.unlock();
        }
        // Listeners of every open instance run right here, synchronously on the committing thread,
        // whereas Realm delivers change notifications through the looper of each instance's
        // thread.
        for (Realm realm : realms) realm.notifyListeners();
    }

    void cancel() {
        checkWrite();
        try {
            synchronized (this) {
                snapshot.restore();
                snapshot = null;
                changes++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    private final class Snapshot {
        final Map<Table, List<RealmObject>> members = new HashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>(); // field values; list contents after each list

        void add(Table t) {
            members.put(t, new ArrayList<>(t.objects));
            List<Field> fields = Model.of(t.type).fields;
            for (RealmObject o : t.objects) {
                Object[] a = new Object[fields.size() * 2];
                for (int i = 0; i < fields.size(); i++) {
                    a[2 * i] = Model.get(fields.get(i), o);
                    if (a[2 * i] instanceof RealmList) a[2 * i + 1] = new ArrayList<>(((RealmList<?>) a[2 * i]).items);
                }
                values.put(o, a);
            }
        }

        @SuppressWarnings("unchecked")
        void restore() {
            for (Table t : tables.values()) {
                for (RealmObject o : t.objects) o.removed = !values.containsKey(o);
                t.objects = members.containsKey(t) ? members.get(t) : new ArrayList<>();
            }
            for (Map.Entry<RealmObject, Object[]> e : values.entrySet()) {
                Object[] a = e.getValue();
                List<Field> fields = Model.of(e.getKey().getClass()).fields;
                for (int i = 0; i < fields.size(); i++) {
                    if (a[2 * i + 1] != null) {
                        ((RealmList<Object>) a[2 * i]).items.clear();
                        ((RealmList<Object>) a[2 * i]).items.addAll((List<Object>) a[2 * i + 1]);
                    }
                    Model.set(fields.get(i), e.getKey(), a[2 * i]);
                }
                e.getKey().removed = false;
            }
        }
    }

    // ---- the file: {"schemaVersion": n, "tables": {class: {"primaryKey", "fields": [...], "rows": [...]}}} ----

    private synchronized void save() {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (Table t : tables.values()) {
            List<?> records = t.type != null ? t.objects : t.pending.rows;
            for (int i = 0; i < records.size(); i++) index.put(records.get(i), i);
        }
        JsonObject out = new JsonObject();
        for (Table t : tables.values()) {
            Model m = t.type != null ? Model.of(t.type) : null;
            List<FieldDef> defs = new ArrayList<>();
            if (m != null) {
                for (Field f : m.fields) defs.add(m.def(f));
            } else {
                defs.addAll(t.pending.fields.values());
            }
            JsonArray rows = new JsonArray();
            for (Object record : m != null ? t.objects : t.pending.rows) {
                JsonObject row = new JsonObject();
                for (FieldDef d : defs) {
                    Object v = m != null ? Model.get(m.field(d.name), record) : ((Row) record).values.get(d.name);
                    row.add(d.name, encode(v, d.kind, d.elem, index));
                }
                rows.add(row);
            }
            JsonObject table = new JsonObject();
            table.addProperty("primaryKey", m == null ? t.pending.primaryKey : m.primaryKey != null ? m.primaryKey.getName() : null);
            table.add("fields", GSON.toJsonTree(defs));
            table.add("rows", rows);
            out.add(t.name, table);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", version);
        root.add("tables", out);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    private JsonElement encode(Object v, String kind, String elem, Map<Object, Integer> index) {
        if (v == null) return JsonNull.INSTANCE;
        switch (kind) {
            case "object":
                Integer i = index.get(v instanceof Row && loaded.containsKey(v) ? loaded.get(v) : v);
                return i == null ? JsonNull.INSTANCE : new JsonPrimitive(i);
            case "list":
                JsonArray a = new JsonArray();
                for (Object e : (List<?>) v) {
                    JsonElement x = encode(e, elem, null, index);
                    if (!x.isJsonNull() || !"object".equals(elem)) a.add(x);
                }
                return a;
            case "date": return new JsonPrimitive(((Date) v).getTime());
            case "bool": return new JsonPrimitive((Boolean) v);
            case "string": return new JsonPrimitive((String) v);
            default: return new JsonPrimitive((Number) v);
        }
    }

    /** Reads schema and rows into {@code into}; returns the stored schema version. */
    private static long read(File file, Map<String, TableDef> into) throws IOException {
        JsonObject root;
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        JsonObject tables = root.getAsJsonObject("tables");
        for (Map.Entry<String, JsonElement> e : tables.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            TableDef t = new TableDef(e.getKey());
            t.primaryKey = o.get("primaryKey") == null || o.get("primaryKey").isJsonNull() ? null : o.get("primaryKey").getAsString();
            for (JsonElement f : o.getAsJsonArray("fields")) {
                FieldDef d = GSON.fromJson(f, FieldDef.class);
                t.fields.put(d.name, d);
            }
            for (int i = 0; i < o.getAsJsonArray("rows").size(); i++) t.rows.add(new Row(t.name));
            into.put(t.name, t);
        }
        for (TableDef t : into.values()) {
            JsonArray rows = tables.getAsJsonObject(t.name).getAsJsonArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                JsonObject row = rows.get(i).getAsJsonObject();
                for (FieldDef d : t.fields.values()) {
                    if (row.has(d.name)) t.rows.get(i).values.put(d.name, decode(row.get(d.name), d.kind, d, into));
                }
            }
        }
        return root.get("schemaVersion").getAsLong();
    }

    private static Object decode(JsonElement e, String kind, FieldDef d, Map<String, TableDef> tables) {
        if (e == null || e.isJsonNull()) return null;
        switch (kind) {
            case "object":
                TableDef t = tables.get(d.target);
                return t == null || e.getAsInt() >= t.rows.size() ? null : t.rows.get(e.getAsInt());
            case "list":
                List<Object> list = new ArrayList<>();
                for (JsonElement x : e.getAsJsonArray()) {
                    Object y = decode(x, d.elem, d, tables);
                    if (y != null || !"object".equals(d.elem)) list.add(y);
                }
                return list;
            case "date": return new Date(e.getAsLong());
            case "bool": return e.getAsBoolean();
            case "string": return e.getAsString();
            case "int": return e.getAsLong();
            default: return e.getAsDouble();
        }
    }

    /** Links and list entries pointing at removed rows are dropped (DynamicRealm.delete). */
    static void unlink(Map<String, TableDef> tables, Set<Row> dead) {
        for (TableDef t : tables.values()) {
            for (Row r : t.rows) {
                for (Map.Entry<String, Object> e : r.values.entrySet()) {
                    if (e.getValue() instanceof List) ((List<?>) e.getValue()).removeIf(dead::contains);
                    else if (dead.contains(e.getValue())) e.setValue(null);
                }
            }
        }
    }
}
