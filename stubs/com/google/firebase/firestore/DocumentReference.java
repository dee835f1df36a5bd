// Stand-in for Cloud Firestore's DocumentReference (in-memory replacement).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, false));
    }

    /**
     * The task is already finished when returned; the library's task completes later, after the
     * read.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    public Task<Void> set(Object data) {
        return new WriteBatch(firestore).set(this, data).commit();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return new WriteBatch(firestore).set(this, data, options).commit();
    }

    public Task<Void> update(String field, Object value) {
        return new WriteBatch(firestore).update(this, field, value).commit();
    }

    public Task<Void> update(Map<String, Object> data) {
        return new WriteBatch(firestore).update(this, data).commit();
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(() -> firestore.read(path), listener);
    }
}
