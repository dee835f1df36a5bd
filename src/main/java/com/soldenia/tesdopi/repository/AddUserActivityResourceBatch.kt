/*
 * Counts a completed resource on the user's section, merges the activity and refreshes the
 * course's lastUpdate, all in one atomic Firestore batch function.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

class AddUserActivityResourceBatch(
    private val userSectionDocRef: DocumentReference,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>,
    private val userCourseDocRef: DocumentReference
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        // Only the section counter changes here; the course gets no completion increment, just the
        // timestamp below.
        batch.update(
            userSectionDocRef,
            "completedResource", FieldValue.increment(1)
        )
        batch.set(userActivityDocRef, userActivity, SetOptions.merge())
        batch.update(
            userCourseDocRef,
            "lastUpdate", FieldValue.serverTimestamp()
        )
    }
}
