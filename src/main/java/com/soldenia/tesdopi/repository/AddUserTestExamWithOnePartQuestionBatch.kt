/*
 * Creates a user test exam document and one exam question document in a single Firestore batch
 * function; set replaces whatever was stored at either path, and both commit or neither does.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.WriteBatch

class AddUserTestExamWithOnePartQuestionBatch(
    private val userTestExamDocRef: DocumentReference,
    private val userTestExam: HashMap<String, Any>,
    private val userExamQuestionDocRef: DocumentReference,
    private val userExamQuestion: HashMap<String, Any>
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.set(userTestExamDocRef, userTestExam)
        batch.set(userExamQuestionDocRef, userExamQuestion)
    }
}
