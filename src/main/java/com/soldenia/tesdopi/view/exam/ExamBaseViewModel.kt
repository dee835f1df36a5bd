/*
 * Shared base for exam screens, exposing three Firestore documents as LiveData: the section exam,
 * the test semester and the user's test exam. Each getter asks the repository for a document
 * reference and attaches a snapshot listener. The listener deserializes every update into its
 * model, stamps it with the document id and posts it to a LiveData held by this view model, which
 * the getter returns. Every listener registration is kept in one list and removed in onCleared,
 * tying the listeners to the view model's lifetime.
 */
package com.soldenia.tesdopi.view.exam

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.SectionExam
import com.soldenia.tesdopi.model.TestSemester
import com.soldenia.tesdopi.model.UserSectionTestExam
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

open class ExamBaseViewModel : BaseViewModel() {
    override val TAG = "EXAM_BASE_VIEW_MODEL"
    override val firestore: FirestoreRepository = FirestoreRepository()

    private val testSemesterInfo = MutableLiveData<SectionExam>()
    private val testSemesterInfoData = MutableLiveData<TestSemester>()
    private val testExamData = MutableLiveData<UserSectionTestExam>()
    /**
     * Collects every snapshot listener added by the three getters so onCleared can detach them.
     * Without it, the listeners would keep firing after the screen is gone.
     */
    private val registrations = mutableListOf<ListenerRegistration>()



    /**
     * Unlike the other two getters, this one does not check snapshot.exists(). toObject returns
     * null for a missing document, so null is posted, and the id is set only when an object was
     * produced.
     */
    fun getSemesterInfo(testExamId: String): LiveData<SectionExam> {
        val docRef = firestore.getTestExamSemesterInfo(testExamId)
        registrations += docRef.addSnapshotListener(object: EventListener<DocumentSnapshot>{
            override fun onEvent(
                snapshot: DocumentSnapshot?,
                e: FirebaseFirestoreException?
            ) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    // A listen error posts null, clearing the previous value for observers.
                    testSemesterInfo.value = null
                    return
                }

                try {
                    val examData = snapshot?.toObject(SectionExam::class.java)
                    // snapshot?.id.toString() gives the document id, or the text "null" if the
                    // snapshot itself were null.
                    examData?.id = snapshot?.id.toString()
                    testSemesterInfo.value = examData
                }catch (e: RuntimeException){
                    Log.w(TAG, "error deserialize section exam: ${snapshot?.id}")
                    Log.w(TAG, "reason: ", e)
                }
            }
        })
        return testSemesterInfo
    }

    fun getTestSemesterInfo(testSemesterId: String): LiveData<TestSemester> {
        val docReference = firestore.getTestSemesterById(testSemesterId)


        registrations += docReference.addSnapshotListener(object: EventListener<DocumentSnapshot> {
            override fun onEvent(
                snapshot: DocumentSnapshot?,
                e: FirebaseFirestoreException?
            ) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    testSemesterInfoData.value =  null
                    return
                }

                // A missing document posts null, the same as a listen error, so observers get one
                // "no data" value for both cases.
                if (snapshot != null && snapshot.exists()) {
                    try{
                        val semester = snapshot.toObject(TestSemester::class.java)
                        // The model's id is filled from the snapshot's document id after
                        // deserialization.
                        semester?.id = snapshot.id
                        testSemesterInfoData.value =  semester
                    }catch (e: RuntimeException){
                        Log.w(TAG, "error deserialize test semester: ${snapshot.id}")
                        Log.w(TAG, "reason: ", e)
                    }
                } else {
                    testSemesterInfoData.value =  null
                    Log.d(TAG, "Current data: null");
                }
            }
        })

        return testSemesterInfoData
    }

    /**
     * Follows the same pattern as getTestSemesterInfo, but for the user test exam document looked
     * up by the given identifier.
     */
    fun getUserTestExamInfo(testExam: String): LiveData<UserSectionTestExam> {
        val docRef = firestore.getUserTestExamInfo(testExam)
        registrations += docRef.addSnapshotListener(object: EventListener<DocumentSnapshot>{
            override fun onEvent(
                snapshot: DocumentSnapshot?,
                e: FirebaseFirestoreException?
            ) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    testExamData.value = null
                    return
                }
                if (snapshot != null && snapshot.exists()) {
                    try{
                        val code = snapshot.toObject(UserSectionTestExam::class.java)
                        code?.id = snapshot.id
                        testExamData.value =  code
                    }catch (e: RuntimeException){
                        Log.w(TAG, "error deserialize user section test exam: ${snapshot.id}")
                        Log.w(TAG, "reason: ", e)
                    }
                } else {
                    testExamData.value =  null
                    Log.d(TAG, "Current data: null");
                }
            }
        })
        return testExamData
    }

    /**
     * Detaches every listener so no callback posts into LiveData after the view model is
     * destroyed. The list is then emptied so a later call has nothing left to remove.
     */
    override fun onCleared() {
        registrations.forEach { it.remove() }
        registrations.clear()
        super.onCleared()
    }
}
