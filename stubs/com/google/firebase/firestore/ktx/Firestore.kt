// Stand-in for firebase-firestore-ktx: `Firebase.firestore` gives the in-memory Firestore replacement.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
