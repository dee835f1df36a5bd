/*
 * Exposes the current user's saved answers for one test exam as LiveData, filled by a Firestore
 * snapshot listener. The query is narrowed to one versionCount and the signed-in userId. Each
 * snapshot is rebuilt into a map from questionId to document data, which is the shape the view
 * holder reads as answerData. The listener registration is kept so that only one listener runs at
 * a time, and it is removed when the ViewModel is cleared.
 */
package com.soldenia.tesdopi.view.exam

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.firestore.ListenerRegistration
import com.soldenia.tesdopi.repository.FirestoreRepository

class ExamReviewAnswerViewModel: ExamBaseViewModel() {
    override val TAG: String = "EXAM_REVIEW_ANSWER_VM"
    val firestoreRepository = FirestoreRepository()
    /**
     * A null value signals that the listener failed, which is distinct from an empty map meaning
     * no answers were found.
     */
    private val testExamAnswer = MutableLiveData<MutableMap<String, Any>?>()
    private var testExamAnswerListener: ListenerRegistration? = null

    /**
     * Each call replaces the previous snapshot listener but returns the same LiveData. Observers get
     * an update every time the matching documents change.
     */
    fun getUserTestExamAnswer(testExamId: String, version: Int): LiveData<MutableMap<String, Any>?> {
        // Removing the old registration first keeps one listener per ViewModel, so an earlier
        // query for another version stops writing into the same LiveData.
        testExamAnswerListener?.remove()
        testExamAnswerListener = firestoreRepository.getUserTestQuestions(testExamId)
            .whereEqualTo("versionCount", version)
            .whereEqualTo("userId", firestoreRepository.userId())
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.w(TAG, "Listen failed.", error)
                    testExamAnswer.value = null
                    return@addSnapshotListener
                }
                // Answers keyed by question id
                val data = mutableMapOf<String,Any>()
                for(doc in value!!){
                    if (doc.contains("questionId")){
                        try {
                            // A non-string questionId makes the cast throw ClassCastException, a
                            // RuntimeException, so that document is logged and skipped while the
                            // rest are still kept.
                            val field = doc.get("questionId") as String
                            data[field] = doc.data
                        } catch (e: RuntimeException){
                            Log.d(TAG, "error converting field questionId to String for doc: ${doc.id}. reason: ", e)
                        }
                    }
                }
                testExamAnswer.value = data
            }
        return testExamAnswer
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the Firestore listener together with the ViewModel so it stops delivering updates
        // once the screen is gone.
        testExamAnswerListener?.remove()
        testExamAnswerListener = null
    }
}
