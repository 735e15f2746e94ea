// Stand-in for firebase-database's DataSnapshot: an immutable copy of a node.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** Maps as HashMaps, leaves as String, Long, Double or Boolean; null when absent. */
    public Object getValue() {
        return copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        // Any leaf becomes its String form here; the real mapper throws DatabaseException when the
        // stored value is not a String.
        if (type == String.class) return (T) String.valueOf(value);
        if (type == Long.class) return (T) Long.valueOf(((Number) value).longValue());
        if (type == Integer.class) return (T) Integer.valueOf(((Number) value).intValue());
        if (type == Double.class) return (T) Double.valueOf(((Number) value).doubleValue());
        if (type == Boolean.class) return (T) value;
        if (!(value instanceof Map)) throw new DatabaseException("Can't convert " + value + " to " + type.getName());
        try {
            T object = type.getConstructor().newInstance();
            // Only public non-static fields are filled, and nested maps are assigned unconverted;
            // the real mapper also uses setters and converts nested values to the field's type.
            for (Field f : type.getFields()) {
                Object v = ((Map<String, Object>) value).get(f.getName());
                if (v == null || Modifier.isStatic(f.getModifiers())) continue;
                f.set(object, f.getType() == String.class ? String.valueOf(v) : v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(e.toString());
        }
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }
}
