/*
 * Counts one more completed review on the review document and merges the activity, as one atomic
 * Firestore batch function; no course timestamp is touched.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

class AddUserActivityReviewBatch(
    private val userReviewDocRef: DocumentReference,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        // This fails the whole batch if the review document does not exist.
        batch.update(
            userReviewDocRef,
            "completedReview", FieldValue.increment(1)
        )
        batch.set(userActivityDocRef, userActivity, SetOptions.merge())
    }
}
