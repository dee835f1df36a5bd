/*
 * Builds a per-subject progress report and keeps a live list of a student's activity dates.
 * prepareCourseGroupData groups courses by subjectId, adding up course totals and the user's
 * completed and mastery values. It then returns one SubjectProgress per subject, in the order of
 * subjects.subjectList. getUserTracks starts a Firestore snapshot listener only while the LiveData
 * holds no value, and turns each track document into "monthUid-DD" strings. The listener
 * registration is replaced on each fetch and removed in onCleared.
 */
package com.soldenia.tesdopi.view.mycourse

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.SubjectData
import com.soldenia.tesdopi.model.SubjectProgress
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.model.UserTrack
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.school.SchoolCourseViewModel
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class MyCourseReportViewModel : SchoolCourseViewModel() {
    override val TAG = "MC_REPORT_VM"
    override val firestore = FirestoreRepository()
    private val userTracks = MutableLiveData<ArrayList<String>>()
    var hasStartedListen = false



    /**
     * Example: two courses of subject "s1" with totalLearn 5 and 3, where only the first has a
     * UserCourse with completedLearn 2, give totalLearn 8 and completedLearn 2. Subjects with no
     * course produce no row. Courses whose subjectId is not in subjects.subjectList are summed but
     * never returned.
     */
    override fun prepareCourseGroupData(subjects: SubjectData, listCourse: List<Course>, mapUserCourse: Map<String, UserCourse>): MutableList<Any> {
        Log.d(TAG, "prepareData")
        // sums the course totals and the user's progress per subject
        val addProgress = fun(course: Course, userCourse: UserCourse?, progressMap: MutableMap<String, SubjectProgress>) {
            if (progressMap.containsKey(course.subjectId)) {
                progressMap[course.subjectId]?.apply {
                    this.totalLearn += course.totalLearn
                    this.completedLearn += (userCourse?.completedLearn ?: 0)
                    this.totalMastery += course.totalMastery
                    this.masteryScore += (userCourse?.masteryScore ?: 0)
                }
            } else {
                progressMap.put(course.subjectId, SubjectProgress().apply {
                    this.totalLearn += course.totalLearn
                    this.completedLearn += (userCourse?.completedLearn ?: 0)
                    this.totalMastery += course.totalMastery
                    this.masteryScore += (userCourse?.masteryScore ?: 0)
                })
            }
        }
        val acc = mutableMapOf<String, SubjectProgress>()
        // The fold mutates acc in place and returns it, so its result is not needed; a missing
        // UserCourse adds 0.
        listCourse.fold(acc) { progressMap, course -> addProgress(course, mapUserCourse[course.id], progressMap); progressMap }

        val subjectProgressList = ArrayList<Any>()
        // Output order follows subjectList, not the order of listCourse.
        subjects.subjectList.forEach { subjectItem ->
            if (acc.containsKey(subjectItem.id)) {
                subjectProgressList.add(
                    SubjectProgress(
                        subjectItem,
                        acc.getValue(subjectItem.id).completedLearn,
                        acc.getValue(subjectItem.id).masteryScore,
                        acc.getValue(subjectItem.id).totalLearn,
                        acc.getValue(subjectItem.id).totalMastery
                    )
                )
            }
        }
        Log.d(TAG, "subjectProgressList.size = ${subjectProgressList.size}")
        return subjectProgressList
    }

    private lateinit var listenerUserTracks: ListenerRegistration

    override fun onCleared() {
        super.onCleared()
        // The isInitialized check avoids UninitializedPropertyAccessException when no fetch was
        // ever started.
        if (::listenerUserTracks.isInitialized) listenerUserTracks.remove()
    }

    fun getUserTracks(studentUid: String): LiveData<ArrayList<String>> {
        Log.d(TAG, "getUserTracks")
        // The value stays null until the first snapshot is posted or after an error, so a call in
        // that window starts a new listener (the old one is removed first).
        if (userTracks.value == null)
            fetchUserTracks(studentUid)

        return userTracks
    }

    private fun fetchUserTracks(studentUid: String) {
        Log.d(TAG, "fetchUserTracks")
        // An empty studentUid falls back to the signed-in user's id.
        val studentId = if (studentUid.isEmpty()) firestore.userId() else studentUid
        if (::listenerUserTracks.isInitialized) listenerUserTracks.remove()
        listenerUserTracks = firestore.getUserTracks()
            .whereEqualTo("userId", firestore.userId())
            .whereEqualTo("studentUid", studentId)
            .orderBy("lastUpdate")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed when fetchUserTracks. reason: ", e)
                        // Clearing the value lets the next getUserTracks call retry the fetch.
                        userTracks.value = null
                        return
                    } else {
                        val dateList = ArrayList<String>()
                        // When e is null the code requires a non-null snapshot.
                        for (doc in snapshot!!) {
                            try {
                                var userTrack: UserTrack = doc.toObject(UserTrack::class.java)
                                userTrack.id = doc.id
                                val monthUid = userTrack.monthUid
                                // one entry per active day: "<monthUid>-DD"
                                userTrack.activeDates.map { "${monthUid}-${it.toString().padStart(2, '0')}" }.forEach {
                                    dateList.add(it)
                                    Log.d(TAG, "date added: $it")
                                }
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize user track: ${doc.id}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                        // Each snapshot posts a complete new list that replaces the previous one,
                        // ordered by lastUpdate and then by activeDates.
                        userTracks.postValue(dateList)
                    }
                }
            })
    }
}
