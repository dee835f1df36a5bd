// Stand-in for Cloud Firestore's listener handle (in-memory replacement).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
