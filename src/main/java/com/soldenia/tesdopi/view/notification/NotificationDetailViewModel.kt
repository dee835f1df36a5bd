/*
 * Loads one notification document by its Firestore path and keeps it up to date through a snapshot
 * listener. getUserNotification starts the listener only while no value is held. Each snapshot of
 * an existing document is deserialized, given its document id and posted. The registration is
 * removed in onCleared.
 */
package com.soldenia.tesdopi.view.notification

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.soldenia.tesdopi.model.Notification
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

class NotificationDetailViewModel : ViewModel() {
    val TAG = "NotificationDetail_VM"

    private val firestoreRepository = FirestoreRepository()
    private val notification = MutableLiveData<Notification>()
    private var registration: ListenerRegistration? = null

    fun getUserNotification(path: String): LiveData<Notification> {
        if (notification.value == null) {
            fetchUserNotification(path)
        }
        return notification
    }

    private fun fetchUserNotification(path: String) {
        // An empty path starts nothing, and the LiveData stays empty.
        if (path.isNotEmpty()) {
            // Removing the earlier registration keeps at most one listener active when a fetch is
            // repeated before a value arrives.
            registration?.remove()
            // If getDocumentByPath returns null, no listener is added and registration becomes
            // null.
            registration = firestoreRepository.getDocumentByPath(path)?.addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        // Clearing the value lets a later getUserNotification call start a new
                        // fetch.
                        notification.value = null
                        return
                    } else {
                        // For a missing or deleted document nothing is posted, so observers keep
                        // the last notification.
                        if (snapshot != null && snapshot.exists()) {
                            try {
                                val notif = snapshot.toObject(Notification::class.java)
                                notif?.id = snapshot.id
                                notification.postValue(notif)
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize notification: ${snapshot.id}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onCleared() {
        registration?.remove()
        registration = null
        super.onCleared()
    }
}
