// Stand-in for Cloud Firestore's DocumentSnapshot (in-memory replacement): one document's data at
// the time it was read; getters hand out copies.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore firestore;
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) CustomClassMapper.copy(data);
    }

    @org.jetbrains.annotations.Nullable
    public Object get(String field) {
        // Only a top-level key is looked up here, whereas Firestore reads a dotted name such as
        // "a.b" as a path into nested maps.
        return data == null ? null : CustomClassMapper.copy(data.get(field));
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : CustomClassMapper.convert(CustomClassMapper.copy(data), valueType);
    }
}
