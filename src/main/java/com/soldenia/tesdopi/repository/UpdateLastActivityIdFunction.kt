/*
 * Adds two writes to a caller's WriteBatch: merges the given fields into the user section document
 * and stamps the user course document's lastUpdate with server time, so both commit or fail with
 * that batch.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

internal class UpdateLastActivityIdFunction(
    private val userSectionDocRef: DocumentReference,
    private val data: HashMap<String, Any>,
    private val userCourseDocRef: DocumentReference
): WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        // merge data into user section document
        batch.set(userSectionDocRef, data, SetOptions.merge())
        // update user course's last update
        batch.update(userCourseDocRef, "lastUpdate", FieldValue.serverTimestamp())
    }
}
