// Stand-in for Cloud Firestore (an in-memory document store replacing the served database): documents
// and sub-collections by path, atomic batches, and snapshot listeners that fire at once and again on
// every change, on the main looper. The store starts from the JSON seed file named by the system
// property "tesdopi.seed" (see README); tests reset it with resetForTests(json).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class FirebaseFirestore {
    /** Where listener callbacks run: the main looper, as with Firebase. */
    static Executor mainThread = r -> new Handler(Looper.getMainLooper()).post(r);

    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Listener<?>> listeners = new ArrayList<>();

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            String seed = System.getProperty("tesdopi.seed");
            if (seed != null) {
                try {
                    instance.load(new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read Firestore seed " + seed, e);
                }
            }
        }
        return instance;
    }

    /** Empties the store, drops its listeners and loads the given seed JSON (none when null). */
    public static void resetForTests(String seedJson) {
        FirebaseFirestore f = getInstance();
        synchronized (f) {
            for (Listener<?> l : f.listeners) l.removed = true;
            f.listeners.clear();
            f.documents.clear();
            if (seedJson != null) f.load(seedJson);
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(null, collectionPath, false));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, path(null, documentPath, true));
    }

    public Task<Void> runBatch(WriteBatch.Function batchFunction) {
        WriteBatch batch = new WriteBatch(this);
        batchFunction.apply(batch);
        // The batch is applied before this returns, so the task is already complete, whereas
        // Firestore's task completes only once the server acknowledges the writes.
        return batch.commit();
    }

    /** Joins a relative path to base; a document path needs an even number of segments. */
    static String path(String base, String relative, boolean document) {
        if (relative == null) throw new NullPointerException("Provided path must not be null.");
        if (relative.contains("//")) throw new IllegalArgumentException("Invalid path (" + relative + "). Paths must not contain // in them.");
        StringBuilder sb = new StringBuilder(base == null ? "" : base);
        int segments = base == null ? 0 : base.split("/").length;
        for (String s : relative.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
            segments++;
        }
        if (segments == 0 || (segments % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection") + " reference. "
                    + (document ? "Document" : "Collection") + " references must have an " + (document ? "even" : "odd")
                    + " number of segments, but " + sb + " has " + segments);
        }
        return sb.toString();
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(this, path, documents.get(path));
    }

    synchronized QuerySnapshot query(Query query) {
        String prefix = query.path + "/";
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.subMap(prefix, prefix + '\uffff').entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0 && query.matches(e.getValue())) {
                docs.add(new QueryDocumentSnapshot(this, e.getKey(), e.getValue()));
            }
        }
        return new QuerySnapshot(query.order(docs));
    }

    /** Applies the writes in order, all or none, then tells the listeners whose results changed. */
    synchronized void commit(List<WriteBatch.Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
        Timestamp now = Timestamp.now();
        for (WriteBatch.Write w : writes) {
            Map<String, Object> old = changed.containsKey(w.path) ? changed.get(w.path) : documents.get(w.path);
            changed.put(w.path, w.apply(old, now));
        }
        for (Map.Entry<String, Map<String, Object>> e : changed.entrySet()) {
            if (e.getValue() == null) documents.remove(e.getKey());
            else documents.put(e.getKey(), e.getValue());
        }
        for (Listener<?> l : new ArrayList<>(listeners)) l.check();
    }

    synchronized <T> ListenerRegistration listen(Supplier<T> snapshot, EventListener<T> listener) {
        Listener<T> l = new Listener<>(snapshot, listener);
        listeners.add(l);
        l.check();
        return () -> {
            synchronized (FirebaseFirestore.this) {
                l.removed = true;
                listeners.remove(l);
            }
        };
    }

    private static final class Listener<T> {
        private final Supplier<T> snapshot;
        private final EventListener<T> listener;
        private Object last = this;
        volatile boolean removed;

        Listener(Supplier<T> snapshot, EventListener<T> listener) {
            this.snapshot = snapshot;
            this.listener = listener;
        }

        /** Posts the current snapshot if it differs from the one delivered last. */
        void check() {
            T value = snapshot.get();
            Object signature;
            if (value instanceof DocumentSnapshot) {
                signature = Arrays.asList(((DocumentSnapshot) value).path, ((DocumentSnapshot) value).data);
            } else {
                List<Object> docs = new ArrayList<>();
                for (QueryDocumentSnapshot d : (QuerySnapshot) value) docs.add(Arrays.asList(d.path, d.data));
                signature = docs;
            }
            if (signature.equals(last)) return;
            last = signature;
            mainThread.execute(() -> {
                // The error argument is always null here, so a listener's error branch never runs,
                // whereas Firestore can deliver a FirebaseFirestoreException such as a permission
                // failure.
                if (!removed) listener.onEvent(value, null);
            });
        }
    }

    private void load(String json) {
        try {
            JSONObject root = new JSONObject(json);
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String p = it.next();
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) fromJson(root.getJSONObject(p));
                documents.put(path(null, p, true), data);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad Firestore seed JSON: " + e.getMessage(), e);
        }
    }

    /** JSON to stored values; {"__timestamp": "ISO-8601 instant" or epoch seconds} is a Timestamp. */
    private static Object fromJson(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has("__timestamp")) {
                Object t = o.get("__timestamp");
                if (t instanceof Number) return new Timestamp(((Number) t).longValue(), 0);
                Instant instant = Instant.parse((String) t);
                return new Timestamp(instant.getEpochSecond(), instant.getNano());
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        if (v == JSONObject.NULL) return null;
        if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v;
    }
}
