/*
 * Adds two writes to a caller's WriteBatch: merges the answer into the exam question document and
 * raises the exam's questionProgress by one, so applying it twice for one question counts it
 * twice.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

internal class UpdateUserExamQuestionFunction(
    private val userQuestionDocRef: DocumentReference,
    private val userQuestion: HashMap<String, Any>,
    private val testExamDocRef: DocumentReference
): WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        // set user exam question document
        batch.set(userQuestionDocRef, userQuestion, SetOptions.merge())
        // increment test exam's question progress
        batch.update(testExamDocRef, "questionProgress", FieldValue.increment(1))
    }
}
