/*
 * Shows a school class's courses as swipeable pages, with one tab per subject. onViewCreated gets
 * the view model and sets the toolbar title and back navigation from the navigation arguments.
 * init then builds three query filters from those arguments (subjects, courses, and the student's
 * own courses), passes them to the view model, and only after that observes its combined result.
 * An empty course list leads to an internet check that picks a no-internet or coming-soon
 * placeholder. Otherwise the pager gets a CourseGroupAdapter and a TabLayoutMediator that labels
 * tabs with translated subject titles.
 */
package com.soldenia.tesdopi.view.school

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CourseGroup
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.SubjectData
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.view.course.core.CourseGroupAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_school_course.view.*
import kotlin.jvm.JvmStatic
import kotlin.Triple

class SchoolCourseFragment : Fragment() {
    private lateinit var viewModel: SchoolCourseViewModel
    val TAG: String = "SchoolCourseFragment"
    /**
     * Index of the tab whose group id equals the subjectId argument. It stays 0 when none matches,
     * so the pager then opens on the first page.
     */
    private var userSubjectPosition: Int = 0

    companion object {
        @JvmStatic
        fun newInstance() = SchoolCourseFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_school_course, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(SchoolCourseViewModel::class.java)
        // Both calls read requireView(), so they can only run here, after inflation; init also
        // relies on viewModel being assigned just above.
        setUpToolbar()
        init()
    }

    /**
     * Rebuilds a map of the eight string arguments on every call and returns the requested one. It
     * throws NullPointerException when arguments is null or the key is not one of these eight
     * names.
     */
    private fun getSafeArgs(arg: String) : String{
        val safeArgsMap: MutableMap<String, String> = HashMap<String,String>()
        arguments?.let { bundle ->
            val schoolCourseFragmentArgs = SchoolCourseFragmentArgs.fromBundle(bundle)
            safeArgsMap["classId"] = schoolCourseFragmentArgs.classId
            safeArgsMap["className"] = schoolCourseFragmentArgs.className
            safeArgsMap["levelCode"] = schoolCourseFragmentArgs.levelCode
            safeArgsMap["programCode"] = schoolCourseFragmentArgs.programCode
            safeArgsMap["schoolId"] = schoolCourseFragmentArgs.schoolId
            safeArgsMap["studentUid"] = schoolCourseFragmentArgs.studentUid
            safeArgsMap["subjectId"] = schoolCourseFragmentArgs.subjectId
            safeArgsMap["userStudentId"] = schoolCourseFragmentArgs.userStudentId
        }
        return safeArgsMap[arg]!!
    }

    /**
     * Returns 0 when there is no arguments bundle, whereas getSafeArgs throws in that case.
     */
    private fun getUserRole() : Int{
        var userRole = 0
        arguments?.let { bundle ->
            userRole = SchoolCourseFragmentArgs.fromBundle(bundle).userRole
        }
        return userRole
    }

    private fun setUpToolbar() {
        val toolbar: MaterialToolbar =
            requireView().includeToolbar.findViewById(R.id.htab_toolbar)
        toolbar.title = getSafeArgs("className")

        requireView().includeToolbar.findViewById<MaterialToolbar>(R.id.htab_toolbar)
            .setNavigationOnClickListener {
                findNavController().navigateUp()
            }
    }

    private fun init() {
        viewModel.setSubjectFilter(getSubjectFilter())
        viewModel.setCourseFilter(getCourseFilter())
        viewModel.setUserCourseFilter(getUserCourseFilter())

        // first holds the subject map used for tab titles, second the list whose CourseGroup items
        // become pages, and third the student's courses handed to the adapter. A null LiveData
        // means nothing is observed.
        viewModel.getRequiredCourseData()?.observe(viewLifecycleOwner, Observer { data ->
            Log.d(TAG,"getRequiredCourseData")
            if (data.second.isEmpty()){
                Log.d(TAG,"data.second.isEmpty")
                // An empty list alone cannot tell "offline" from "no content yet", so the
                // connection check decides which placeholder appears.
                InternetConnectionHelper.hasInternetConnection().subscribe(Consumer {
                    // The check answers asynchronously and the view may be gone by then; returning
                    // early keeps requireView() from throwing IllegalStateException.
                    if (view == null) return@Consumer
                    // Placeholders replace the pager only when no tabs were attached before, so an
                    // empty update after a filled one leaves the existing tabs and pages as they
                    // are.
                    if (requireView().tabs.tabCount < 1) {
                        Utils.ensureVisibility(requireView().viewPager2, false)
                        if (it) {
                            Utils.ensureVisibility(requireView().no_internet_layout, false)
                            Utils.ensureVisibility(requireView().coming_soon_layout, true)
                        } else {
                            Utils.ensureVisibility(requireView().coming_soon_layout, false)
                            Utils.ensureVisibility(requireView().no_internet_layout, true)
                        }
                    }
                })
            }else{
                Log.d(TAG,"data.second.is Not Empty")
                // Both placeholders are hidden first, because an earlier empty result may have
                // left one of them visible.
                Utils.ensureVisibility(requireView().coming_soon_layout, false)
                Utils.ensureVisibility(requireView().no_internet_layout, false)
                Utils.ensureVisibility(requireView().viewPager2, true)
                setUpCourses(data)
            }

        })

    }

