// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): one in-memory
// tree per database URL; listeners are called on the main thread, as the SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> DATABASES = new HashMap<>();
    /**
     * The data lives only in this process's memory: nothing is synced to a server or kept across
     * restarts, as the real SDK does.
     */
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        Map<String, Object> seen = new LinkedHashMap<>();

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return forOrigin(origin(app.getOptions().getDatabaseUrl()));
    }

    private static synchronized FirebaseDatabase forOrigin(String origin) {
        return DATABASES.computeIfAbsent(origin, k -> new FirebaseDatabase());
    }

    private static String origin(String url) {
        // With no database URL, every app shares the database keyed by the empty origin; the real
        // SDK throws a DatabaseException asking for a database URL.
        if (url == null) return "";
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        String path = URI.create(url).getPath();
        path = path.replaceAll("^/+|/+$", "");
        // Any URL is accepted and gets the database of its own origin; the real SDK throws a
        // DatabaseException when the URL does not match the app's configured database URL.
        return new DatabaseReference(forOrigin(origin(url)), path);
    }

    @SuppressWarnings("unchecked")
    private synchronized Object read(String path) {
        Object node = root;
        if (path.isEmpty()) return root.isEmpty() ? null : root;
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        Object stored = store(value);
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) root.putAll((Map<String, Object>) stored);
        } else {
            Map<String, Object> node = root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (stored == null) node.remove(parts[parts.length - 1]);
            else node.put(parts[parts.length - 1], stored);
        }
        for (Registration r : new ArrayList<>(registrations)) {
            if (path.startsWith(r.query.path) || r.query.path.startsWith(path)) deliver(r);
        }
    }

    /** The tree's own form of a value: TreeMaps, Strings, Longs, Doubles and Booleans. */
    @SuppressWarnings("unchecked")
    private static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short) return ((Number) value).longValue();
        if (value instanceof Number) return ((Number) value).doubleValue();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object v = store(e.getValue());
                if (v != null) map.put(e.getKey(), v);
            }
        } else {
            try {
                for (Field f : value.getClass().getFields()) {
                    Object v = Modifier.isStatic(f.getModifiers()) ? null : store(f.get(value));
                    if (v != null) map.put(f.getName(), v);
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException(e.toString());
            }
        }
        return map.isEmpty() ? null : map;
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        registrations.add(r);
        deliver(r);
    }

    synchronized void unlisten(Object listener) {
        // Removes the listener from every query it was added to; the real SDK removes it only from
        // the query on which removeEventListener is called.
        registrations.removeIf(r -> r.listener == listener);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Registration r) {
        Object value = r.query.select(read(r.query.path));
        String key = r.query.path.isEmpty() ? null : r.query.path.substring(r.query.path.lastIndexOf('/') + 1);
        if (r.once) registrations.remove(r);
        if (r.listener instanceof ValueEventListener) {
            DataSnapshot snapshot = new DataSnapshot(key, value);
            main.post(() -> {
                if (r.once || registrations.contains(r)) ((ValueEventListener) r.listener).onDataChange(snapshot);
            });
            return;
        }
        Map<String, Object> now = value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<>();
        Map<String, Object> before = r.seen;
        r.seen = now;
        ChildEventListener listener = (ChildEventListener) r.listener;
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
            String after = previous;
            if (!before.containsKey(e.getKey())) {
                main.post(() -> { if (registrations.contains(r)) listener.onChildAdded(child, after); });
            } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                main.post(() -> { if (registrations.contains(r)) listener.onChildChanged(child, after); });
            }
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
                main.post(() -> { if (registrations.contains(r)) listener.onChildRemoved(child); });
            }
        }
    }
}
