/*
 * Stand-in for the Firebase Realtime Database: an in-process replacement. One tree that every
 * getInstance() shares is the server. Nodes are immutable sorted maps (a write copies the maps on
 * its path), leaves are String, Boolean, Long or Double, and empty nodes vanish. Listeners are
 * called on the main thread, posted after the registering call has returned; each write posts one
 * dispatch that compares every listener's last answer with the new tree.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Keys that are 32-bit integers come first in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private Object mRoot;
    private long mVersion;
    private final List<Registration> mRegistrations = new ArrayList<>();
    private long mLastPushTime;
    private long mPushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference("").child(path);
    }

    /** For tests: empties the tree and drops every listener. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.mRoot = null;
            for (Registration r : INSTANCE.mRegistrations) r.mActive = false;
            INSTANCE.mRegistrations.clear();
        }
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[0-9]{1,10}")) return null;
        long l = Long.parseLong(key);
        return l == (int) l ? (int) l : null;
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object get(Object node, String path) {
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = set(map.get(segs[i]), segs, i + 1, value);
        if (child == null) map.remove(segs[i]);
        else map.put(segs[i], child);
        return map.isEmpty() ? null : map;
    }

    synchronized String newPushKey() {
        mLastPushTime = Math.max(System.currentTimeMillis(), mLastPushTime);
        mPushCount++;
        // Push keys here end in a running count of every key pushed. Firebase fills those last 12
        // characters with random ones and increments them only for pushes within the same
        // millisecond. Both ways keep later pushes sorting after earlier ones.
        return encode(mLastPushTime, 8) + encode(mPushCount, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    /** Stores an already converted value (null removes) and posts the dispatch of its events. */
    synchronized void write(String path, Object value) {
        mRoot = set(mRoot, segments(path), 0, value);
        final Object root = mRoot;
        final long version = ++mVersion;
        post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : registrations()) {
                    if (r.mStarted && r.mVersion < version) r.deliver(root, version);
                }
            }
        });
    }

    synchronized void register(Query query, Object listener, boolean single) {
        final Registration r = new Registration(query, listener, single);
        final Object root = mRoot;
        final long version = mVersion;
        mRegistrations.add(r);
        post(new Runnable() {
            @Override
            public void run() {
                r.mStarted = true;
                r.deliver(root, version);
            }
        });
    }

    synchronized void unregister(String path, Object listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration r = mRegistrations.get(i);
            if (r.mListener == listener && r.mQuery.mPath.equals(path)) {
                r.mActive = false;
                mRegistrations.remove(i);
            }
        }
    }

    private synchronized List<Registration> registrations() {
        return new ArrayList<>(mRegistrations);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One listener on one query; keeps the last answer it was given to find what changed. */
    private class Registration {
        final Query mQuery;
        final Object mListener;
        final boolean mSingle;
        boolean mActive = true;
        boolean mStarted;
        long mVersion = -1;
        Object mLast;

        Registration(Query query, Object listener, boolean single) {
            mQuery = query;
            mListener = listener;
            mSingle = single;
        }

        void deliver(Object root, long version) {
            if (!mActive) return;
            Object view = mQuery.view(get(root, mQuery.mPath));
            Object last = mLast;
            boolean first = mVersion < 0;
            mLast = view;
            mVersion = version;
            String key = mQuery.keyOfPath();
            if (mListener instanceof ValueEventListener) {
                if (mSingle) unregister(mQuery.mPath, mListener);
                if (first || !equal(last, view)) {
                    ((ValueEventListener) mListener).onDataChange(new DataSnapshot(key, view));
                }
                return;
            }
            // This stub never calls onChildMoved, not even when a child's place changes in an
            // ordered query, where Firebase calls it; listeners here see only removed, added and
            // changed children.
            ChildEventListener listener = (ChildEventListener) mListener;
            Map<?, ?> before = last instanceof Map ? (Map<?, ?>) last : new TreeMap<String, Object>();
            Map<?, ?> after = view instanceof Map ? (Map<?, ?>) view : new TreeMap<String, Object>();
            for (Map.Entry<?, ?> e : before.entrySet()) {
                if (!after.containsKey(e.getKey()) && mActive) {
                    listener.onChildRemoved(new DataSnapshot((String) e.getKey(), e.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<?, ?> e : after.entrySet()) {
                String childKey = (String) e.getKey();
                if (!mActive) return;
                if (!before.containsKey(childKey)) {
                    listener.onChildAdded(new DataSnapshot(childKey, e.getValue()), previous);
                } else if (!equal(before.get(childKey), e.getValue())) {
                    listener.onChildChanged(new DataSnapshot(childKey, e.getValue()), previous);
                }
                previous = childKey;
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
