/*
 * Adds two writes to a caller's WriteBatch: merges the answer map into the user activity document
 * and raises the section's completedDiagnose by one, so every apply counts once more, even for the
 * same question.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

internal class UpdateUserActivityDiagnoseFunction(
    private val userActivityDocRef: DocumentReference,
    private val userQuestion: HashMap<String, Any>,
    private val userSectionDocRef: DocumentReference
): WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        // set user activity document
        batch.set(userActivityDocRef, userQuestion, SetOptions.merge())
        // increment user section's completedDiagnose
        batch.update(userSectionDocRef, "completedDiagnose", FieldValue.increment(1))
    }
}
