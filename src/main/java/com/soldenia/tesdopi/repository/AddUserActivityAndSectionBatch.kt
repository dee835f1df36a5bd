/*
 * Creates the user's section and activity documents in one Firestore batch function and, in the
 * same commit, refreshes lastUpdate on the course document.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.WriteBatch

class AddUserActivityAndSectionBatch(
    private val userSectionDocRef: DocumentReference,
    private val userSection: HashMap<String, Any?>,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>,
    private val userCourseDocRef: DocumentReference
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.set(userSectionDocRef, userSection)
        batch.set(userActivityDocRef, userActivity)
        // This uses update, not set, so the whole batch fails if the course document does not
        // exist yet, and the section and activity writes are not kept either.
        batch.update(
            userCourseDocRef,
            "lastUpdate", FieldValue.serverTimestamp()
        )
    }
}
