/*
 * Creates a user review document and an activity document together in one Firestore batch
 * function; both set calls replace any existing document at those paths entirely.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.WriteBatch

class AddUserActivityReviewAndReviewBatch(
    private val userReviewDocRef: DocumentReference,
    private val userReview: HashMap<String, Any>,
    private val userActivityDocRef: DocumentReference,
    private val userActivity: HashMap<String, Any>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.set(userReviewDocRef, userReview)
        batch.set(userActivityDocRef, userActivity)
    }
}
