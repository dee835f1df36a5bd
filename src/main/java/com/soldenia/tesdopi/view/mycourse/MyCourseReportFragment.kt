/*
 * Shows a learner's course report: a level label, a list of subject mastery bars and a streak
 * calendar, all fed by LiveData from MyCourseReportViewModel. onViewCreated calls init, which
 * observes the user. The first non-null user builds the query filters and starts observing the
 * required course data, and later user emissions only push new filters into the view model. A
 * separate observation of user tracks feeds the calendar and the two streak counters. The host
 * must call setMasteryClickListener before the mastery area can be tapped, because the click
 * handler reads the callback directly.
 */
package com.soldenia.tesdopi.view.mycourse

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.calendar.CalendarEventHelper
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SubjectProgress

class MyCourseReportFragment: Fragment() {

    private val TAG = "MyCourseReportFragment"

    private lateinit var viewModel: MyCourseReportViewModel
    /**
     * Set through setMasteryClickListener and invoked when the R.id.clickable view is tapped.
     */
    internal lateinit var callback: MyCourseReportListener

    /**
     * Lets the host react to a tap on the mastery section.
     */
    interface MyCourseReportListener {
        fun onMasteryClickListener()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_course_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun setMasteryClickListener(callback: MyCourseReportListener) {
        this.callback = callback
    }

    fun init() {
        Log.d(TAG, "init")
        viewModel = ViewModelProvider(this)[MyCourseReportViewModel::class.java]
        // The view model is scoped to the fragment and can outlive the view, so the flag is reset
        // on each new view. That way the first user emission observes course data again on the new
        // viewLifecycleOwner.
        viewModel.hasStartedListen = false

        viewModel.getUser().observe(viewLifecycleOwner) { user ->
            if (user != null) {
                // The label is built as "(" plus the localized prefix plus the grade number
                // translated for the current language plus ")".
                requireView().findViewById<TextView>(R.id.tvLevel).text = "(${getString(R.string.HOM_SETTING_MAIN_text_nine)}${NumberHelper.getTranslatedIndexNum(user.grade, LocaleHelper.getInstance().getLanguage())})"
                    // The first emission sets filters and attaches observers and click listeners.
                    // Later emissions only refresh filters, so nothing is registered twice.
                    if(viewModel.hasStartedListen) {
                        updateData(user.role, user.levelId, user.id)
                    } else {
                        initSubjectProgress(user.role, user.levelId, user.id)
                        viewModel.hasStartedListen = true
                    }
            }
        }

        viewModel.getUserTracks("")?.observe(viewLifecycleOwner) {
            initCalendar(it)
        }
    }

    /**
     * The subject filter is set only here; updateData later replaces just the course and
     * user-course filters.
     */
    private fun initSubjectProgress(role: Int, levelId: String, userId: String) {
        viewModel.setSubjectFilter(getSubjectFilter(role))
        viewModel.setCourseFilter(getCourseFilter(role, levelId))
        viewModel.setUserCourseFilter(getUserCourseFilter(levelId, userId))
        viewModel.getRequiredCourseData()?.observe(viewLifecycleOwner) { data ->
            Log.d(TAG, "viewModelReport.getRequiredCourseData()")
            // Only the second element of the pair is used, and an empty list hides the whole
            // mastery group.
            if (data.second.isEmpty()) {
                Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupMasteryProgress), false)
            } else {
                Log.d(TAG, "data.second.isNotEmpty()")
                setUpSubjectProgressAdapter(data.second)
            }
        }

