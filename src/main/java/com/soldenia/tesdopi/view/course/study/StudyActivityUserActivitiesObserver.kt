/*
 * Renders the study screen when user activities arrive, using the card list captured at
 * construction. With no cards it checks connectivity and, only while no tab exists yet, hides the
 * pager and shows the coming-soon layout when online or the no-internet layout when offline. With
 * cards it hides both placeholders, shows the pager, and either refreshes the existing
 * StudyAdapter or builds one from the host's flags, listeners and clients before setting up tabs.
 */
package com.soldenia.tesdopi.view.course.study

import android.view.View
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.pageTransformer.DepthPageTransformer
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.google.android.exoplayer2.util.Log
import com.google.android.material.tabs.TabLayout
import io.reactivex.functions.Consumer

class StudyActivityUserActivitiesObserver(private val outer: StudyActivityInitObserver, private val studyData: List<CardItemList>) : Observer<Map<String, GetUserActivitiesData>?> {
    override fun onChanged(t: Map<String, GetUserActivitiesData>?) {
        Log.d(outer.host.TAG, "getUserActivities")

        // In this branch the user-activities map t is never read.
        if (studyData.isEmpty()) {
            Log.d(outer.host.TAG, "studyData isEmpty")
            // The consumer receives the connectivity result as it, where true means online.
            InternetConnectionHelper.hasInternetConnection().subscribe(
                Consumer {
                    val tabs = outer.host.findViewById<TabLayout>(R.id.tabs)
                    // Once at least one tab exists, this callback changes no visibility at all.
                    if (tabs.tabCount < 1) {
                        var viewPager = outer.host.findViewById<ViewPager2>(R.id.viewPager2)
                        Utils.ensureVisibility(viewPager, false)
                        // The other layout is hidden before this one is shown, so at most one of
                        // the two placeholders is visible.
                        if (it) {
                            var comingSoonLayout = outer.host.findViewById<View>(R.id.no_internet_layout)
                            Utils.ensureVisibility(comingSoonLayout, false)
                            comingSoonLayout = outer.host.findViewById(R.id.coming_soon_layout)
                            Utils.ensureVisibility(comingSoonLayout,true)
                        } else {
                            var comingSoonLayout = outer.host.findViewById<View>(R.id.coming_soon_layout)
                            Utils.ensureVisibility(comingSoonLayout, false)
                            comingSoonLayout = outer.host.findViewById(R.id.no_internet_layout)
                            Utils.ensureVisibility(comingSoonLayout,true)
                        }
                    }
                }
            )
        } else {
            Log.d(outer.host.TAG, "studyData is Not Empty")
            // Both placeholders are hidden even if they were never shown, because an earlier empty
            // delivery may have left one visible.
            var comingSoonLayout = outer.host.findViewById<View>(R.id.coming_soon_layout)
            Utils.ensureVisibility(comingSoonLayout, false)
            comingSoonLayout = outer.host.findViewById(R.id.no_internet_layout)
            Utils.ensureVisibility(comingSoonLayout,false)
            val viewPager = outer.host.findViewById<ViewPager2>(R.id.viewPager2)
            Utils.ensureVisibility(viewPager, true)

            // An existing adapter is reused: updateList gets the new cards and the activities map,
            // which must be non-null here or t!! throws.
            if (outer.host.findViewById<ViewPager2>(R.id.viewPager2).adapter != null) {
                (outer.host.findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter).updateList(studyData,t!!)
            } else {
                // This path runs only while the pager has no adapter, so orientation and the page
                // transformer are set once.
                val viewPager2 = outer.host.findViewById<ViewPager2>(R.id.viewPager2)
                viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
                viewPager2.setPageTransformer(DepthPageTransformer())
                val studyAdapterContext = outer.host
                val studyAdapterCompetency = outer.host.hasCompetency
                val studyAdapterEnableFinishSection = outer.host.isEnableFinishSection
                val studyAdapterIsSectionDone = outer.host.isSectionDone
                val studyAdapterIsCompetencyDone = outer.host.isCompetencyDone
                val studyAdapterIsEnableReportProblem = outer.host.isEnableReportProblem
                // Both casts require the host to implement the two StudyAdapter listener
                // interfaces, otherwise a ClassCastException is thrown.
                val studyAdapterDefaultListener  = outer.host as StudyAdapter.StudyAdapterDefaultListener
                val studyAdapterPracticeListener = outer.host as StudyAdapter.StudyAdapterPracticeListener
                val studyAdapterVimeoClient = outer.host.vimeoClient
                val studyAdapterSupportFragmentManager = outer.host.supportFragmentManager
                viewPager2.adapter = StudyAdapter(studyAdapterContext,studyData,t!!,studyAdapterCompetency,studyAdapterEnableFinishSection,studyAdapterIsSectionDone,studyAdapterIsCompetencyDone,studyAdapterIsEnableReportProblem,studyAdapterDefaultListener,studyAdapterPracticeListener,studyAdapterVimeoClient,studyAdapterSupportFragmentManager)
                // setUpTab runs only on this first-build path, never when the list is merely
                // refreshed.
                outer.host.setUpTab()
            }
        }
    }
}
