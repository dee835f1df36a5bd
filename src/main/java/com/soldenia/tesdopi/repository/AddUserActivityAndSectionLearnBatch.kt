/*
 * Counts a learn completion on the course, creates the section and merges the activity, as one
 * atomic Firestore batch function.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

class AddUserActivityAndSectionLearnBatch(
    private val userCourseDocRef: DocumentReference,
    private val userSectionDocRef: DocumentReference,
    private val userSection: HashMap<String, Any>,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        // Server-side +1, so concurrent completions are not lost; a missing course document fails
        // the whole batch.
        batch.update(
            userCourseDocRef,
            "completedLearn", FieldValue.increment(1)
        )
        batch.set(userSectionDocRef, userSection)
        // merge keeps activity fields absent from userActivity.
        batch.set(userActivityDocRef, userActivity, SetOptions.merge())
        batch.update(
            userCourseDocRef,
            "lastUpdate", FieldValue.serverTimestamp()
        )
    }
}
