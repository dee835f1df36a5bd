/*
 * Shows diagnostic courses grouped by level in a tabbed ViewPager2 and opens the matching
 * diagnostic screen when a course is tapped. After the view is created it gets the view model,
 * sets the toolbar, passes five query filters built from the navigation arguments to the view
 * model, and then chains observers: total course count, course groups, total user course count,
 * and then the user's diagnose data. No course count or no groups leads to an empty state, which
 * shows either a coming-soon or a no-internet layout depending on connectivity. When there are no
 * user courses, the groups are shown with an empty user map. The selected page is kept in
 * lastLevelPosition so that a rebuilt tab set can return to it.
 */
package com.soldenia.tesdopi.view.diagnose

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.DiagnoseCourse
import com.soldenia.tesdopi.model.DiagnoseCourseGroup
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SectionDiagnose
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.model.UserSectionDiagnose
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class DiagnoseCourseFragment : Fragment(), DiagnoseCourseGroupAdapter.DiagnosticCourseGroupListener{

    val TAG = "DIAGNOSTIC_COURSE_FM"
    private lateinit var viewModel: DiagnoseCourseViewModel
    companion object {
        fun newInstance() = DiagnoseCourseFragment()
    }

    /**
     * Holds -1 until a page is selected; the page-change callback sets it, and setUpTabLayout lets
     * it override the tab found through the levelId argument when the adapter is rebuilt.
     */
    private var lastLevelPosition = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diagnostic_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment and assigned before the setup calls below, because each of them
        // and onDestroyView use it.
        viewModel = ViewModelProvider(this).get(DiagnoseCourseViewModel::class.java)
        setUpToolbar()
        setUpCourses()
        setUpTabListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the listeners held by the view model for the queries that setUpCourses started;
        // the LiveData observers end on their own with viewLifecycleOwner.
        viewModel.removeAllListener()
    }

    override fun onItemClickListener(courseId: String) {
        // A failed lookup falls back to a default-constructed object, so the intent is still built
        // from default field values instead of failing.
        val course = viewModel.getCourseById(courseId) ?: DiagnoseCourse()
        val section = viewModel.getSectionById(courseId) ?: SectionDiagnose()
        val userCourse = viewModel.getUserCourseById(courseId) ?: UserCourse()
        // Keyed by the section's levelId together with the course id, so a missing section means
        // the default SectionDiagnose's levelId is used here.
        val userSection = viewModel.getUserSectionById(section.levelId, courseId) ?: UserSectionDiagnose()
        // Stays an empty string when the user section has no timestamp; otherwise NumberHelper
        // formats it.
        var lastUpdate = ""
        if (userSection.lastUpdate != null) {
            lastUpdate = NumberHelper.getDateAsStringFromTimestamp(userSection.lastUpdate!!)
        }
        val languageHelper = LocaleHelper.getInstance()
        val intentUserSection = IntentUserSection().apply {
            totalDiagnose = section.totalDiagnose ?: 0
            classId = ""
            completedDiagnose = userSection.completedDiagnose
            this.courseId = section.courseId
            // A missing translation or key reaches toString() on null, which gives the text "null"
            // rather than an empty title.
            courseTitle = course.translate[languageHelper.language]?.get("title").toString()
            courseLevel = course.translate[languageHelper.language]?.get("subtitle").toString()
            testScore = userSection.diagnoseScore
            isDiagnoseDone = userSection.isDiagnoseDone
            isOldUserCourse = viewModel.checkIfOldUserCourse(section.courseId)
            isOldUserSection = viewModel.checkIfOldUserSection(section.levelId, section.courseId)
            isRetake = userSection.isRetake
            lastDiagnoseScore = userSection.lastDiagnoseScore
            this.lastUpdate = lastUpdate
            levelCode = course.levelCode
            levelId = section.levelId
            programCode = course.programCode
            // getSafeArgs throws if the arguments are absent or the value is null.
            programId = getSafeArgs("programId").toString()
            lastDiagnoseActivityId = userSection.lastDiagnoseActivityId
            retakeCount = userSection.retakeCount
            schoolId = getSafeArgs("schoolId").toString()
            studentUid = ""
            userCourseId = userCourse.id
            userSectionId = userSection.id
            userStudentId = ""
            sectionId = section.id
            sectionTitle = section.translate[languageHelper.language]?.get("title").toString()
            subjectId = section.subjectId
            topicId = section.topicId
            type = section.type
            diagnosticRetakeCount = userSection.retakeCount
            isRetakeDiagnostic = userSection.isRetake
        }

        Log.d(TAG, "isOlderUserCourse: ${intentUserSection.isOldUserCourse}")
        Log.d(TAG, "isOldUserSection: ${intentUserSection.isOldUserSection}")
        Log.d(TAG, "courseTitle: ${intentUserSection.courseTitle}")
        Log.d(TAG, "sectionTitle: ${intentUserSection.sectionTitle}")
        Log.d(TAG, "isDiagnoseDone: ${intentUserSection.isDiagnoseDone}")
        Log.d(TAG, "completedDiagnose: ${intentUserSection.completedDiagnose}")
        Log.d(TAG, "lastDiagnoseScore: ${intentUserSection.lastDiagnoseScore}")

        val intent: Intent
        val bundle = Bundle()
        val ctx = requireContext()
        // Defaults to true when the flag was never written; this fragment only reads it.
        val isFirstTime = ctx.applicationContext.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE).getBoolean("FIRST_TIME_TAKE_DIAGNOSE", true)
        // First time gives DescriptionActivity with FLOW_TYPE 1, and a finished diagnose gives the
        // result screen. Otherwise the test screen gets FLOW_TYPE 9 for a retake, 10 for an
        // earlier retake count (for example isRetake false with retakeCount 2), and 11 for
        // neither.
        if (isFirstTime) {
            intent = Intent(ctx, DescriptionActivity::class.java)
            bundle.putInt("FLOW_TYPE", 1)
        } else {
            if (intentUserSection.isDiagnoseDone) {
                intent = Intent(ctx, DiagnoseResultActivity::class.java)
                bundle.putInt("USER_COINS", 0)
            } else {
                intent = Intent(ctx, DiagnoseTestActivity::class.java)
                if (intentUserSection.isRetake) {
                    bundle.putInt("FLOW_TYPE", 9)
                } else if (intentUserSection.retakeCount > 0) {
                    bundle.putInt("FLOW_TYPE", 10)
                } else {
                    bundle.putInt("FLOW_TYPE", 11)
                }
            }
            // IS_FROM_SECTION is added only in the branches that are not first-time.
            bundle.putBoolean("IS_FROM_SECTION", true)
        }
        // The built user section is attached in every branch, whichever activity is chosen.
        bundle.putSerializable("USER_SECTION", intentUserSection)
        intent.putExtras(bundle)
        // requireContext() throws if the fragment is no longer attached when the click arrives.
        requireContext().startActivity(intent)
    }

    /**
     * Rebuilds the map from the navigation arguments on every call and supports only five keys.
     * The !! throws a NullPointerException for any other key, when there are no arguments, or when
     * the stored value is null.
     */
    private fun getSafeArgs(arg: String): String {
        val safeArgs = HashMap<String, String?>()
        arguments?.let {
            val args = DiagnoseCourseFragmentArgs.fromBundle(it)
            safeArgs["levelId"] = args.levelId
            safeArgs["programId"] = args.programId
            safeArgs["schoolId"] = args.schoolId
            safeArgs["subject"] = args.subject
            safeArgs["subjectId"] = args.subjectId
        }
        return safeArgs[arg]!!
    }

    /**
     * Returns 0 when the fragment has no arguments.
     */
    private fun getUserRole(): Int {
        arguments?.let {
            return DiagnoseCourseFragmentArgs.fromBundle(it).userRole
        }
        return 0
    }

    private fun setUpToolbar() {
        // The toolbar title is the subject argument; the back arrow below navigates up the nav
        // graph.
        val toolbar = requireView().findViewById<View>(R.id.includeToolbar).findViewById<MaterialToolbar>(R.id.htab_toolbar)
        toolbar.title = getSafeArgs("subject")
        requireView().findViewById<View>(R.id.includeToolbar).findViewById<MaterialToolbar>(R.id.htab_toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }
    }

    private fun setUpCourses() {
        // Level, course and section filters add checkUserRole, and the two user filters do not.
        // Sections need type DIAGNOSE and a totalDiagnose above 0, and user sections are filtered
        // only by type.
        viewModel.setLevelFilter(
            QueryFilter().apply {
                whereEqualTo("schoolId", getSafeArgs("schoolId"))
                checkUserRole(getUserRole())
                orderBy("rank")
            }
        )
        viewModel.setCourseFilter(
            QueryFilter().apply {
                whereEqualTo("programId", getSafeArgs("programId"))
                whereEqualTo("schoolId", getSafeArgs("schoolId"))
                whereEqualTo("subjectId", getSafeArgs("subjectId"))
                checkUserRole(getUserRole())
                orderBy("rank")
            }
        )
        viewModel.setSectionFilter(
            QueryFilter().apply {
                whereEqualTo("type", "DIAGNOSE")
                whereGreaterThan("totalDiagnose", 0)
                checkUserRole(getUserRole())
            }
        )
        viewModel.setUserCourseFilter(
            QueryFilter().apply {
                whereEqualTo("programId", getSafeArgs("programId"))
                whereEqualTo("schoolId", getSafeArgs("schoolId"))
                whereEqualTo("subjectId", getSafeArgs("subjectId"))
            }
        )
        viewModel.setUserSectionFilter(
            QueryFilter().apply {
                whereEqualTo("type", "DIAGNOSE")
            }
        )
        // Runs only after every filter above has been set.
        queryCourses()
    }

    private fun queryCourses() {
        Log.d(TAG, "queryCourses")
        viewModel.getTotalCourses().observe(viewLifecycleOwner, { totalCourse ->
            Log.d(TAG, "viewModel.getTotalCourses()")
            if (totalCourse > 0) {
                Log.d(TAG, "totalCourse > 0")
                // Each stage is fetched only when the stage before it reported data, so an empty
                // course count never reaches the group query.
                val courseData = viewModel.getRequiredDiagnoseCourseData()
                // Drops observers this view lifecycle already attached to the returned LiveData,
                // so another total-count emission does not stack a second observer if the same
                // instance comes back.
                courseData?.removeObservers(viewLifecycleOwner)
                courseData?.observe(viewLifecycleOwner, { diagnosticCourseGroup ->
                    Log.d(TAG, "viewModel.getRequiredDiagnoseCourseData()")
                    if (diagnosticCourseGroup.isNotEmpty()) {
                        val totalUserCourses = viewModel.getTotalUserCourses()
                        totalUserCourses.removeObservers(viewLifecycleOwner)
                        totalUserCourses.observe(viewLifecycleOwner, { totalUserCourse ->
                            if (totalUserCourse > 0) {
                                val userData = viewModel.getRequiredUserDiagnoseData()
                                userData?.removeObservers(viewLifecycleOwner)
                                userData?.observe(viewLifecycleOwner, { userDiagnoseData ->
                                    if (userDiagnoseData.isNotEmpty()) {
                                        setUpData(diagnosticCourseGroup, userDiagnoseData)
                                    } else {
                                        setUpData(diagnosticCourseGroup, emptyMap())
                                    }

                                })
                            } else {
                                setUpData(diagnosticCourseGroup, emptyMap())
                            }
                        })
                    } else {
                        Log.d(TAG, "data is Empty")
                        setUpEmptyState()
                    }
                })
            } else {
                Log.d(TAG, "totalCourse = 0")
                setUpEmptyState()
            }
        })
    }


    /**
     * Replaces the pager adapter on every call and hides both fallback layouts before showing the
     * pager.
     */
    fun setUpData(data: List<DiagnoseCourseGroup>, userData: Map<String, Map<String, UserSectionDiagnose>>) {
        Log.d(TAG, "setUpData()")
        if (data.isEmpty()) {
            Log.d(TAG, "data is Empty")
            setUpEmptyState()
        } else {
            Log.d(TAG, "data is Not Empty")
            Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), false)
            Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), false)
            Utils.ensureVisibility(requireView().findViewById(R.id.viewPager2), true)
            Log.d(TAG, "setup adapter!")
            requireView().findViewById<ViewPager2>(R.id.viewPager2).apply {
                orientation = ViewPager2.ORIENTATION_HORIZONTAL
                adapter = DiagnoseCourseGroupAdapter(
                    requireActivity(),
                    data,
                    userData,
                    this@DiagnoseCourseFragment
                )
            }
            // Called after the adapter is set, because TabLayoutMediator.attach() throws when the
            // ViewPager2 has no adapter yet.
            setUpTabLayout(data)
        }
    }

    private fun setUpTabListener() {
        // Registered once on the pager view, which outlives each adapter that setUpData creates,
        // so the last position survives a rebuild.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                lastLevelPosition = position
            }
        })
    }

    private fun setUpTabLayout(data: List<DiagnoseCourseGroup>) {
        // Falls back to the first tab when no level id matches and no position was recorded. For
        // example, levels with ids A, B, C and levelId B give 1, but a recorded lastLevelPosition
        // of 2 gives 2.
        var foundIndex = 0
        TabLayoutMediator(
            requireView().findViewById(R.id.tabs),
            requireView().findViewById(R.id.viewPager2)
        ) { tab, position ->
            tab.text = data[position].level.toString()
            // TabLayoutMediator runs this callback for every tab inside attach(), before the
            // restored position below is assigned, so a restored position replaces the tab whose
            // level id matches the levelId argument.
            if (data[position].level.id == getSafeArgs("levelId")) {
                foundIndex = position
            }
        }.apply {
            attach()
            if (lastLevelPosition != -1) {
                foundIndex = lastLevelPosition
            }
        }
        // Jumps without animation to the chosen page.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(foundIndex, false)
    }

    fun setUpEmptyState() {
        Log.d(TAG, "setUpEmptyState()")
        // The connectivity result arrives asynchronously, so its callback may run after the view
        // is gone.
        InternetConnectionHelper.hasInternetConnection().subscribe(
            {
                // Returns early when the view has already been destroyed, because requireView()
                // would throw.
                if (view == null) return@subscribe
                val tabLayout= requireView().findViewById<TabLayout>(R.id.tabs)
                // Acts only while no tabs exist, so an empty result arriving after pages are shown
                // does not hide them.
                if (tabLayout.tabCount < 1) {
                    Utils.ensureVisibility(requireView().findViewById(R.id.viewPager2), false)
                    // A working connection means there is simply no content, so the coming-soon
                    // layout is shown; otherwise the no-internet layout is shown.
                    if (it) {
                        Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), false)
                        Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), true)
                    } else {
                        Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), false)
                        Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), true)
                    }
                }
            },
            { Log.e(TAG, "hasInternetConnection", it) }
        )
    }
}