    private fun getSubjectFilter(): QueryFilter {
        Log.d(TAG,"getSubjectFilter")
        return QueryFilter().apply {
            whereEqualTo("schoolId", getSafeArgs("schoolId"))
            checkUserRole(getUserRole())
            orderBy("rank")
        }

    }

    private fun getCourseFilter(): QueryFilter {
        Log.d(TAG,"getCourseFilter")
        return QueryFilter().apply {
            val programCode: String
            val levelCode: String
            // For this one hard-coded schoolId, courses are matched on programId and levelId
            // fields; every other school uses programCode and levelCode. In both cases the values
            // come from the programCode and levelCode arguments.
            if (getSafeArgs("schoolId") == "9NtXvfW6UsHeIu7ves3I"){
                programCode= "programId"
                levelCode = "levelId"
            }else{
                programCode= "programCode"
                levelCode = "levelCode"
            }

            // Example: at any other school, role 1 matches only on level and school, so courses
            // from every program at that level are returned.
            if (getUserRole() == 1 && getSafeArgs("schoolId") != "9NtXvfW6UsHeIu7ves3I") {
                // role 1 outside this school: no program filter
            } else {
                whereEqualTo(programCode, getSafeArgs("programCode"))
            }

            whereEqualTo(levelCode, getSafeArgs("levelCode"))
            whereEqualTo("schoolId", getSafeArgs("schoolId"))
            checkUserRole(getUserRole())
            orderBy("rank")
        }

    }

    /**
     * Uses the same field choice and role rule as getCourseFilter and adds a studentUid match, but
     * applies no checkUserRole and no ordering.
     */
    private fun getUserCourseFilter(): QueryFilter {
        Log.d(TAG,"getUserCourseFilter")
        return QueryFilter().apply {
            val programCode: String
            val levelCode: String
            if (getSafeArgs("schoolId") == "9NtXvfW6UsHeIu7ves3I"){
                programCode= "programId"
                levelCode = "levelId"
            }else{
                programCode= "programCode"
                levelCode = "levelCode"
            }

            if (getUserRole() == 1 && getSafeArgs("schoolId") != "9NtXvfW6UsHeIu7ves3I") {
                // role 1 outside this school: no program filter
            } else {
                whereEqualTo(programCode, getSafeArgs("programCode"))
            }

            whereEqualTo(levelCode, getSafeArgs("levelCode"))
            whereEqualTo("schoolId", getSafeArgs("schoolId"))
            whereEqualTo("studentUid", getSafeArgs("studentUid"))
        }
    }

    internal fun setUpCourses(data: Triple<SubjectData, List<Any>, Map<String, UserCourse>>) {
        Log.d(TAG,"setUpCourses")
        Log.d(TAG, "viewpager's visibility: " + requireView().viewPager2.visibility)
        Log.d(TAG, "viewpager's visible: " + (requireView().viewPager2.visibility == View.VISIBLE))
        Log.d(TAG, "coming soon visiblity: "  + requireView().coming_soon_layout.visibility)
        Log.d(TAG, "coming soon visible: "  + (requireView().coming_soon_layout.visibility == View.VISIBLE))

        // Items that are not CourseGroup are dropped. If none remain, the pager keeps whatever
        // adapter and tabs it had before.
        val dataList = data.second.filterIsInstance<CourseGroup>()

        if (!dataList.isNullOrEmpty()) {
            requireView().viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Each page's adapter gets the activity, the groups, the student's course map and four
            // arguments identifying school, class and student.
            requireView().viewPager2.adapter = CourseGroupAdapter(
                requireActivity(),
                dataList,
                data.third,
                getSafeArgs("schoolId"),
                getSafeArgs("classId"),
                getSafeArgs("studentUid"),
                getSafeArgs("userStudentId")

            )

            setUpTabLayout(dataList, data.first.subjectMap)
        }

    }

    private fun setUpTabLayout(
        topics: List<CourseGroup>,
        subjects: Map<String, Subject>
    ) {
        val lang = LocaleHelper.getInstance()
        // Tab positions map one-to-one to topics. A group with no entry in subjects keeps an empty
        // label and can never become userSubjectPosition.
        TabLayoutMediator(requireView().tabs, requireView().viewPager2) { tab, position ->
            if (subjects[topics[position].id] != null) {
                // Reads the translate entry for the current locale's language, casts it to a map
                // and takes "title". This requires a HashMap entry for that language; otherwise
                // the cast throws.
                tab.text = (subjects.getValue(topics[position].id).translate[lang.language] as HashMap<*, *>)["title"] as CharSequence?

                if (topics[position].id == getSafeArgs("subjectId"))
                    userSubjectPosition = position
            }

        }.attach()

        // attach() has already run the callback for every tab, so userSubjectPosition is set by
        // now. Example: groups A, B, C with subjectId B give position 1, so the pager opens on the
        // second page without a scroll animation.
        requireView().viewPager2.setCurrentItem(userSubjectPosition, false)
    }

}
