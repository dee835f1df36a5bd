/*
 * Loads the solution library shown on the answer sheet, alongside the section lookups inherited
 * from the exam base view model. getLibraryData attaches a Firestore snapshot listener to the
 * library document. It republishes each snapshot into one LiveData, which the activity observes.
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

class ExamAnswerSheetViewModel : ExamBaseViewModel() {
    override val TAG = "EXAM_MODEL_ANSWER_VM"
    /**
     * Created lazily on the first getLibraryData call, separate from the inherited firestore
     * repository.
     */
    private val firestoreRepository by lazy {
        FirestoreRepository()
    }
    private val librariesData = MutableLiveData<Libraries>()

    fun getLibraryData(tesLibId: String): LiveData<Libraries> {
        val docRef = firestoreRepository.getLibraryById(tesLibId)
        docRef.addSnapshotListener(object: EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                // On a listen error the LiveData keeps its last value, unlike the base class
                // listeners, which post null.
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return
                }
                // Starts from an empty Libraries object. A missing document or a failed
                // deserialization therefore still emits this default object rather than null.
                var libraries = Libraries()
                if (snapshot != null && snapshot.exists()) {
                    try {
                        libraries = snapshot.toObject(Libraries::class.java)!!
                    }catch (e: RuntimeException){
                        Log.w(TAG, "error deserialize library: ${snapshot.id}")
                        Log.w(TAG, "reason: ", e)
                    }
                } else {
                    Log.d(TAG, "Current data: null");
                }
                librariesData.value = libraries
            }
        })
        return librariesData
    }
}
