/*
 * Adds two Firestore snapshot streams to the base user tracking: subjects filtered by a
 * QueryFilter, and subject details for one fixed schoolId, keyed by subjectId. setFilter only
 * stores the filter, and it takes effect on the next getSubjects call, which replaces any earlier
 * subject listener. Details load lazily and stay live until clearAllListener or onCleared runs.
 * Any listener error publishes null to the matching LiveData.
 */
package com.soldenia.tesdopi.component.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.SubjectDetail
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.ListenerRegistration

class SubjectViewModel : BaseViewModel(){
    override val TAG = "SUBJECT_VIEW_MODEL"

    override val firestore: FirestoreRepository = FirestoreRepository()

    // listener
    private lateinit var listenerSubjectDetail: ListenerRegistration
    /**
     * This is null until the first getSubjects call; the ?. calls skip the removal in that case.
     */
    private var listenerSubjects: ListenerRegistration? = null

    // subjects
    private val subjects = MutableLiveData<List<Subject>>()

    // subjectDetail
    private val subjectDetails = MutableLiveData<Map<String, SubjectDetail>>() //map of <subjectId, subjectDetail>

    // subject filters
    private var subjectFilter = QueryFilter()

    /**
     * No query is rerun here; observers see the new filter only after getSubjects is called again.
     */
    fun setFilter(filter: QueryFilter) {
        subjectFilter = filter
    }

    /**
     * Each call builds a fresh query and listener but returns the same LiveData, so existing
     * observers keep receiving results after the filter changes.
     */
    fun getSubjects(): LiveData<List<Subject>> {
        val query = firestore.getSubjects()

        // attach the filter to the query
        listenerSubjects?.remove()
        // The listener is attached to the query returned by QueryFilter.setFilter, not to the
        // plain query.
        listenerSubjects = subjectFilter.setFilter(query)
            .addSnapshotListener{ snapshot, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    subjects.value = null
                    return@addSnapshotListener
                }
                val subs = mutableListOf<Subject>()
                // A document that fails to deserialize is logged and skipped instead of failing
                // the whole list. For example, with 3 documents and 1 bad one, 2 subjects are
                // published, in snapshot order.
                for (doc in snapshot!!) {
                    try{
                        val sub = doc.toObject(Subject::class.java)
                        sub.id = doc.id
                        subs.add(sub)
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize subject: ${doc.id}. reason: ", e)
                    }
                }
                subjects.value = subs
            }
        return subjects
    }


    fun getSubjectDetails(): LiveData<Map<String, SubjectDetail>> {
        if (subjectDetails.value == null) fetchSubjectDetails()
        return subjectDetails
    }

    private fun fetchSubjectDetails() {
        listenerSubjectDetail = firestore.getSubjectDetails()
            .whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed. VM.getSubjectDetails", e)
                    subjectDetails.value = null
                    return@addSnapshotListener
                }

                val map = mutableMapOf<String, SubjectDetail>()
                for (doc in snapshot!!) {
                    try{
                        val subjectDetail = doc.toObject(SubjectDetail::class.java)
                        // The key is the subjectId field, not the document id. If two details
                        // share a subjectId, the later one in snapshot order replaces the earlier
                        // one.
                        map[subjectDetail.subjectId] = subjectDetail
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize subjectDetail: ${doc.id}. reason: ", e)
                    }
                }

                subjectDetails.value = map
            }
    }

    /**
     * Only the details listener is removed here. The map already published stays non-null, so a
     * later getSubjectDetails call does not fetch again.
     */
    fun clearAllListener(){
        if (this::listenerSubjectDetail.isInitialized) listenerSubjectDetail.remove()
    }

    /**
     * Stops subject and detail snapshots once the ViewModel is destroyed.
     */
    override fun onCleared() {
        // super.onCleared removes the user listener first, then the details and subject listeners
        // are removed.
        super.onCleared()
        clearAllListener()
        listenerSubjects?.remove()
    }

}
