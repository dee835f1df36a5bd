/*
 * Reacts to each new list of study cards by letting the host check the last activity id, then
 * subscribing a fresh user-activities observer bound to that list.
 */
package com.soldenia.tesdopi.view.course.study

import androidx.lifecycle.Observer
import com.soldenia.tesdopi.model.CardItemList
import com.google.android.exoplayer2.util.Log

class StudyActivityInitObserver(val host: StudyActivity) : Observer<List<CardItemList>> {
    private var userActivitiesObserver: StudyActivityUserActivitiesObserver? = null

    override fun onChanged(studyData: List<CardItemList>) {
        Log.d(host.TAG, "getStudyData")
        host.checkLastActivityId(studyData)
        // Dropping the previous observer first keeps an older card list from rendering when user
        // activities change again.
        userActivitiesObserver?.let { host.viewModel.getUserActivities().removeObserver(it) }
        val observer = StudyActivityUserActivitiesObserver(this, studyData)
        userActivitiesObserver = observer
        host.viewModel.getUserActivities().observe(host, observer)
    }
}