        // These listeners are attached once per view, since this method runs only on the first
        // user emission.
        requireView().findViewById<View>(R.id.clickable).setOnClickListener { callback.onMasteryClickListener() }
        requireView().findViewById<ImageButton>(R.id.btnShowMore).setOnClickListener {
            val rv = requireView().findViewById<RecyclerView>(R.id.rvSubjectMastery)
            val adapter = rv.adapter
            // The adapter is replaced on each data emission, so the toggle reads the expanded
            // state from whichever adapter is current and flips the arrow icon to match.
            if (adapter is MyCourseReportSubjectProgressAdapter) {
                if (adapter.isShowMore) {
                    requireView().findViewById<ImageButton>(R.id.btnShowMore).setImageResource(R.drawable.ic_arrow_down_small_dark_blue)
                    adapter.showLess()
                } else {
                    requireView().findViewById<ImageButton>(R.id.btnShowMore).setImageResource(R.drawable.ic_arrow_up_small_dark_blue)
                    adapter.showMore()
                }
            }
        }
    }

    private fun setUpSubjectProgressAdapter(data: List<Any>) {
        // Keeps only SubjectProgress entries with a non-negative score; for example, an entry
        // scoring -1 is dropped.
        val masteryData = data.filterIsInstance<SubjectProgress>().filter { it.masteryScore>=0 }

        Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupMasteryProgress), true)
        // The layout manager is created once per view, while the adapter is rebuilt on every
        // emission.
        if (requireView().findViewById<RecyclerView>(R.id.rvSubjectMastery).layoutManager == null) {
            requireView().findViewById<RecyclerView>(R.id.rvSubjectMastery).layoutManager = LinearLayoutManager(requireContext())
        }
        requireView().findViewById<RecyclerView>(R.id.rvSubjectMastery).adapter = MyCourseReportSubjectProgressAdapter(masteryData)
        // This matches the adapter's collapsed size of four rows. Five or more entries show the
        // toggle; with four or fewer, every entry already fits.
        if (masteryData.size> 4) {
            Utils.ensureVisibility(requireView().findViewById<ImageButton>(R.id.btnShowMore), true)
        } else {
            Utils.ensureVisibility(requireView().findViewById<ImageButton>(R.id.btnShowMore), false)
        }
    }

    /**
     * Subjects for the fixed school, ordered by rank, with checkUserRole applied for the given
     * role.
     */
    private fun getSubjectFilter(role: Int): QueryFilter {
        return QueryFilter().apply {
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            checkUserRole(role)
            orderBy("rank")
        }
    }

    /**
     * Adds the user's level and a fixed program to the same school match; updateData reuses it.
     */
    private fun getCourseFilter(role: Int, levelId: String): QueryFilter {
        return QueryFilter().apply {
            whereEqualTo("levelId", levelId)
            whereEqualTo("programId", "99HiRsM8TBL39khxNzVs")
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            checkUserRole(role)
            orderBy("rank")
        }
    }

    /**
     * Matches the user's own course records by studentUid, with no role check and no ordering.
     */
    private fun getUserCourseFilter(levelId: String, userId: String): QueryFilter {
        return QueryFilter().apply {
            whereEqualTo("levelId", levelId)
            whereEqualTo("programId", "99HiRsM8TBL39khxNzVs")
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            whereEqualTo("studentUid", userId)
        }
    }

    /**
     * Only the course and user-course filters are refreshed; the subject filter keeps the role
     * from the first emission.
     */
    private fun updateData(role: Int, levelId: String, userId: String) {
        viewModel.updateFilterAndData(getCourseFilter(role, levelId), getUserCourseFilter(levelId, userId))
    }

    private fun initCalendar(userTracks: ArrayList<String>) {
        Log.d(TAG,"initCalendar")
        // An empty list leaves the calendar and both streak texts as the layout defines them.
        if (userTracks.isNotEmpty()) {
            Log.d(TAG,"userTracks.isNotEmpty")
            val streakData = CalendarEventHelper.getStreakDataFromDates(userTracks)
            CalendarEventHelper.setEventToCalendar(requireContext(), requireView().findViewById(R.id.calendarView), streakData)
            requireView().findViewById<TextView>(R.id.tvWeekStreak).text = streakData.weekStreak.toString()
            requireView().findViewById<TextView>(R.id.tvDayStreak).text = streakData.dayStreak.toString()
        }
    }

    /**
     * newInstance takes no arguments, because the fragment gets all its data from its view model.
     */
    companion object {
        @JvmStatic
        fun newInstance(): MyCourseReportFragment {
            val fragment= MyCourseReportFragment()
            return fragment
        }
    }
}
