/*
 * Merges the user document and its device record in one atomic Firestore batch function, so
 * repeated calls keep stored fields that the new data omits.
 */
package com.soldenia.tesdopi.repository

import com.soldenia.tesdopi.model.UserDevices
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch

class AddUserBatch(
    private val userDocRef: DocumentReference,
    private val userData: HashMap<String, Any>,
    private val userDeviceDocRef: DocumentReference,
    private val userDeviceData: UserDevices
) : WriteBatch.Function {
    override fun apply(batch: WriteBatch) {
        batch.set(userDocRef, userData, SetOptions.merge())
        // UserDevices is passed as an object, so Firestore maps its properties to document fields.
        batch.set(userDeviceDocRef, userDeviceData, SetOptions.merge())
    }
}
