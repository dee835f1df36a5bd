/*
 * Shows one subject's review courses in a horizontal ViewPager2, with one tab per level. After the
 * view is created, the toolbar takes its title from the navigation arguments. Three query filters
 * are then set on the view model, and observers are chained: level data, then review groups for
 * those levels, then the user's reviews. Only after the last stage are the pager adapter and tabs
 * built. An empty review list instead shows a coming-soon or no-internet layout, chosen by
 * connectivity.
 */
package com.soldenia.tesdopi.view.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.ReviewCourseGroup
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ReviewCourseFragment: Fragment() {

    /**
     * Index of the tab whose level matches the levelId argument. It stays 0 when no level matches,
     * so the pager then opens on the first tab.
     */
    private var userLevelPosition = 0

    companion object {
        fun newInstance() = ReviewCourseFragment()
    }

    /**
     * Assigned in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: ReviewCourseViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_review_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(ReviewCourseViewModel::class.java)
        setUpToolbar()
        setUpCourses()
    }

    /**
     * Rebuilds the map from the arguments bundle on each call. With no bundle, or a key other than
     * levelId, subject or subjectId, the !! throws NullPointerException.
     */
    private fun getSafeArgs(arg: String): String {
        val valStr = HashMap<String, String>()
        arguments?.let {
            val safeArgs = ReviewCourseFragmentArgs.fromBundle(it)
            valStr["levelId"] = safeArgs.levelId
            valStr["subject"] = safeArgs.subject
            valStr["subjectId"] = safeArgs.subjectId
        }
        return valStr[arg]!!
    }

    /**
     * Returns 0 when the fragment has no arguments.
     */
    private fun getUserRole(): Int {
        return arguments?.let {
            val safeArgs = ReviewCourseFragmentArgs.fromBundle(it)
            safeArgs.userRole
        } ?: 0
    }

    private fun setUpToolbar() {
        requireView().findViewById<View>(R.id.includeToolbar)
                .findViewById<MaterialToolbar>(R.id.htab_toolbar).apply {
                    title = getSafeArgs("subject")
                }

        //go back handler
        requireView().findViewById<View>(R.id.includeToolbar)
                .findViewById<MaterialToolbar>(R.id.htab_toolbar)
                .setNavigationOnClickListener { findNavController().navigateUp() }
    }

    private fun setUpCourses() {
        queryCourses()
    }

    /**
     * All three filters are set before any LiveData is observed. Each later stage is observed only
     * from inside the previous stage's callback.
     */
    private fun queryCourses() {
        viewModel.setLevelFilter(getLevelFilter())
        viewModel.setReviewFilter(getReviewFilter())
        viewModel.setUserReviewFilter(getUserReviewFilter())

        // Update UI on main thread
        viewModel.getLevelData().observe(viewLifecycleOwner, {
            // Review groups are requested only for the levels this emission just delivered.
            viewModel.getReviewLessonBySubject(it.levelList).observe(viewLifecycleOwner, { reviewList ->
                if (reviewList.isEmpty()) {
                    // The connectivity result only changes the empty-state layouts while the tab
                    // strip is still empty. A pager that was already filled by an earlier emission
                    // stays visible.
                    val connectionCheck = InternetConnectionHelper.hasInternetConnection().subscribe { isConnected ->
                        if (requireView().findViewById<TabLayout>(R.id.tabs).tabCount < 1) {
                            Utils.ensureVisibility(requireView().findViewById<View>(R.id.viewPager2), false)

                            // Connected but with no reviews shows coming soon. Offline shows the
                            // no-internet layout instead.
                            if (isConnected) {
                                Utils.ensureVisibility(requireView().findViewById<View>(R.id.no_internet_layout), false)
                                Utils.ensureVisibility(requireView().findViewById<View>(R.id.coming_soon_layout), true)
                            } else {
                                Utils.ensureVisibility(requireView().findViewById<View>(R.id.coming_soon_layout), false)
                                Utils.ensureVisibility(requireView().findViewById<View>(R.id.no_internet_layout), true)
                            }
                        }
                    }
                    // The subscription is disposed when the view is destroyed, so its callback,
                    // which calls requireView, cannot run without a view.
                    viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_DESTROY) connectionCheck.dispose()
                    })
                } else {
                    //set empty view to false
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.no_internet_layout), false)
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.coming_soon_layout), false)
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.viewPager2), true)

                    // The pager adapter and tabs are rebuilt on every user-review emission, and
                    // each time they use the reviewList captured from the enclosing observer.
                    viewModel.getUserReviews().observe(viewLifecycleOwner, { userReviewList ->
                        requireView().findViewById<ViewPager2>(R.id.viewPager2).apply {
                            orientation = ViewPager2.ORIENTATION_HORIZONTAL
                            adapter = ReviewCourseGroupAdapter(requireActivity(), reviewList, userReviewList)
                        }

                        // The level map comes from the outermost level-data emission and is used
                        // here to title the tabs.
                        setUpTabLayout(reviewList, it.levelMap)
                    })
                }
            })
        })
    }

    /**
     * Tab titles come from each level's translation for the current language. Levels missing from
     * the map, or with no translation for that language, leave their tab blank.
     */
    internal fun setUpTabLayout(topics: List<ReviewCourseGroup>,
                                levels: Map<String, Level>) {
        val locale = LocaleHelper.getInstance()
        // attach() runs this callback for every page straight away, so userLevelPosition is
        // already set by the time setCurrentItem runs below. For example, with levels ordered A,
        // B, C and a levelId argument of B, the pager opens at position 1.
        TabLayoutMediator(requireView().findViewById(R.id.tabs),
                requireView().findViewById(R.id.viewPager2)) { tabs, position ->
            levels[topics[position].levelId]?.apply {
                tabs.text = this.translate[locale.language]?.get("title")
                if (topics[position].levelId == getSafeArgs("levelId")) {
                    userLevelPosition = position
                }
            }
        }.attach()

        // Passing false jumps straight to the user's level without a scroll animation.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(userLevelPosition, false)
    }

    private fun getLevelFilter(): QueryFilter {
        val levelFilter = QueryFilter()
        // Levels are limited to one fixed schoolId and filtered by the user's role. They are
        // ordered by rank, which sets the tab order.
        levelFilter.whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
        levelFilter.checkUserRole(getUserRole())
        levelFilter.orderBy("rank")
        return levelFilter
    }

    private fun getReviewFilter(): QueryFilter {
        val reviewFilter = QueryFilter()
        // Reviews are limited to the subject from the arguments, filtered by role and ordered by
        // rank.
        reviewFilter.whereEqualTo("subjectId", getSafeArgs("subjectId"))
        reviewFilter.checkUserRole(getUserRole())
        reviewFilter.orderBy("rank")
        return reviewFilter
    }

    /**
     * User reviews are filtered by subject only, with no role check or ordering.
     */
    private fun getUserReviewFilter(): QueryFilter {
        val userReviewFilter = QueryFilter()
        userReviewFilter.whereEqualTo("subjectId", getSafeArgs("subjectId"))
        return userReviewFilter
    }
}
