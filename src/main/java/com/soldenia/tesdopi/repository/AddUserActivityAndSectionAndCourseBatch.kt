/*
 * Creates the user's course, section and activity documents as one Firestore batch function, so
 * all writes commit together or not at all.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.WriteBatch

class AddUserActivityAndSectionAndCourseBatch(
    private val userCourseDocRef: DocumentReference,
    private val userCourse: HashMap<String, Any?>,
    private val userSectionDocRef: DocumentReference,
    private val userSection: HashMap<String, Any?>,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.set(userCourseDocRef, userCourse)
        batch.set(userSectionDocRef, userSection)
        batch.set(userActivityDocRef, userActivity)
        // This runs after the course set in the same batch, so the server timestamp lands on the
        // freshly written course document instead of being replaced by it.
        batch.update(
            userCourseDocRef,
            "lastUpdate", FieldValue.serverTimestamp()
        )
    }
}
