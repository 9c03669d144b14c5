// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored fields of one model class, found by reflection: every field of the class and its
 * superclasses below RealmObject that is not static, transient or @Ignore and has a type the store
 * can keep (numbers, boolean, String, Date, links to model classes, RealmList of those).
 */
final class Model {

    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    final Class<?> type;
    final String name;
    final List<Field> fields = new ArrayList<>();
    private final Map<String, Field> byName = new HashMap<>();
    Field primaryKey;

    static Model of(Class<?> type) {
        return MODELS.computeIfAbsent(type, Model::new);
    }

    private Model(Class<?> type) {
        this.type = type;
        this.name = type.getSimpleName();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class) || kind(f) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                byName.put(f.getName(), f);
                if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
            }
        }
    }

    Field field(String fieldName) {
        Field f = byName.get(fieldName);
        if (f == null) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in class '" + name + "'.");
        return f;
    }

    static boolean required(Field f) {
        return f.getType().isPrimitive() || f.isAnnotationPresent(Required.class);
    }

    /** The schema entry of a field, as written to the file. */
    Store.FieldDef def(Field f) {
        Store.FieldDef d = new Store.FieldDef(f.getName(), kind(f), required(f));
        if ("object".equals(d.kind)) {
            d.target = f.getType().getSimpleName();
        } else if ("list".equals(d.kind)) {
            Class<?> e = elementType(f);
            d.elem = kind(e);
            d.target = "object".equals(d.elem) ? e.getSimpleName() : null;
        }
        return d;
    }

    /** The stored kind of a field, or null when the store cannot keep it. */
    static String kind(Field f) {
        String k = kind(f.getType());
        return "list".equals(k) && elementType(f) == null ? null : k;
    }

    static String kind(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
            return "int";
        }
        if (t == boolean.class || t == Boolean.class) return "bool";
        if (t == float.class || t == Float.class) return "float";
        if (t == double.class || t == Double.class) return "double";
        if (t == String.class) return "string";
        if (t == Date.class) return "date";
        if (RealmModel.class.isAssignableFrom(t)) return "object";
        if (RealmList.class.isAssignableFrom(t)) return "list";
        return null;
    }

    /** The element class of a RealmList field, if the store can keep it. */
    static Class<?> elementType(Field f) {
        Type g = f.getGenericType();
        if (g instanceof ParameterizedType) {
            Type a = ((ParameterizedType) g).getActualTypeArguments()[0];
            if (a instanceof Class && kind((Class<?>) a) != null && !"list".equals(kind((Class<?>) a))) return (Class<?>) a;
        }
        return null;
    }

    /** The model class a link or list of links points at, else null. */
    static Class<?> linkType(Field f) {
        String k = kind(f);
        Class<?> t = "list".equals(k) ? elementType(f) : f.getType();
        return t != null && RealmModel.class.isAssignableFrom(t) ? t : null;
    }

    RealmObject newInstance() {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an object of class " + name, e);
        }
    }

    static Object get(Field f, Object o) {
        try { return f.get(o); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /** Sets a value converted to the field's type; a value that does not fit is left out. */
    static void set(Field f, Object o, Object v) {
        Object value = convert(v, f.getType());
        if (value == null && (v != null || f.getType().isPrimitive())) return;
        try { f.set(o, value); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    static Object convert(Object v, Class<?> t) {
        if (v == null) return null;
        if (v instanceof Number && Arrays.asList("int", "float", "double").contains(kind(t))) {
            Number n = (Number) v;
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            return n.doubleValue();
        }
        if (v instanceof Date && t == Date.class) return new Date(((Date) v).getTime());
        if (v instanceof Boolean && (t == boolean.class || t == Boolean.class)) return v;
        return t.isInstance(v) ? v : null;
    }
}
