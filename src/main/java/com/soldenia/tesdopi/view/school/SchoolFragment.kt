/*
 * Runs the school home screen: it loads the signed-in user and their student accounts, picks the
 * active student, fetches the school's API URL, then fills the class spinner, the feature tiles
 * and the course lists. Control starts in onViewCreated, where init subscribes to the view model's
 * required student data; each emission with an active student leads to requestStudentData, which
 * hands the URL lookup to a completion listener built with a response and a failure action. Each
 * class chosen in the spinner starts course loading, through initCourses while the view model's
 * hasStartedListen is false and through updateCourses once it is true. The role, status, active-id
 * and courseFilter fields are state shared by the click handlers, the navigation helpers and the
 * error log, with DEFAULT_VALUE marking a value not yet known.
 */
package com.soldenia.tesdopi.view.school

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.school.SwitchStudentBottomSheetDialog
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.component.popup.LoadingPopup
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.api.ApiRequest
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.CourseGroupBySubject
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.SchoolClassAPI
import com.soldenia.tesdopi.model.SchoolFeature
import com.soldenia.tesdopi.model.StringHashSet
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.model.UserStudent
import com.soldenia.tesdopi.view.course.core.CourseAdapter
import com.google.firebase.firestore.FieldValue
import okhttp3.Response
import java.io.IOException

/**
 * Also listens to the switch-student bottom sheet and to the see-all action of the subject-grouped
 * course adapter; both callbacks only pass the request on to the view model or to navigation.
 */
