/*
 * Shows the signed-in user's lessons for their level: a horizontal row of recent courses, or a
 * start-learning prompt when there are none, and a vertical list of courses grouped by subject.
 * Views are inflated first, then init builds the viewmodel and observes the user. The first user
 * emission sets three query filters and subscribes to the results. Later emissions only replace
 * the filters, and result emissions rebuild the adapters. Clicks are passed to the host through
 * callback, which must be set before the user taps anything.
 */
package com.soldenia.tesdopi.view.mycourse

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CourseGroupBySubject
import com.soldenia.tesdopi.model.HomeCard
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.view.main.HomeCardAdapter
import com.soldenia.tesdopi.view.school.CourseGroupBySubjectAdapter
import kotlinx.android.synthetic.main.fragment_my_course_lesson.*

class MyCourseLessonFragment : Fragment(),
    CourseGroupBySubjectAdapter.CourseGroupBySubjectAdapterListener {

    // Set by setSeeAllClickListener. Both click paths read it, so a tap before that call throws
    // UninitializedPropertyAccessException.
    internal lateinit var callback: MyCourseLessonListener

    // Assigned in init from onViewCreated, so onDestroyView can rely on it being set.
    private lateinit var viewModel: MyCourseLessonViewModel

    private val TAG = "MyCourseLessonFragment"

    // Implemented by the host. level is the displayed level label and levelId comes from
    // viewModel.getLevel().
    interface MyCourseLessonListener {
        fun onStartLearningClickListener(level: String, levelId: String)
        fun onSeeAllClickListener(level: String, levelId: String, subjectId: String)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_course_lesson, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.d(TAG, "MyCourseLessonFragment.onDestroyView")

        // Detaches the viewmodel's listeners when the view goes away.
        viewModel.clearAllListener()
    }

    override fun onSeeAllClickListener(subjectId: String) {
        // The `!!` throws if the viewmodel has no level yet.
        callback.onSeeAllClickListener(tvLevel.text.toString(), viewModel.getLevel()!!, subjectId)
    }

    fun setSeeAllClickListener(callback: MyCourseLessonListener) {
        this.callback = callback
    }

    private fun init() {
        Log.d(TAG, "init")

        setUpClickListener()

        //setup viewmodel
        viewModel = ViewModelProvider(this).get(MyCourseLessonViewModel::class.java)

        //observer for the user var inside viewmodel
        viewModel.getUser().observe(viewLifecycleOwner, Observer { user ->
            user?.let {

                // The label is the resource string followed by the grade number, translated for
                // the current locale language.
                tvLevel.text = resources.getString(R.string.HOM_SETTING_MAIN_text_nine) + NumberHelper.getTranslatedIndexNum(it.grade, LocaleHelper.getInstance().language) //set tvLevel text

                // initData registers the result observers, so it runs only once. Running it again
                // would add duplicate observers. Later user changes go to updateData, which only
                // swaps filters.
                if (viewModel.getHasStartedListen()) {
                    updateData(it.role, it.levelId, it.id)
                } else {
                    initData(it.role, it.levelId, it.id)
                }
            }
        })
    }

    private fun setUpClickListener() {
        lStartLearning.findViewById<AppCompatButton>(R.id.btnStartLearning).setOnClickListener {
            callback.onStartLearningClickListener(tvLevel.text.toString(), viewModel.getLevel()!!)
        }
    }

    // Each filter is set before its LiveData is fetched, so the getters below work from these
    // filters.
    private fun initData(role: Int, levelId: String, userId: String) {
        Log.d(TAG, "initCourses")

        viewModel.setRecentCourseFilter(getRecentCourseFilter(role, levelId))

        //All required data
        viewModel.setCourseFilter(getCourseFilter(role, levelId))

        viewModel.setUserCourseFilter(getUserCourseFilter(levelId, userId))

        //observer for the viewModel.requiredData var inside viewmodel
        Log.d(TAG, "levelId: " + levelId)
        Log.d(TAG, "role: " + role)

        // Returns a nullable value. When it is null, the safe call skips observing and the row is
        // never filled.
        val recentCourse = viewModel.getRecentCourse()

        recentCourse?.observe(viewLifecycleOwner,
            Observer<List<HomeCard>> {
                setUpRecentCourse(it)
            }
        )

        val requiredCourseData = viewModel.getRequiredCourseData()

        // The pair holds the subject groups first and, second, the user's course records keyed by
        // String.
        requiredCourseData?.observe(viewLifecycleOwner,
            Observer<Pair<List<CourseGroupBySubject>, Map<String, UserCourse>>> {
                Log.d(TAG, "viewModel.getRequiredCourseData()")
                setUpCourses(it.first, it.second, userId)
            }
        )
    }

    // Re-queries with new filters for a changed role or level, reusing the observers that initData
    // already registered.
    private fun updateData(role: Int, levelId: String, userId: String) {

        viewModel.updateRecentCourseFilterAndData(getRecentCourseFilter(role, levelId))

        viewModel.updateCourseFilterAndData(getCourseFilter(role, levelId))

        viewModel.updateUserCourseFilterAndData(getUserCourseFilter(levelId, userId))

    }

    // Limits results to COURSE entries at the given level, then applies checkUserRole for the
    // role.
    private fun getRecentCourseFilter(role: Int, levelId: String): QueryFilter {
        Log.d(TAG, "getRecentCourseFilter")

        val queryFilter = QueryFilter()

        queryFilter.whereEqualTo("type", "COURSE")
        queryFilter.whereEqualTo("levelId", levelId)
        queryFilter.checkUserRole(role)

        return queryFilter
    }

    // Fixes programId and schoolId to constant values alongside levelId and role, sorted by rank.
    private fun getCourseFilter(role: Int, levelId: String): QueryFilter {
        Log.d(TAG, "getCourseFilter")

        val queryFilter = QueryFilter()

        queryFilter.whereEqualTo(
            "levelId",
            levelId
        )
        queryFilter.whereEqualTo("programId", "99HiRsM8TBL39khxNzVs")
        queryFilter.whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
        queryFilter.checkUserRole(role)
        queryFilter.orderBy("rank")

        return queryFilter
    }

    // Uses the same level, program and school as getCourseFilter, but narrows by studentUid and
    // skips the role check.
    private fun getUserCourseFilter(levelId: String, userId: String): QueryFilter {
        Log.d(TAG, "getUserCourseFilter")

        val queryFilter = QueryFilter()

        queryFilter.whereEqualTo(
            "levelId",
            levelId
        )
        queryFilter.whereEqualTo("programId", "99HiRsM8TBL39khxNzVs")
        queryFilter.whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
        queryFilter.whereEqualTo("studentUid", userId)

        return queryFilter
    }

    private fun setUpRecentCourse(list: List<HomeCard>) {
        // An empty list hides the row and shows the start-learning layout. Any other list does the
        // reverse.
        if (list.isNullOrEmpty()) {
            Log.d(TAG, "setUpRecentCourse.list is empty")
            Utils.ensureVisibility(rvRecentCourse, false)

            Utils.ensureVisibility(lStartLearning, true)
        } else {
            Log.d(TAG, "setUpRecentCourse.list is not empty")
            Utils.ensureVisibility(rvRecentCourse, true)

            Utils.ensureVisibility(lStartLearning, false)

            //Setup Recycler View
            with(rvRecentCourse) {
                // A new horizontal manager and adapter are built on every emission instead of
                // updating the old adapter.
                layoutManager = LinearLayoutManager(this@MyCourseLessonFragment.context, RecyclerView.HORIZONTAL, false)
                adapter = HomeCardAdapter(requireContext(), list)
            }
        }
    }

    // Each call adds another observer on viewModel.user. The adapter is rebuilt with that user's
    // grade every time the user emits.
    private fun setUpCourses(
        courseGroup: List<CourseGroupBySubject>,
        userCourse: Map<String, UserCourse>,
        userId: String
    ) {
        //observer for the user var inside viewmodel
        viewModel.user.observe(viewLifecycleOwner, Observer { user ->
            user?.let {

                with(rvCourseBySubject) {
                    layoutManager = LinearLayoutManager(this@MyCourseLessonFragment.context)
                    // Passes this fragment as the listener, so subject "see all" taps come back
                    // through onSeeAllClickListener.
                    adapter = CourseGroupBySubjectAdapter(
                        requireContext(),
                        courseGroup,
                        userCourse,
                        "",
                        userId,
                        userId,
                        it.grade,
                        this@MyCourseLessonFragment
                    )
                }
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            MyCourseLessonFragment()
    }
}
