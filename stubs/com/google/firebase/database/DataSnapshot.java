/*
 * Stand-in for the Firebase Realtime Database snapshot: an immutable node (or leaf) of the
 * in-process tree with its key; a query's answer holds its children in query order.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /** null, String, Boolean, Long, Double, or a Map of the children for a node. */
    public Object getValue() {
        return ValueMapper.fromStore(mValue, Object.class);
    }

    /** The node as an instance of the class; DatabaseException when it cannot become one. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.fromStore(mValue, valueType);
    }

    public DataSnapshot child(String path) {
        String[] segments = path.split("/");
        return new DataSnapshot(segments[segments.length - 1], FirebaseDatabase.get(mValue, path.replaceAll("^/+|/+$", "")));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + mKey + ", value = " + mValue + " }";
    }
}
