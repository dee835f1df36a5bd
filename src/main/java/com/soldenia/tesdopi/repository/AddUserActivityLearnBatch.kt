/*
 * Counts one more learn completion on both the user's course and section and merges the activity,
 * in one atomic Firestore batch function.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

class AddUserActivityLearnBatch (
    private val userCourseDocRef: DocumentReference,
    private val userSectionDocRef: DocumentReference,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.update(
            userCourseDocRef,
            "completedLearn", FieldValue.increment(1)
        )
        // Unlike AddUserActivityAndSectionLearnBatch, the section must already exist here, since
        // update fails the batch otherwise.
        batch.update(
            userSectionDocRef,
            "completedLearn", FieldValue.increment(1)
        )
        // merge keeps stored activity fields that are not in userActivity.
        batch.set(userActivityDocRef, userActivity, SetOptions.merge())
        batch.update(
            userCourseDocRef,
            "lastUpdate", FieldValue.serverTimestamp()
        )
    }
}
