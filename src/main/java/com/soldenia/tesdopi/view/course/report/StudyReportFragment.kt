/*
 * Shows one student's study score report as tabbed pages, one page per course group. Navigation
 * arguments are read into three query filters for subjects, courses and the student's own courses,
 * and those filters are handed to StudyReportViewModel. The fragment then observes the combined
 * result. If there are no course items, it shows a "coming soon" or "no internet" layout depending
 * on connectivity. Otherwise it fills a ViewPager2 and links it to a TabLayout whose tab titles
 * come from matching subjects.
 */
package com.soldenia.tesdopi.view.course.report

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
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CourseGroupReport
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.SubjectData
import com.soldenia.tesdopi.model.UserCourse
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class StudyReportFragment : Fragment (){

    private lateinit var viewModel: StudyReportViewModel
    val TAG = "StudyReportFragment"
    /**
     * Filled in by getUserCourseFilter and later passed to the page adapter, so that filter must
     * be built before setUpCourses(data) runs.
     */
    private var userCourseData = IntentUserCourse()

    companion object {
        @JvmStatic
        fun newInstance() = StudyReportFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_study_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model lives as long as the fragment instance, not
        // the activity.
        viewModel = ViewModelProvider(this).get(StudyReportViewModel::class.java)
        setUpToolbar()
        // The toolbar and courses are set up only after the view model exists, because
        // setUpCourses uses it at once.
        setUpCourses()
    }

    /**
     * Rebuilds the whole map on every call and returns one entry. If arguments are null or the key
     * is unknown, the map has no such entry and the !! throws a NullPointerException.
     */
    private fun getSafeArgs(arg: String): String {
        val safeArgs = HashMap<String, String>()

        arguments?.let {
            val levelCode: String = StudyReportFragmentArgs.fromBundle(it).levelCode
            val className: String = StudyReportFragmentArgs.fromBundle(it).className
            val schoolId: String = StudyReportFragmentArgs.fromBundle(it).schoolId
            val programCode: String = StudyReportFragmentArgs.fromBundle(it).programCode
            val studentUid: String = StudyReportFragmentArgs.fromBundle(it).studentUid
            val studentName: String = StudyReportFragmentArgs.fromBundle(it).studentName

            safeArgs["programCode"] = programCode
            safeArgs["className"] = className
            safeArgs["levelCode"] = levelCode
            safeArgs["schoolId"] = schoolId
            safeArgs["studentUid"] = studentUid
            safeArgs["studentName"] = studentName

        }

        return safeArgs[arg]!!
    }

    /**
     * Falls back to role 0 when the fragment has no arguments.
     */
    private fun getUserRole(): Int {
        var userRole = 0
        arguments?.let {
            userRole = StudyReportFragmentArgs.fromBundle(it).userRole
        }
        return userRole
    }

    private fun setUpToolbar() {
        val toolBar : MaterialToolbar = requireView().findViewById<View>(R.id.includeToolbar).findViewById(R.id.htab_toolbar)
        toolBar.title = "របាយការណ៍ពិន្ទុសិក្សា"

        val binding = requireView().findViewById<View>(R.id.includeToolbar).findViewById<MaterialToolbar>(R.id.htab_toolbar)
        // Up navigation pops back to the screen that opened this report.
        binding.setNavigationOnClickListener {
            this.findNavController().navigateUp()
        }
    }

    private fun setUpCourses() {
        // All three filters are given to the view model before the combined data is requested and
        // observed.
        viewModel.setSubjectFilter(getSubjectFilter())
        viewModel.setCourseFilter(getCourseFilter())
        viewModel.setUserCourseFilter(getUserCourseFilter())
        val requiredData = viewModel.getRequiredCourseData()
        requiredData?.observe(viewLifecycleOwner) {
            Log.d(TAG, "viewModel.getRequiredCourseData()")
            // An empty course list leads to an asynchronous connectivity check that decides which
            // placeholder to show.
            if(it.second.isEmpty()){
                InternetConnectionHelper.hasInternetConnection().subscribe { hasInternet: Boolean ->
                    if (view == null) return@subscribe
                    val tabs = requireView().findViewById<TabLayout>(R.id.tabs)
                    // Placeholders are shown only when no tabs have been attached yet, so a page
                    // that already has tabs is not hidden.
                    if(tabs.tabCount < 1) {
                        Utils.ensureVisibility(requireView().findViewById(R.id.viewPager2), false)

                        // if device is connected to internet
                        if (hasInternet) {
                            Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), false)
                            Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), true)
                        } else {
                            // device is not connected to internet
                            Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), false)
                            Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), true)
                        }
                    }
                }
            }else {
                Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.viewPager2), true)
                setUpCourses(it)
            }

        }
    }

    private fun getSubjectFilter(): QueryFilter {
        val queryFilter = QueryFilter()
        queryFilter.whereEqualTo("schoolId", getSafeArgs("schoolId"))
        queryFilter.checkUserRole(getUserRole())
        queryFilter.orderBy("rank")

        return queryFilter
    }

    private fun getCourseFilter(): QueryFilter {
        val queryFilter = QueryFilter()
        val levelCode: String
        val programCode: String
        // For this one schoolId the course documents use levelId and programId as field names, so
        // the filter keys change but the argument values stay the same.
        if(getSafeArgs("schoolId") == "9NtXvfW6UsHeIu7ves3I"){
            levelCode = "levelId"
            programCode = "programId"
        }else{
            levelCode = "levelCode"
            programCode = "programCode"
        }
        // With no braces, this condition guards only the program filter on the next line. For
        // example, role 1 at any other school filters by level, school and role but not by
        // program.
        if(getUserRole() != 1 || getSafeArgs("schoolId") == "9NtXvfW6UsHeIu7ves3I")
        queryFilter.whereEqualTo(programCode, getSafeArgs("programCode"))
        queryFilter.whereEqualTo(levelCode, getSafeArgs("levelCode"))
        queryFilter.whereEqualTo("schoolId", getSafeArgs("schoolId"))
        queryFilter.checkUserRole(getUserRole())
        queryFilter.orderBy("rank")

        return queryFilter
    }

    private fun getUserCourseFilter(): QueryFilter {
        // Side effect: this copies the student and class details into userCourseData for the
        // adapter.
        userCourseData.courseLevel = getSafeArgs("className")
        userCourseData.schoolId = getSafeArgs("schoolId")
        userCourseData.studentUid = getSafeArgs("studentUid")
        userCourseData.studentName = getSafeArgs("studentName")
        val queryFilter = QueryFilter()
        val levelCode: String
        val programCode: String
        if(getSafeArgs("schoolId") == "9NtXvfW6UsHeIu7ves3I"){
            levelCode = "levelId"
            programCode = "programId"
        }else{
            levelCode = "levelCode"
            programCode = "programCode"
        }
        // Same field-name and program-filter rules as getCourseFilter, with studentUid added and
        // no role check.
        if(getUserRole() != 1 || getSafeArgs("schoolId") == "9NtXvfW6UsHeIu7ves3I")
            queryFilter.whereEqualTo(programCode, getSafeArgs("programCode"))
        queryFilter.whereEqualTo(levelCode, getSafeArgs("levelCode"))
        queryFilter.whereEqualTo("schoolId", getSafeArgs("schoolId"))
        queryFilter.whereEqualTo("studentUid", getSafeArgs("studentUid"))

        return queryFilter
    }

    fun setUpCourses(data: Triple<SubjectData, List<Any>, Map<String, UserCourse>>) {
        Log.d(TAG, "setUpCourses()")
        // Only CourseGroupReport items become pages. Other item types in the list are dropped.
        val courseGroups = data.second.filterIsInstance<CourseGroupReport>()
        if (courseGroups.isNotEmpty()) {
            val viewPager: ViewPager2 = requireView().findViewById(R.id.viewPager2)
            viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL;

            // The adapter gets the course groups, the student's courses keyed by string, the
            // subject map and the student details.
            viewPager.adapter = StudyReportCourseGroupAdapter(
                requireActivity(),
                courseGroups,
                data.third,
                data.first.subjectMap,
                userCourseData
            )
            // Set up tab layout
            setUpTabLayout(courseGroups, data.first.subjectMap)
        }
    }

    private fun setUpTabLayout(topics: List<CourseGroupReport>, subjects: Map<String, Subject>) {
        val localeHelper = LocaleHelper.getInstance()

        // The mediator calls this lambda once for each pager position and builds one tab per page.
        TabLayoutMediator(requireView().findViewById(R.id.tabs), requireView().findViewById(R.id.viewPager2)) { tab, position ->
            if(subjects[topics[position].id] != null) {
                val subject: Subject = subjects.getValue(topics[position].id)
                // Looks up the subject's translations by the current language and takes the
                // "title" entry. If that language is missing, the !! throws.
                tab.text =  (subject.translate)[localeHelper.language]!!["title"]
            }
        }.attach()
    }
}
