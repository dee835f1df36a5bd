/*
 * Swaps a leaderboard entry in one Firestore batch function: it deletes one document and creates
 * another, and both changes commit together or not at all.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.WriteBatch

class ExchangeLeaderboardItemBatch (
    private val deleteDocRef: DocumentReference,
    private val addDocRef: DocumentReference,
    private val itemToAdd: HashMap<String, Any>
) : WriteBatch.Function{
    override fun apply(batch: WriteBatch) {
        batch.delete(deleteDocRef)
        batch.set(addDocRef, itemToAdd)
    }
}
