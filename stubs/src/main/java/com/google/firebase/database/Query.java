// Stand-in for firebase-database's Query: children ordered by key, endAt and limitToLast, with
// listeners that hear every later change under the path.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    final String endAt;
    final int limitToLast;

    Query(FirebaseDatabase database, String path, String endAt, int limitToLast) {
        this.database = database;
        this.path = path;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    /**
     * Every query here is already ordered by key, so endAt and limitToLast act the same with or
     * without this call; the real SDK orders by priority unless told otherwise.
     */
    public Query orderByKey() {
        return this;
    }

    public Query endAt(String key) {
        return new Query(database, path, key, limitToLast);
    }

    /**
     * A limit of zero or less means no limit here; the real SDK throws IllegalArgumentException
     * for it.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, endAt, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(listener);
    }

    /** The node at the path, with this query's window applied to its children. */
    @SuppressWarnings("unchecked")
    Object select(Object node) {
        if (!(node instanceof Map) || (endAt == null && limitToLast <= 0)) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) node).entrySet()) {
            if (endAt == null || e.getKey().compareTo(endAt) <= 0) entries.add(e);
        }
        if (limitToLast > 0 && entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }
}
