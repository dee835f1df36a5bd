/*
 * Keeps one Firestore snapshot listener on a library document and republishes each snapshot as a
 * Libraries value through a single LiveData, which the exam screen observes for its lesson body.
 * Each new id swaps the listener, and onCleared removes the last one.
 */
package com.soldenia.tesdopi.view.exam

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.model.Libraries
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

// viewmodel for the exam contain screen
class ExamContainViewModel : ExamBaseViewModel() {
    override val TAG = "EXAM_CONTAIN_VM"
    private val firestoreRepository = FirestoreRepository()
    /**
     * One LiveData serves every call. Each call with a non-empty id replaces the listener feeding
     * it.
     */
    private val librariesData = MutableLiveData<Libraries>()
    private var librariesListener: ListenerRegistration? = null

    override fun onCleared() {
        librariesListener?.remove()
        librariesListener = null
        super.onCleared()
    }


    fun getLibraryData(tesLibId:String): LiveData<Libraries> {
        // An empty id keeps the current listener and returns the LiveData with whatever it last
        // held.
        if(tesLibId.isNotEmpty()) {
            // Removing the old registration first means only the latest document can write into
            // librariesData.
            librariesListener?.remove()
            librariesListener = firestoreRepository.getLibraryById(tesLibId).addSnapshotListener(object: EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                    // On a listen error nothing is emitted, so observers keep the previous value.
                    if (error != null) {
                        Log.w(TAG, "Listen failed.", error)
                        return
                    }

                    // A missing document or a failed conversion still emits this empty object, so
                    // observers get a value to branch on.
                    var libraries = Libraries()

                    if (snapshot != null && snapshot.exists()) {
                        try {
                            libraries = snapshot.toObject(Libraries::class.java)!!
                        } catch (ex: RuntimeException) {
                            Log.w(TAG, "error deserialize libraries: " + snapshot.id)
                            Log.w(TAG, "reason: ", ex)
                        }
                    } else {
                        Log.d(TAG, "Current data: null")
                    }

                    librariesData.value = libraries
                }
            })
        }
        return librariesData
    }
}