class SchoolFragment : BaseFragment(), SwitchStudentBottomSheetDialog.SwitchStudentBottomSheetDialogListener,
    CourseGroupBySubjectAdapter.CourseGroupBySubjectAdapterListener {
    /**
     * Takes no arguments because all data is loaded after the view exists.
     */
    companion object {
        @JvmStatic
        fun newInstance() = SchoolFragment()
    }

    /**
     * Created by getCourseFilter and then kept, so every later class change calls whereEqualTo on
     * this same object. goToCourse and goToStudyReport read levelCode, programCode and schoolId
     * back from it, and both return without navigating while it is null.
     */
    internal var courseFilter: QueryFilter? = null
    /**
     * Created on the first showLoadingPopup and reused after that; dismissLoadingPopup does
     * nothing while it is null.
     */
    internal var loadingPopup: LoadingPopup? = null
    /**
     * Set by checkInternetConnection; while true, both feature tiles only show the no-internet
     * toast.
     */
    private var noInternet = false
    private lateinit var schoolMap: Map<String, School>
    /**
     * Holds the student accounts both as a list, whose order gives studentAccountIndex, and as a
     * map keyed by the same ids as activeStudentId, from which the active studentUid is looked up.
     */
    private lateinit var userStudentData: SchoolViewModel.UserStudentData
    private lateinit var viewModel: SchoolViewModel
    /**
     * Position of the active student in userStudentData.list, -1 until a match is found; handed to
     * the switch-student dialog and replaced by onConfirmedSwitchStudent.
     */
    private var studentAccountIndex: Int = -1
    /**
     * Sentinel for "not known yet" in the string fields below; every when block gives it its own
     * branch, apart from unrecognised values.
     */
    final internal val DEFAULT_VALUE = "default_value"
    private var activeStudentId: String = DEFAULT_VALUE
    /**
     * Tracks the class last written to the view model, so updateActiveClass runs only when the
     * spinner's selection differs from it.
     */
    private var activeClassId: String = DEFAULT_VALUE
    /**
     * The when blocks recognise only "employee" and "student"; any other value, DEFAULT_VALUE
     * included, takes the error branches.
     */
    internal var userRole: String = DEFAULT_VALUE
    /**
     * The feature tiles recognise "partial", "paid" and "unpaid"; the value is also copied into
     * every error log.
     */
    internal var studentStatus: String = DEFAULT_VALUE
    private var studentClassStatus: String = DEFAULT_VALUE
    internal val TAG: String = "SchoolFragment"
    /**
     * Numeric role for QueryFilter.checkUserRole and the navigation arguments; every lookup falls
     * back to 0, so DEFAULT_VALUE or an unknown role is sent the same as "student".
     */
    private val userRoleMap: HashMap<String, Int> = hashMapOf(Pair("employee", 1), Pair("student", 0))

    override fun getMainLayoutResourceId(): Int {
        return R.layout.fragment_school
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(TAG, "SchoolFragment.onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * init runs first because it assigns viewModel, which the later click handlers and
     * onDestroyView use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "SchoolFragment.onViewCreated")
        init()
        setUpButtonClickListener()
        setUpSchoolFeatures()
        setUpRecentCoursesHeader()
    }

    /**
     * Only stores the new index and asks the view model to switch the active student; schoolId is
     * unused here, so any refresh of the screen has to come through the getRequiredStudentData
     * observer in init.
     */
    override fun onConfirmedSwitchStudent(index: Int, userStudentId: String, schoolId: String) {
        this.studentAccountIndex = index
        viewModel.updateActiveStudent(userStudentId)
    }

    /**
     * Opens the course screen for one subject, while the other callers of goToCourse pass an empty
     * subject id.
     */
    override fun onSeeAllClickListener(subjectId: String) {
        goToCourse(subjectId)
    }

    /**
     * Subscribes once per view; every emission refreshes the coin count and avatar, then either
     * sends the user to login or goes on to requestStudentData.
     */
    private fun init() {
        Log.d(TAG, "init")
        viewModel = ViewModelProvider(this).get(SchoolViewModel::class.java)
        // The Triple is read as user, student data and school map. userStudentData and schoolMap
        // are lateinit and assigned only here. The add and switch student click handlers do
        // nothing until the first emission has set them.
        viewModel.getRequiredStudentData()
                ?.observe(viewLifecycleOwner) { data ->
                    Log.d(TAG, "viewModel.getRequiredStudentData")
                    updateUserCoin(data.first.totalCoin.toString())
                    updateUserAvatar(data.first.avatar, data.first.isPremium)
                    userStudentData = data.second
                    schoolMap = data.third
                    // An emission with an empty user id only refreshes the coin, the avatar and
                    // the stored data.
                    if (data.first.id.isNotEmpty()) {
                        Log.d(TAG, "data.first.id isNotEmpty")
                        // A user with no active student is sent to login with the uids of all
                        // students already on the account.
                        if (data.first.activeStudentId.isEmpty()) {
                            Log.d(TAG, "data.first.activeStudentId isEmpty")
                            dismissLoadingPopup()
                            goToLogin(userStudentData.list)
                        } else {
                            Log.d(TAG, "data.first.activeStudentId isNotEmpty")
                            activeStudentId = data.first.activeStudentId

                            // Finds the active student's position, e.g. ids [a, b, c] with active
                            // b gives 1; with no match studentAccountIndex keeps its previous
                            // value.
                            if (userStudentData.list.isNotEmpty()) {
                                Log.d(TAG, "userStudentData.list isNotEmpty")
                                // The loop has no break, so if an id appears twice the last
                                // matching index wins.
                                userStudentData.list.forEachIndexed { index, userStudent ->
                                    if (userStudent.id == activeStudentId) {
                                        studentAccountIndex = index
                                    }
                                }
                            }
                            // Runs on every emission that carries an active student, so each
                            // update of the student data starts a new URL request.
                            requestStudentData()
                        }
                    }
                }
    }

    /**
     * Needs a studentUid on the active student and a school for its schoolIdUi in schoolMap. With
     * both, it gets the school's API URL and passes the result to StudentDataCompleteListener
     * along with the request object, both actions, the uid, this fragment and the student; if the
     * school is not in the map, it returns with no message.
     */
    private fun requestStudentData() {
        Log.d(TAG, "requestStudentData")
        val activeStudent = userStudentData.map[activeStudentId]
        val activeStudentUid = activeStudent?.studentUid
        if (activeStudentUid != null) {
            Log.d(TAG, "studentUid is not empty")
            // The !! holds because a non-null activeStudentUid could only come from a non-null
            // activeStudent.
            val activeSchool = schoolMap[activeStudent!!.schoolIdUi]
            if (activeSchool != null) {
                Log.d(TAG, "activeSchool is not empty")
                val apiRequest = ApiRequest()

                val failureAction = generateFailureAction()
                val responseAction = generateResponseAction(activeSchool)
                viewModel.getSchoolApiUrl(activeSchool.id)
                        .addOnCompleteListener(StudentDataCompleteListener(apiRequest, responseAction, failureAction, activeStudentUid, this, activeStudent))
            }
        } else {
            // A missing uid is reported by connectivity: with internet the database error text is
            // shown and logged as type DATABASE, without it the no-internet banner appears.
            dismissLoadingPopup()
            InternetConnectionHelper.hasInternetConnection()
                    .subscribe { hasInternet ->
                        val errorMessage = resources.getString(R.string.school_error_banner_school_missing_student_uid)
                        checkInternetConnection(hasInternet, errorMessage, "DATABASE")
                    }
        }
    }

    /**
     * Typed as a plain function so the completion listener only sees (IOException) -> Unit, while
     * FailureAction keeps a reference to this fragment.
     */
    private fun generateFailureAction(): (IOException) -> Unit {
        return FailureAction(this)
    }
    private fun generateResponseAction(activeSchool: School): (Response) -> Unit {
        return ResponseAction(this, activeSchool)
    }

    private fun setUpButtonClickListener() {
        requireView().findViewById<AppCompatImageButton>(R.id.btnAddStudent)
                .setOnClickListener { if (::userStudentData.isInitialized) goToLogin(userStudentData.list) }

        requireView().findViewById<AppCompatImageButton>(R.id.btnSwitchStudent)
                .setOnClickListener {
                    if (!::userStudentData.isInitialized || !::schoolMap.isInitialized) return@setOnClickListener
                    val bottomSheetDialog = SwitchStudentBottomSheetDialog(userStudentData.list, schoolMap, studentAccountIndex, this)
                    // The context is cast to FragmentActivity to reach its fragment manager, and
                    // the cast throws if the host is anything else; the dialog reports a choice
                    // back through onConfirmedSwitchStudent.
                    bottomSheetDialog.show((context as FragmentActivity).supportFragmentManager, "Switch Student")
                }
    }

    private fun setUpSchoolFeatures() {
        // Checks run in order: internet, then role, then payment status, then class status.
        // Example: role student, status paid, class inactive shows the class-inactive toast and
        // opens nothing.
        val programClickAction: () -> Unit = {
            if (noInternet) {
                Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_no_internet), Toast.LENGTH_SHORT).show()
            } else {
                when (userRole) {
                    "employee" -> {
                        // Employees open the course list whatever the student and class status
                        // are.
                        goToCourse("")
                    }
                    "student" -> {
                        when (studentStatus) {
                            DEFAULT_VALUE -> {
                                // While the status is still DEFAULT_VALUE, the toast repeats
                                // whatever text the header banner holds at that moment.
                                Toast.makeText(requireContext(), requireView().findViewById<TextView>(R.id.tvHeaderMessage).text.toString(), Toast.LENGTH_SHORT).show()
                            }
                            "partial", "paid" -> {
                                when (studentClassStatus) {
                                    DEFAULT_VALUE -> {
                                        Toast.makeText(requireContext(), requireView().findViewById<TextView>(R.id.tvHeaderMessage).text.toString(), Toast.LENGTH_SHORT).show()
                                    }
                                    "active" -> {
                                        goToCourse("")
                                    }
                                    "inactive" -> {
                                        Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_class_inactive), Toast.LENGTH_SHORT).show()
                                    }
                                    else -> {
                                        Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_status_wrong_value), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            "unpaid" -> {
                                Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_unpaid), Toast.LENGTH_SHORT).show()
                            }
                            else -> {
                                Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_status_wrong_value), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    else -> {
                        Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_status_wrong_value), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Same decision tree as programClickAction, except that an inactive class still opens the
        // study report.
        val scoreClickAction: () -> Unit = {
            if (noInternet) {
                Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_no_internet), Toast.LENGTH_SHORT).show()
            } else {
                when (userRole) {
                    "employee" -> {
                        goToStudyReport()
                    }
                    "student" -> {
                        when (studentStatus) {
                            DEFAULT_VALUE -> {
                                Toast.makeText(requireContext(), requireView().findViewById<TextView>(R.id.tvHeaderMessage).text.toString(), Toast.LENGTH_SHORT).show()
                            }
                            "partial", "paid" -> {
                                when (studentClassStatus) {
                                    DEFAULT_VALUE -> {
                                        Toast.makeText(requireContext(), requireView().findViewById<TextView>(R.id.tvHeaderMessage).text.toString(), Toast.LENGTH_SHORT).show()
                                    }
                                    "active" -> {
                                        goToStudyReport()
                                    }
                                    "inactive" -> {
                                        goToStudyReport()
                                    }
                                    else -> {
                                        Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_status_wrong_value), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            "unpaid" -> {
                                Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_unpaid), Toast.LENGTH_SHORT).show()
                            }
                            else -> {
                                Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_status_wrong_value), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    else -> {
                        Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_status_wrong_value), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Each SchoolFeature pairs an icon and a fixed label with one of the click actions above.
        val schoolFeatures = arrayListOf(
                SchoolFeature(R.drawable.ic_school_program, "វគ្គសិក្សា", programClickAction),
                SchoolFeature(R.drawable.ic_school_statistic, "ពិន្ទុ", scoreClickAction)
        )

        // The feature tiles are laid out in a horizontal row.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFeature)
                .layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFeature)
                .adapter = SchoolFeatureAdapter(requireContext(), schoolFeatures)

    }

    /**
     * Gathers the studentUid of every account into a StringHashSet, which is passed as the
     * navigation argument to the login screen.
     */
    private fun goToLogin(userStudentList: List<UserStudent>) {
        val allStudentUid = StringHashSet()
        for (student in userStudentList) {
            allStudentUid.add(student.studentUid)
        }
        val action = SchoolFragmentDirections.actionSchoolFragmentToSchoolLoginFragment(allStudentUid)
        // navigate throws IllegalArgumentException when the current destination has no such
        // action; the exception is caught and ignored, so a call made while already off this
        // screen leaves the app where it is.
        try {
            findNavController().navigate(action)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Does nothing unless a class is selected and courseFilter exists. The course screen receives
     * the class, the level, program and school codes read back from courseFilter, the numeric
     * role, both student ids and the subject id.
     */
    private fun goToCourse(subjectId: String) {
        if (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem != null && courseFilter != null) {
            // The cast expects SchoolClassAPI items, which is what setUpClassSpinner puts into the
            // spinner's adapter.
            val class_id = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id
            val class_name = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_name
            val levelCode = courseFilter!!.getString("levelCode")
            val programCode = courseFilter!!.getString("programCode")
            val schoolId = courseFilter!!.getString("schoolId")
            // This local shadows the field and holds the numeric role from userRoleMap.
            val userRole = userRoleMap[userRole] ?: 0
            val studentId = activeStudentId
            // A student missing from the map gives an empty uid, and navigation still goes ahead.
            val studentUid = userStudentData.map[activeStudentId]?.studentUid ?: ""

            val action = SchoolFragmentDirections.actionSchoolFragmentToSchoolCourseFragment(class_id, class_name, levelCode, programCode, schoolId, subjectId, userRole, studentId, studentUid)
            findNavController().navigate(action)
        }
    }

    /**
     * Same guard and arguments as goToCourse, but it passes the displayed student name in place of
     * the student id, and no subject.
     */
    private fun goToStudyReport() {
        if (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem != null && courseFilter != null) {
            val class_id = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id
            val class_name = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_name
            val levelCode = courseFilter!!.getString("levelCode")
            val programCode = courseFilter!!.getString("programCode")
            val schoolId = courseFilter!!.getString("schoolId")
            val userRole = userRoleMap[userRole] ?: 0
            // The name is read from the text view that setUpNames fills, so it is whatever that
            // view shows when the tile is tapped.
            val studentName = requireView().findViewById<TextView>(R.id.textStudentName).text.toString()
            val studentUid = userStudentData.map[activeStudentId]?.studentUid ?: ""

            val action = SchoolFragmentDirections.actionSchoolFragmentToStudyReportFragment(class_id, class_name, levelCode, programCode, schoolId, userRole, studentName, studentUid)
            findNavController().navigate(action)
        }
    }

    /**
     * Sets fixed titles on the recent-course header and the start-learning panel, hides the
     * header's see-all link, and makes the start button open the general course list.
     */
    private fun setUpRecentCoursesHeader() {
        requireView().findViewById<View>(R.id.lRecentCourseHeader).findViewById<TextView>(R.id.textHeadTitle).text = "មេរៀនចុងក្រោយ"
        Utils.ensureVisibility(requireView().findViewById<View>(R.id.lRecentCourseHeader).findViewById<TextView>(R.id.textSeeAll), false)
        requireView().findViewById<View>(R.id.lStartLearning).findViewById<TextView>(R.id.textTitle).text = "តោះ! ចាប់ផ្ដើមរៀនមេរៀនយើង!"
        requireView().findViewById<View>(R.id.lStartLearning).findViewById<AppCompatButton>(R.id.btnStartLearning)
                .setOnClickListener { goToCourse("") }
    }

    /**
     * Shows the name as last name then first name, e.g. first A and last B gives "B A".
     */
    internal fun setUpNames(firstName:String, lastName:String, schoolName:String, schoolIcon: String, schoolIconType: String){
        Log.d(TAG, "setUpNames")
        requireView().findViewById<TextView>(R.id.textStudentName)?.text = "$lastName $firstName"
        requireView().findViewById<TextView>(R.id.textSchoolName)?.text = schoolName

        val imagePath = Utils.getIconPath(requireContext(), schoolIcon, schoolIconType)
        // The logo is loaded only if its view is in the layout, and Glide cross-fades it in.
        if (requireView().findViewById<AppCompatImageView>(R.id.imageSchoolLogo) != null) {
            Glide.with(requireContext())
                    .load(imagePath)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(requireView().findViewById<AppCompatImageView>(R.id.imageSchoolLogo))
        }

    }

    /**
     * Rebuilds the spinner on each emission of the school's class list, so a later emission
     * replaces both the adapter and the selection listener.
     */
    internal fun queryAndSetUpClassSpinner(schoolId: String){
        Log.d(TAG, "queryAndSetUpClassSpinner")
        Log.d(TAG, "schoolId: $schoolId")
        viewModel.getSchoolLevelData(schoolId)
                .observe(viewLifecycleOwner, { list ->
                    Log.d(TAG, "schoolLevles's size: ${list.size}")
                    setUpClassSpinner(schoolId, list)
                })
    }

    /**
     * Installs a fresh adapter and selection listener; each later selection drives course loading
     * and may write the active class back to the view model.
     */
    internal fun setUpClassSpinner(schoolId: String, list: Array<SchoolClassAPI>) {
        Log.d(TAG, "setUpClassSpinner")
        Log.d(TAG, "schoolId: $schoolId")
        Log.d(TAG, "list is empty: ${list.isEmpty()}")
        // This local comes from the stored student record and shadows the field of the same name,
        // which follows the spinner instead.
        val activeClassId = userStudentData.map[activeStudentId]?.activeClassId
        // Falls back to index 0 when the student has no active class or that class is not in the
        // list; e.g. ids [c1, c2, c3] with active c3 gives 2.
        var defaultClassIndex = 0
        for (index in list.indices) {
            if (!activeClassId.isNullOrEmpty() && list[index].class_id == activeClassId) {
                defaultClassIndex = index
                break
            }
        }

        val schoolLevelClassAdapter = ClassSpinnerAdapter(requireContext(), list)
        requireView().findViewById<AppCompatSpinner>(R.id.spinner)
                .adapter = schoolLevelClassAdapter

        requireView().findViewById<AppCompatSpinner>(R.id.spinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            init {
                // Preselect the student's active class before the listener is attached
                requireView().findViewById<AppCompatSpinner>(R.id.spinner).setSelection(defaultClassIndex)
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                Log.d(TAG, "onItemSelected")
                Log.d(TAG, "recyclerview adapter = null? : ${requireView().findViewById<RecyclerView>(R.id.rvCourseBySubject).adapter == null}")

                // Employees see the courses of any class; students see them only for an active
                // class, and an inactive class loads its data while the course group stays hidden.
                when (userRole) {
                    "employee" -> {
                        hideHeaderMessage()
                        Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), true)
                        // hasStartedListen picks between setting up the first subscription and
                        // refreshing filters on an existing one.
                        if (viewModel.hasStartedListen) {
                            updateCourses(schoolId, requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI)
                        } else {
                            initCourses(schoolId, requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI)
                        }
                        // Writes the class to the view model only when it changed, so picking the
                        // class that is already active makes no write.
                        if (this@SchoolFragment.activeClassId != (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id) {
                            Log.d(TAG, "activeClassId != spinner's class_id")
                            this@SchoolFragment.activeClassId = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id
                            viewModel.updateActiveClass(activeStudentId, this@SchoolFragment.activeClassId)
                        }
                    }
                    "student" -> {
                        studentClassStatus = DEFAULT_VALUE
                        // The class status comes from the selected spinner item; the DEFAULT_VALUE
                        // branch matches only if the item carries that exact string.
                        studentClassStatus = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).status
                        when (studentClassStatus) {
                            // This branch and the unknown-value branch both hide the courses and
                            // write an error log holding the current state.
                            DEFAULT_VALUE -> {
                                showHeaderMessage(resources.getString(R.string.school_error_banner_unknown))
                                Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), false)
                                addSchoolErrorLog(resources.getString(R.string.school_error_banner_unknown), "UNKNOWN")
                            }
                            "active" -> {
                                hideHeaderMessage()
                                Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), true)
                                if (viewModel.hasStartedListen) {
                                    updateCourses(schoolId, requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI)
                                } else {
                                    initCourses(schoolId, requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI)
                                }
                            }
                            "inactive" -> {
                                // An inactive class still loads its courses, so the recent-course
                                // and subject data are loaded even though the course group is
                                // hidden.
                                showHeaderMessage(resources.getString(R.string.school_error_banner_class_inactive))
                                Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), false)
                                if (viewModel.hasStartedListen) {
                                    updateCourses(schoolId, requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI)
                                } else {
                                    initCourses(schoolId, requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI)
                                }
                            }
                            else -> {
                                showHeaderMessage(resources.getString(R.string.school_error_banner_status_wrong_value))
                                Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), false)
                                addSchoolErrorLog(resources.getString(R.string.school_error_banner_status_wrong_value), "RESPONSE")
                            }
                        }
                        // Runs after every class status, error branches included, so the chosen
                        // class is saved even when its courses are hidden.
                        if (this@SchoolFragment.activeClassId != (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id) {
                            Log.d(TAG, "activeClassId != spinner's class_id")
                            this@SchoolFragment.activeClassId = (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id
                            viewModel.updateActiveClass(activeStudentId, this@SchoolFragment.activeClassId)
                        }
                    }
                    else -> {
                        showHeaderMessage(resources.getString(R.string.school_error_banner_status_wrong_value))
                        Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), false)
                        addSchoolErrorLog(resources.getString(R.string.school_error_banner_status_wrong_value), "RESPONSE")
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
    }

    /**
     * First load for a class: shows the popup, sets the school, course and user-course filters,
     * then observes the combined data, read as ((subject groups, their user courses), (recent
     * courses, user-course map)).
     */
    private fun initCourses(schoolId: String, schoolClass: SchoolClassAPI) {
        Log.d(TAG, "initCourses")
        showLoadingPopup()
        viewModel.setSchoolFilter(getSchoolFilter())
        viewModel.setCourseFilter(getCourseFilter(schoolId, schoolClass))
        viewModel.setUserCourseFilter(getUserCourseFilter(schoolId, schoolClass))
        Log.d(TAG, "activeStudentId: $activeStudentId")
        Log.d(TAG, "activeClassId: $activeClassId")
        // The class id is taken from the spinner's current selection, which is the same item the
        // callers passed in as schoolClass.
        viewModel.getRequiredCourseData(activeStudentId, (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id)?.observe(viewLifecycleOwner, { allData ->
            setUpRecentCourses(schoolId, allData.second.first, allData.second.second)
            setUpCourseGroupBySubject(allData.first.first, allData.first.second)
        })
    }

    /**
     * Observes nothing itself; it only hands new course and user-course filters to the view model,
     * and leaves the school filter as first set.
     */
    private fun updateCourses(schoolId: String, schoolClass: SchoolClassAPI) {
        Log.d(TAG, "updateCourses")
        showLoadingPopup()
        viewModel.updateCourseFilterAndData(getCourseFilter(schoolId, schoolClass))
        viewModel.updateUserCourseFilterAndData(getUserCourseFilter(schoolId, schoolClass), activeStudentId, (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id)
    }

    /**
     * Switches between the recent-course row and the start-learning panel; either one is made
     * visible only when studentClassStatus is "active", which only the student branch of the
     * spinner listener sets.
     */
    private fun setUpRecentCourses(schoolId: String, courseList: List<Course>, userCourseMap: Map<String, UserCourse>) {
        Log.d(TAG, "setUpRecentCourses")
        // With no recent courses the row is hidden, and the start panel appears only for an active
        // class.
        if (courseList.isEmpty()) {
            Log.d(TAG, "setUpRecentCourses.list is empty")
            val tempRecyclerView = requireView().findViewById<RecyclerView>(R.id.rvRecentCourse)
            Utils.ensureVisibility(tempRecyclerView, false)
            if (studentClassStatus == "active")
                Utils.ensureVisibility(requireView().findViewById<View>(R.id.lStartLearning), true)
        } else {
            Log.d(TAG, "setUpRecentCourses.list is not empty")
            Utils.ensureVisibility(requireView().findViewById<View>(R.id.lStartLearning), false)
            if (studentClassStatus == "active")
                Utils.ensureVisibility(requireView().findViewById<RecyclerView>(R.id.rvRecentCourse), true)
            requireView().findViewById<RecyclerView>(R.id.rvRecentCourse)
                    .layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Recent courses use the rectangular item layout and carry the selected class, the
            // active studentUid (empty if unknown) and the student id.
            requireView().findViewById<RecyclerView>(R.id.rvRecentCourse)
                    .adapter = CourseAdapter(requireContext(), courseList, userCourseMap, schoolId, (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id, userStudentData.map[activeStudentId]?.studentUid ?: "", activeStudentId, R.layout.item_course_rectangle)
        }
    }

    /**
     * The loading popup is dismissed only when the user LiveData emits a non-null user. A null leaves it
     * showing until onPause or onStop.
     */
    private fun setUpCourseGroupBySubject(courseGroup: List<CourseGroupBySubject>, userCourse: Map<String, UserCourse>) {
        Log.d(TAG, "setUpCourseGroupBySubject")
        // Adds a new observer on getUser each time course data arrives, and passes that user's
        // grade to the subject adapter.
        viewModel.getUser().observe(viewLifecycleOwner, {
            if (it != null) {
                val userGrade = it.grade
                requireView().findViewById<RecyclerView>(R.id.rvCourseBySubject)
                        .layoutManager = LinearLayoutManager(context)
                requireView().findViewById<RecyclerView>(R.id.rvCourseBySubject)
                        .adapter = CourseGroupBySubjectAdapter(requireContext(), courseGroup, userCourse, (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id, userStudentData.map[activeStudentId]?.studentUid ?: "", activeStudentId, userGrade, this)
                dismissLoadingPopup()
            }
        })
    }

    /**
     * Built fresh on each call, holding only the role check and ordering by rank.
     */
    private fun getSchoolFilter(): QueryFilter {
        Log.d(TAG, "getSchoolFilter")
        val filter = QueryFilter()
        val userRole = userRoleMap[userRole] ?: 0
        filter.checkUserRole(userRole)
        filter.orderBy("rank")
        return filter
    }

    /**
     * Reuses courseFilter across calls, so each class change repeats whereEqualTo for the same
     * keys on one object; how a repeated key combines with the earlier one depends on QueryFilter.
     */
    private fun getCourseFilter(schoolId: String, schoolClass: SchoolClassAPI): QueryFilter {
        Log.d(TAG, "getCourseFilter")
        if (courseFilter == null) {
            courseFilter = QueryFilter()
        }
        // Employees get no programCode condition, only the level and school ones.
        if (userRole != "employee")
            courseFilter?.whereEqualTo("programCode", schoolClass.program_code)
        courseFilter?.whereEqualTo("levelCode", schoolClass.level_code)
        courseFilter?.whereEqualTo("schoolId", schoolId)
        val userRole = userRoleMap[userRole] ?: 0
        courseFilter!!.checkUserRole(userRole)
        courseFilter!!.orderBy("rank")
        return courseFilter!!
    }

    /**
     * Built fresh on each call with the same conditions as the course filter, plus the active
     * student's uid.
     */
    private fun getUserCourseFilter(schoolId: String, schoolClass: SchoolClassAPI): QueryFilter {
        Log.d(TAG, "getUserCourseFilter")
        val filter = QueryFilter()
        if (userRole != "employee")
            filter.whereEqualTo("programCode", schoolClass.program_code)
        filter.whereEqualTo("levelCode", schoolClass.level_code)
        filter.whereEqualTo("schoolId", schoolId)
        // An unknown student gives an empty uid, which is still added as a condition.
        val studentUid = userStudentData.map[activeStudentId]?.studentUid ?: ""
        filter.whereEqualTo("studentUid", studentUid)
        return filter
    }

    /**
     * onPause and onStop both dismiss the popup, so one left open by a load that has not finished
     * is closed when the screen goes to the background.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "SchoolFragment.onStop")
        dismissLoadingPopup()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "SchoolFragment.onPause")
        dismissLoadingPopup()
    }

    /**
     * Releases the view model's listeners together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "SchoolFragment.onDestroyView")
        viewModel.clearAllListener()
    }

    /**
     * Keeps one popup per fragment and shows it only if it is hidden, so overlapping loads do not
     * stack dialogs.
     */
    private fun showLoadingPopup() {
        if (loadingPopup != null) {
            if (!loadingPopup!!.isShowing) {
                loadingPopup!!.show()
            }
        } else {
            loadingPopup = LoadingPopup(requireContext())
            loadingPopup!!.show()
        }
    }

    internal fun dismissLoadingPopup() {
        if (loadingPopup != null) {
            if (loadingPopup!!.isShowing) {
                loadingPopup!!.dismiss()
            }
        }
    }

    /**
     * Shared error path: with internet it toasts and banners the given message, without it it sets
     * noInternet and shows the no-internet text; in both cases the class picker and the courses
     * are hidden.
     */
    internal fun checkInternetConnection(hasInternet: Boolean, alternativeMessage: String, type: String) {
        if (hasInternet) {
            noInternet = false
            Toast.makeText(requireContext(), alternativeMessage, Toast.LENGTH_LONG).show()
            showHeaderMessage(alternativeMessage)
            // An empty type shows the message without writing an error log.
            if (type.isNotEmpty()) {
                addSchoolErrorLog(alternativeMessage, type)
            }
        } else {
            noInternet = true
            Toast.makeText(requireContext(), resources.getString(R.string.school_error_banner_no_internet), Toast.LENGTH_LONG).show()
            showHeaderMessage(resources.getString(R.string.school_error_banner_no_internet))
        }
        Utils.ensureVisibility(requireView().findViewById<FrameLayout>(R.id.layoutClasses), false)
        Utils.ensureVisibility(requireView().findViewById<Group>(R.id.groupCourses), false)
    }

    internal fun showHeaderMessage(text: String) {
        requireView().findViewById<TextView>(R.id.tvHeaderMessage).text = text
        Utils.ensureVisibility(requireView().findViewById<TextView>(R.id.tvHeaderMessage), true)
    }

    internal fun hideHeaderMessage() {
        Utils.ensureVisibility(requireView().findViewById<TextView>(R.id.tvHeaderMessage), false)
    }

    /**
     * Takes a snapshot of the current state for the view model, with an empty classId when no
     * class is selected.
     */
    internal fun addSchoolErrorLog(error: String, type: String) {
        val classId = if (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem != null) {
            (requireView().findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as SchoolClassAPI).class_id
        } else {
            ""
        }

        // An active student missing from the map is logged with an empty uid.
        val studentUid = userStudentData.map[activeStudentId]?.studentUid ?: ""
        // created uses Firestore's server timestamp, so the time is set by the server rather than
        // by the device clock.
        val data = hashMapOf<String, Any>(
                "created" to FieldValue.serverTimestamp(),
                "errorMessage" to error,
                "studentStatus" to studentStatus,
                "classId" to classId,
                "classStatus" to studentClassStatus,
                "studentUid" to studentUid,
                "userStudentId" to activeStudentId,
                "type" to type
        )
        viewModel.addErrorLog(data)
    }
}
