// Stand-in for Cloud Firestore's WriteBatch (in-memory replacement): writes are applied in order
// and all at once on commit; an update of a missing document fails the whole batch.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    public interface Function {
        void apply(WriteBatch batch);
    }

    private static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;

    private final FirebaseFirestore firestore;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        return add(ref, SET, data);
    }

    public WriteBatch set(DocumentReference ref, Object data, SetOptions options) {
        return add(ref, MERGE, data);
    }

    public WriteBatch update(DocumentReference ref, String field, Object value) {
        return add(ref, UPDATE, Collections.singletonMap(field, value));
    }

    WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        return add(ref, UPDATE, data);
    }

    public WriteBatch delete(DocumentReference ref) {
        return add(ref, DELETE, Collections.emptyMap());
    }

    /**
     * This is package-private, so only runBatch commits, whereas Firestore's commit() is public
     * and throws if the batch is committed again or written to after commit; neither check is made
     * here.
     */
    Task<Void> commit() {
        try {
            firestore.commit(writes);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private WriteBatch add(DocumentReference ref, int kind, Object data) {
        Object value = CustomClassMapper.serialize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        writes.add(new Write(ref.getPath(), kind, (Map<String, Object>) value));
        return this;
    }

    static final class Write {
        final String path;
        private final int kind;
        private final Map<String, Object> data;

        Write(String path, int kind, Map<String, Object> data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }

        /** The document after this write, or null when it is deleted. */
        @SuppressWarnings("unchecked")
        Map<String, Object> apply(Map<String, Object> old, Timestamp now) throws FirebaseFirestoreException {
            if (kind == DELETE) return null;
            if (kind != UPDATE) return (Map<String, Object>) resolve(data, old, kind == MERGE, now);
            if (old == null) throw new FirebaseFirestoreException("No document to update: " + path);
            Map<String, Object> result = new HashMap<>(old);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                // The field name is stored as one top-level key, whereas Firestore's update splits
                // a dotted name such as "a.b" into a path to a nested field.
                result.put(e.getKey(), resolve(e.getValue(), old.get(e.getKey()), false, now));
            }
            return result;
        }

        /** Resolves FieldValue sentinels against the old value; merge keeps old map entries. */
        @SuppressWarnings("unchecked")
        private static Object resolve(Object value, Object old, boolean merge, Timestamp now) {
            if (value instanceof FieldValue) return ((FieldValue) value).apply(old, now);
            if (!(value instanceof Map)) return value;
            Map<String, Object> oldMap = merge && old instanceof Map ? (Map<String, Object>) old : null;
            HashMap<String, Object> result = oldMap == null ? new HashMap<>() : new HashMap<>(oldMap);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                result.put(e.getKey(), resolve(e.getValue(), oldMap == null ? null : oldMap.get(e.getKey()), merge, now));
            }
            return result;
        }
    }
}
