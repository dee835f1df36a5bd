/*
 * Adds the day to the track's activeDates and refreshes lastUpdate inside a caller's WriteBatch;
 * arrayUnion leaves the array unchanged when the day is already there.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.WriteBatch

internal class UpdateUserTrackDateFunction(
    private val docRef: DocumentReference,
    private val date: Int
): WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.update(docRef, "activeDates", FieldValue.arrayUnion(date))
        batch.update(docRef, "lastUpdate", FieldValue.serverTimestamp())
    }
}
