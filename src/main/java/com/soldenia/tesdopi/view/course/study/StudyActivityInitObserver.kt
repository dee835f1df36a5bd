package com.soldenia.tesdopi.view.course.study

import androidx.lifecycle.Observer
import com.soldenia.tesdopi.model.CardItemList
import com.google.android.exoplayer2.util.Log

/**
 * Each study-data emission checks the last activity id, then waits for user activities before
 * building the pages.
 */
class StudyActivityInitObserver(val host: StudyActivity) : Observer<List<CardItemList>> {
    override fun onChanged(studyData: List<CardItemList>) {
        Log.d(host.TAG, "getStudyData")
        host.checkLastActivityId(studyData)
        host.viewModel.getUserActivities().observe(host, StudyActivityUserActivitiesObserver(this, studyData))
    }
}
