/*
 * Stand-in for the Firebase Realtime Database query: a node path with an order (by key, or by
 * one child's value), equalTo/startAt filters and a limit, answered from the in-process tree of
 * FirebaseDatabase. Values order as the service does: null, false, true, numbers, strings, nodes;
 * ties by key.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String mPath;
    private String mOrderChild;
    private boolean mHasEqual;
    private Object mEqual;
    private String mStart;
    private int mFirst;
    private int mLast;

    Query(String path) {
        mPath = path;
    }

    private Query copy() {
        Query q = new Query(mPath);
        q.mOrderChild = mOrderChild;
        q.mHasEqual = mHasEqual;
        q.mEqual = mEqual;
        q.mStart = mStart;
        q.mFirst = mFirst;
        q.mLast = mLast;
        return q;
    }

    /**
     * A second orderBy call here replaces the first, where Firebase throws an
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String path) {
        Query q = copy();
        q.mOrderChild = path;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.mOrderChild = null;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.mHasEqual = true;
        q.mEqual = value;
        return q;
    }

    /**
     * With key order this compares "true" or "false" as a key string; Firebase throws an
     * IllegalArgumentException for a non-string value combined with orderByKey.
     */
    public Query equalTo(boolean value) {
        Query q = copy();
        q.mHasEqual = true;
        q.mEqual = value;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.mStart = value;
        return q;
    }

    /**
     * A limit of zero or less means no limit here, and limitToFirst and limitToLast can both
     * apply; Firebase throws an IllegalArgumentException for a non-positive limit or a second
     * limit.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.mFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.mLast = limit;
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unregister(mPath, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unregister(mPath, listener);
    }

    String keyOfPath() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** The node as this query sees it: the node itself, or its chosen children in query order. */
    Object view(Object node) {
        boolean plain = mOrderChild == null && !mHasEqual && mStart == null && mFirst == 0 && mLast == 0;
        if (plain || !(node instanceof Map)) return node;
        List<Map.Entry<?, ?>> entries = new ArrayList<Map.Entry<?, ?>>(((Map<?, ?>) node).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<?, ?>>() {
            @Override
            public int compare(Map.Entry<?, ?> a, Map.Entry<?, ?> b) {
                int c = compareOrderValues(orderValue(a), orderValue(b));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare((String) a.getKey(), (String) b.getKey());
            }
        });
        List<Map.Entry<?, ?>> kept = new ArrayList<>();
        for (Map.Entry<?, ?> e : entries) {
            Object v = orderValue(e);
            if (mHasEqual && compareOrderValues(v, mEqual) != 0) continue;
            if (mStart != null && compareOrderValues(v, mStart) < 0) continue;
            kept.add(e);
        }
        if (mFirst > 0 && kept.size() > mFirst) kept = kept.subList(0, mFirst);
        if (mLast > 0 && kept.size() > mLast) kept = kept.subList(kept.size() - mLast, kept.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : kept) result.put((String) e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<?, ?> entry) {
        return mOrderChild == null ? entry.getKey() : FirebaseDatabase.get(entry.getValue(), mOrderChild);
    }

    private int compareOrderValues(Object a, Object b) {
        if (mOrderChild == null) return FirebaseDatabase.KEY_ORDER.compare((String) a, String.valueOf(b));
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
