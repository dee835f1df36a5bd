/*
 * Runs one course test as a paged quiz and saves the student's progress while they move through
 * it. init picks one of three loading paths from the launch extras: the normal test, a retake
 * whose question set is rebuilt from stored wrong answers, or a retake whose set arrives in the
 * intent. It fetches the questions and then the student's answers, and hands both to setUpAdapter,
 * which builds the ViewPager2 and its tab strip once and only updates them after that. The
 * page-change callback colours the tabs and creates the user course, section and activity records
 * as they become needed. Those create methods rewrite ids in userSectionData, so every later write
 * uses the new ids. Subclasses supply the view model class and the flow value that marks a retake.
 */
package com.soldenia.tesdopi.view.course.test

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.component.bottomsheet.ReportProblemBottomSheetDialog
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.helper.CustomTabLayoutMediator
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.pageTransformer.DepthPageTransformer
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.FinishTestItem
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserTestQuestion
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import kotlinx.android.synthetic.main.activity_test.*

abstract class TestActivity : BaseActivity(), TestAdapter.TestAdapterListener, View.OnClickListener,
    ConfirmLeavePopup.OnPopupButtonClick,
    ReportProblemBottomSheetDialog.ReportProblemDialogListener {
    private lateinit var viewModel: TestViewModel
    private lateinit var confirmLeavePopup: ConfirmLeavePopup
    // Replaced by whatever the view model's user LiveData emits. It supplies the fallback student
    // ids in the record maps and the coin total passed on when the test is finished.
    private var user = User()
    // Index of the page last selected. setLastActivityPosition sets it before the pager exists, so
    // that tab setup can jump to the saved page. The page callback reads it as the previous page
    // before overwriting it.
    private var lastPagePosition = 0
    // Id of the question where the student last left off. It stays empty when nothing is saved,
    // and then setLastActivityPosition changes nothing.
    private var lastActivityId = ""
    private lateinit var reportPopup: ReportProblemBottomSheetDialog
    private var flowType: Int = 0
    // Activity ids of the questions in a retake. It comes from the intent or is collected from
    // stored wrong answers, and it is passed on to finishTest, DescriptionActivity and the
    // question list screen.
    private lateinit var retakeMap: HashSet<String>
    // Shared, mutable context for every write. createNewUserSection and createNewUserCourse
    // overwrite its ids and its old-section and old-course flags, so any maps built after them
    // carry the new ids.
    var userSectionData: IntentUserSection = IntentUserSection()
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    // Compared with the incoming FLOW_TYPE extra to decide whether this run is a retake of wrong
    // answers.
    abstract var FLOW_TAG_RETAKE_WRONG_FLOW: Int
    // Concrete view model type that ViewModelProvider builds in init.
    abstract var viewModelClass: Class<out TestViewModel>

    // The order of calls matters. The layout has to be set before any synthetic view is touched,
    // and registerOnActivityResult has to run here because activity result launchers must be
    // registered before the activity reaches STARTED.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        init()
        setUpToolbar(toolbar)
        setUpButtons()
        registerOnActivityResult()
    }

    private fun setUpToolbar(toolbar: View) {
        toolbar.findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener(this)
        toolbar.findViewById<ImageButton>(R.id.btnShowList).setOnClickListener(this)
    }

    private fun init() {
        // The `!!` throws if the activity is started without extras. The cast of USER_SECTION
        // below throws the same way if that extra is missing.
        val bundle = intent.extras!!
        retakeMap = HashSet()
        val isFromSection = bundle.getBoolean("IS_FROM_SECTION", false)
        flowType = bundle.getInt("FLOW_TYPE", 0)
        userSectionData = bundle.getSerializable("USER_SECTION") as IntentUserSection
        viewModel = ViewModelProvider(this)[viewModelClass]
        // The user arrives asynchronously. Records created before the first emission fall back to
        // the default User's id.
        viewModel.getUser().observe(this) {
            user = it
        }
        // Only a non-empty id overwrites the stored one. setLastActivityPosition can only use an
        // id that arrived before the questions did.
        viewModel.getUserLastActivityId(
            userSectionData.userCourseId,
            userSectionData.userSectionId
        ).observe(this) {
            if (!it.isNullOrEmpty())
                lastActivityId = it
        }
        // Three paths. The retake-from-section path rebuilds the retake set from stored answers,
        // the other retake path reads the set from the intent, and the normal path loads the whole
        // section's questions.
        if (flowType == FLOW_TAG_RETAKE_WRONG_FLOW) {
            if (isFromSection) {
                // A one-time query for the stored answers of this retake count. For example, with
                // answers A correct, B wrong and C wrong, retakeMap becomes {B, C}, and only those
                // questions are loaded next.
                viewModel.getRetakeQuestionMap(
                    userSectionData.userCourseId,
                    userSectionData.userSectionId,
                    userSectionData.retakeCount
                ).get().addOnSuccessListener {
                    it.forEach { result ->
                        val question = result.toObject(UserTestQuestion::class.java)
                        // The Firestore document id is copied onto the object, since the mapped
                        // fields do not supply it.
                        question.id = result.id
                        if (!question.isCorrectOption) {
                            retakeMap.add(question.activityId)
                        }
                    }
                    // The student's answers are requested only after the questions arrive. This
                    // way setLastActivityPosition runs on the same list before setUpAdapter
                    // receives both.
                    viewModel.getQuestionsRetake(
                        userSectionData.courseId,
                        userSectionData.sectionId,
                        retakeMap
                    )
                        .observe(this) { retakeQuestions ->
                            setLastActivityPosition(retakeQuestions)
                            viewModel.getUserQuestions(
                                userSectionData.userCourseId,
                                userSectionData.userSectionId,
                                userSectionData.retakeCount
                            )
                                .observe(this) { userQuestions ->
                                    setUpAdapter(retakeQuestions, userQuestions)
                                }
                        }
                }
            } else {
                // An unchecked cast of the serialized set that the caller put under
                // RETAKE_TEST_MAP.
                retakeMap = bundle.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
                viewModel.getQuestionsRetake(
                    userSectionData.courseId,
                    userSectionData.sectionId,
                    retakeMap
                )
                    .observe(this) { retakeQuestions ->
                        setLastActivityPosition(retakeQuestions)
                        viewModel.getUserQuestions(
                            userSectionData.userCourseId,
                            userSectionData.userSectionId,
                            userSectionData.retakeCount
                        )
                            .observe(this) { userQuestions ->
                                setUpAdapter(retakeQuestions, userQuestions)
                            }
                    }
            }
        } else {
            // Normal flow: every question in the section, followed by the student's answers for
            // the current retake count.
            viewModel.getQuestions(userSectionData.courseId, userSectionData.sectionId)
                .observe(this) { questions ->
                    Log.d("TestActivity123", "viewModel.getQuestions")
                    setLastActivityPosition(questions)
                    viewModel.getUserQuestions(
                        userSectionData.userCourseId,
                        userSectionData.userSectionId,
                        userSectionData.retakeCount
                    )
                        .observe(this) { userQuestions ->
                            Log.d("TestActivity123", "viewModel.getUserQuestions")
                            setUpAdapter(questions, userQuestions)
                        }
                }
        }
    }

    // Results from the question list screen are routed to the private onActivityResult under
    // request code 1.
    private fun registerOnActivityResult() {
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onActivityResult(1, result)
        }
    }

    // Called each time either LiveData emits. An empty list switches to a placeholder view. The
    // first non-empty list creates the adapter and tabs, and later lists only refresh the adapter.
    fun setUpAdapter(
        questions: List<TestQuestion>,
        userQuestions: Map<String, UserTestQuestion>,
    ) {
        Log.d("TestActivity123", "setUpAdapter")
        if (questions.isEmpty()) {
            // The connectivity check is asynchronous, so the placeholder choice happens in its
            // callback. The result picks between the "coming soon" view (online) and the "no
            // internet" view (offline).
            InternetConnectionHelper.hasInternetConnection().subscribe { hasInternet ->
                if (tabs!!.tabCount < 1) {
                    Utils.ensureVisibility(viewPager2, false)
                    if (hasInternet) {
                        Utils.ensureVisibility(no_internet_layout, false)
                        Utils.ensureVisibility(coming_soon_layout, true)
                    } else {
                        Utils.ensureVisibility(coming_soon_layout, false)
                        Utils.ensureVisibility(no_internet_layout, true)
                    }
                }
            }
        } else {

            Utils.ensureVisibility(no_internet_layout, false)
            Utils.ensureVisibility(coming_soon_layout, false)
            Utils.ensureVisibility(viewPager2, true)

            // An existing adapter marks that the first load already happened. In that case only
            // the data changes, and the tabs and page callback are not registered twice.
            if (viewPager2.adapter != null) {
                Log.d("TestActivity123", "updateList")
                (viewPager2.adapter as TestAdapter).updateList(questions, userQuestions)
            } else {
                Log.d("TestActivity123", "initViewPager")
                viewPager2.apply {
                    orientation = RecyclerView.HORIZONTAL
                    setPageTransformer(DepthPageTransformer())
                    adapter =
                        TestAdapter(
                            this@TestActivity,
                            questions,
                            userQuestions,
                            supportFragmentManager,
                            this@TestActivity
                        )
                }
                // Runs after the adapter is assigned, because the mediator creates one tab per
                // adapter item.
                setUpTab()
            }
            // The finish button appears once every tab counts as done. For example, with 10 tabs
            // and getDoneCount() returning 10, it becomes visible. Nothing in this class hides it
            // again after that.
            if (tabs!!.tabCount > 0) {
                if ((viewPager2.adapter as TestAdapter).getDoneCount() >= tabs!!.tabCount) {
                    btnFinishTest.visibility = View.VISIBLE
                    (viewPager2.adapter as TestAdapter).updateFinishTestValue()
                    // Answered and unanswered colours are applied first, and the selected colour
                    // second, so the current tab keeps the selected look.
                    setUpPreviousTabColor()
                    setUpRecentTabColor()
                }
            }
        }
    }

    // Connects the tab strip to the pager, paints the initial tab colours and installs the page
    // callback that drives colouring and record creation.
    private fun setUpTab() {
        val tabLayoutMediator =
            CustomTabLayoutMediator(
                tabs,
                viewPager2,
                CustomTabLayoutMediator.TabConfigurationStrategy { tab, position ->
                    tab.text = " "
                    // Runs for each tab the mediator configures, and moves the pager to the resume
                    // page found by setLastActivityPosition, or to page 0 if none was found.
                    viewPager2.setCurrentItem(lastPagePosition, true)
                }
            )
        tabLayoutMediator.setSmoothScroll(false);
        tabLayoutMediator.attach();
        // A single tab is hidden, since it gives the student no choice.
        Utils.ensureVisibility(tabs, tabs!!.tabCount > 1)
        setUpPreviousTabColor()
        setUpRecentTabColor()
        // On each selection, the callback repaints the previous tab by its answered state and the
        // new tab as selected. It creates missing progress records for the new page, then records
        // the page index.
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Log.d("TestActivity123", "ViewPager2.onPageSelected: " + position)

                super.onPageSelected(position)
                // Child 0 of the tab layout is the strip that holds one view per tab, so child i
                // is the tab for page i.
                val tabChildren1 = tabs!!.getChildAt(0) as LinearLayout
                val tab1 = tabChildren1.getChildAt(lastPagePosition) as LinearLayout
                val tab2 = tabChildren1.getChildAt(position) as LinearLayout
                val tabLayout1 = tab1.getChildAt(0).parent as LinearLayout
                val tabLayout2 = tab2.getChildAt(0).parent as LinearLayout
                // The drawable shape depends on the position: the first tab gets the left shape,
                // the last tab the right shape, and the rest the centre shape. The `when` checks 0
                // first, so a lone tab gets the left shape.
                if ((viewPager2.adapter as TestAdapter).checkIfHasPickAnswer(lastPagePosition)) {
                    when (lastPagePosition) {
                        0 -> {
                            tabLayout1.setBackgroundResource(R.drawable.bg_color_tab_visited_test_left)
                        }
                        tabs!!.tabCount - 1 -> {
                            tabLayout1.setBackgroundResource(R.drawable.bg_color_tab_visited_test_right)
                        }
                        else -> {
                            tabLayout1.setBackgroundResource(R.drawable.bg_color_tab_visited_test_center)
                        }
                    }

                } else {
                    when (lastPagePosition) {
                        0 -> {
                            tabLayout1.setBackgroundResource(R.drawable.bg_color_tab_default_left)
                        }
                        tabs!!.tabCount - 1 -> {
                            tabLayout1.setBackgroundResource(R.drawable.bg_color_tab_default_right)
                        }
                        else -> {
                            tabLayout1.setBackgroundResource(R.drawable.bg_color_tab_default_center)
                        }
                    }
                }
                when (position) {
                    0 -> {
                        tabLayout2.setBackgroundResource(R.drawable.bg_color_tab_selected_left)

                    }
                    tabs!!.tabCount - 1 -> {
                        tabLayout2.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
                    }
                    else -> {
                        tabLayout2.setBackgroundResource(R.drawable.bg_color_tab_selected_center)
                    }
                }

                // Any stored answer means the user course and section already exist.
                val hasUserQuestions = (viewPager2.adapter as TestAdapter).getUserQuestionMap().isNotEmpty()

                // Only a page with no user record triggers a write. A brand new course with no
                // answers and neither flag set creates the course, section and activity together.
                // Those create methods set both flags, so later pages fall into the first branch
                // and add only an activity.
                if (!checkIfUserQuestionExist(position)) {
                    if (hasUserQuestions || userSectionData.isOldUserSection) {
                        initUserActivity(position)
                    } else {
                        if (userSectionData.isOldUserCourse) {
                            initUserActivityAndSection(position)
                        } else {
                            initUserActivityAndSectionAndCourse(position)
                        }
                    }
                }

                // Must come last, because the repainting above reads the old value as the previous
                // page.
                lastPagePosition = position
            }
        })

    }

    // Repaints every tab from the adapter's answered state, using the same left, centre and right
    // shapes as the page callback.
    private fun setUpPreviousTabColor() {
        val tabChildren = tabs!!.getChildAt(0) as LinearLayout
        for (i in 0 until tabs!!.tabCount) {
            val tab = tabChildren.getChildAt(i) as LinearLayout
            val tabLayout =
                tab.getChildAt(0).parent as LinearLayout
            if ((viewPager2.adapter as TestAdapter).checkIfHasPickAnswer(i)) {
                when (i) {
                    0 -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_visited_test_left)
                    }
                    tabs!!.tabCount - 1 -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_visited_test_right)
                    }
                    else -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_visited_test_center)
                    }
                }
            } else {
                when (i) {
                    0 -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_default_left)
                    }
                    tabs!!.tabCount - 1 -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_default_right)
                    }
                    else -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_default_center)
                    }
                }
            }
        }
    }

    // Repaints only the tab at lastPagePosition as selected. Calling it after
    // setUpPreviousTabColor lets it override that tab's colour.
    private fun setUpRecentTabColor() {
        val tabChildren = tabs!!.getChildAt(0) as LinearLayout
        for (i in 0 until tabs!!.tabCount) {
            val tab = tabChildren.getChildAt(i) as LinearLayout
            val tabLayout =
                tab.getChildAt(0).parent as LinearLayout
            if (i == lastPagePosition) {
                when (i) {
                    0 -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
                    }
                    tabs!!.tabCount - 1 -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
                    }
                    else -> {
                        tabLayout.setBackgroundResource(R.drawable.bg_color_tab_selected_center)
                    }
                }
            }
        }
    }

    // Hidden at start. setUpAdapter shows it once every question is done.
    private fun setUpButtons() {
        btnFinishTest.setOnClickListener(this)
        btnFinishTest.visibility = View.GONE
    }

    // Skips to the next unanswered question. When every question is answered, it moves one page
    // forward instead.
    override fun onJumpTestClicked(position: Int) {
        val nextPosition = getNextNewQuestion(position)

        if (nextPosition >= 0)
            viewPager2.setCurrentItem(nextPosition, false)
        else
            viewPager2.setCurrentItem(position + 1, false)
    }

    // Uses the same rule as onJumpTestClicked: the next unanswered page, or the following page
    // when none remains.
    override fun onNextClicked(position: Int) {
        val nextPosition = getNextNewQuestion(position)

        if (nextPosition >= 0)
            viewPager2.setCurrentItem(nextPosition, false)
        else
            viewPager2.setCurrentItem(position + 1, false)
    }

    // Finds the first unanswered question after the given position, wrapping around to the start; -1 if none.
    private fun getNextNewQuestion(position: Int): Int {
        // Example with 5 tabs, called from page 1 with pages 0, 1 and 2 answered. The first loop
        // checks 2 and then 3, and returns 3. If every page is answered, both loops find nothing
        // and -1 comes back.
        var nextPosition = -1

        for (i in (position + 1) until tabs!!.tabCount) {
            if (!(viewPager2.adapter as TestAdapter).checkIfHasPickAnswer(i)) {
                nextPosition = i
                break
            } else {
                nextPosition = -1
            }
        }

        if (nextPosition == -1) {
            // The second pass covers only pages before the starting one. The starting page itself
            // is never a candidate.
            for (i in 0 until (position)) {
                if (!(viewPager2.adapter as TestAdapter).checkIfHasPickAnswer(i)) {
                    nextPosition = i
                    break
                }
            }
        }

        return nextPosition
    }

    // Here `position` is the chosen option's index. The question being answered is the pager's
    // current page.
    override fun onOptionClicked(position: Int, isFirstTime: Boolean) {
        updateMultipleChoiceAnswer(viewPager2.currentItem, position, isFirstTime)
    }

    // Ignores its argument and steps back from the current page.
    override fun onPreviousClicked(position: Int) {
        viewPager2.setCurrentItem(viewPager2.currentItem - 1, false)
    }

    // The dialog is created on first use and then reused for later reports.
    override fun onReportClicked() {
        if (!this::reportPopup.isInitialized) {
            reportPopup = ReportProblemBottomSheetDialog(this)
        }
        reportPopup.show(supportFragmentManager, "REPORT_PROBLEM")
    }

    // The report is tied to the question on the current page. The dialog closes only on success,
    // so after the failure toast the student can resubmit the same text.
    override fun onReportSubmitted(feedback: String) {
        viewModel.addReportProblem(createReportProblem(viewPager2.currentItem, feedback))
            .addOnSuccessListener {
                reportPopup.dismiss()
                Toast.makeText(
                    this,
                    resources.getString(R.string.report_problem_success),
                    Toast.LENGTH_SHORT
                ).show()
            }
            .addOnFailureListener {
                Toast.makeText(
                    this,
                    resources.getString(R.string.something_went_wrong_try_again),
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    // True when the adapter already holds a user record for the question on that page. The page
    // callback uses this to avoid creating duplicates.
    private fun checkIfUserQuestionExist(position: Int): Boolean {
        val question = (viewPager2.adapter as TestAdapter).getQuestion(position)
        return (viewPager2.adapter as TestAdapter).getUserQuestion(question.id) != null
    }

    // Writes the answer fields into the page's existing user record. If that record is missing or
    // has an empty id, it shows an error toast and writes nothing.
    private fun updateAnswer(
        position: Int,
        userQuestion: HashMap<String, Any>,
        isFirstTime: Boolean,
    ) {
        val question = (viewPager2.adapter as TestAdapter).getQuestion(position)
        val userQ = (viewPager2.adapter as TestAdapter).getUserQuestion(question.id)
        if (userQ?.id.isNullOrEmpty()) {
            Toast.makeText(
                this,
                resources.getString(R.string.something_went_wrong),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            viewModel.updateUserActivity(
                userSectionData.userCourseId,
                userSectionData.userSectionId,
                userQ!!.id,
                userQuestion,
                isFirstTime
            )
        }
    }

    override fun onUserInputAnswer(input: String, isFirstTime: Boolean) {
        updateInputAnswer(viewPager2.currentItem, input, isFirstTime)
    }

    // A typed answer is stored as inputOption, and isSelectOption is set to true.
    private fun updateInputAnswer(position: Int, input: String, isFirstTime: Boolean) {
        updateAnswer(
            position,
            hashMapOf(
                "isSelectOption" to true,
                "inputOption" to input,
            ),
            isFirstTime
        )
    }

    // Stores the chosen option's translate text together with its index. chosenIndex must fall
    // inside the question's option list, or the lookup throws.
    private fun updateMultipleChoiceAnswer(position: Int, chosenIndex: Int, isFirstTime: Boolean) {
        val question = (viewPager2.adapter as TestAdapter).getQuestion(position)
        updateAnswer(
            position,
            hashMapOf(
                "isSelectOption" to true,
                "selectOption" to hashMapOf("translate" to question.question.option[chosenIndex].translate),
                "selectOptionIndex" to chosenIndex,
            ),
            isFirstTime
        )
    }

    // Hands the view model the score, ids, retake count, retake set and flow type, together with
    // the adapter's full question list and answer map.
    private fun finishTest() {
        viewModel.updateUserTestQuestionFinish(
            FinishTestItem(
                userSectionData.testScore,
                userSectionData.userCourseId,
                userSectionData.userSectionId,
                userSectionData.retakeCount,
                retakeMap,
                flowType,
            ),
            (viewPager2.adapter as TestAdapter).getQuestionList(),
            (viewPager2.adapter as TestAdapter).getUserQuestionMap()

        )
    }

    // Used when the user course and section already exist, so only the per-question record is
    // added under the current retake count.
    private fun initUserActivity(position: Int) {
        Log.d("TestActivity123", "initUserQuestion")
        val question = (viewPager2.adapter as TestAdapter).getQuestion(position)
        viewModel.addUserActivity(
            createNewUserActivity(question.id, question.rank),
            userSectionData.retakeCount
        )
    }

    // Used when the course record exists but the section record does not.
    private fun initUserActivityAndSection(position: Int) {
        Log.d("TestActivity123", "initUserActivityAndSection")
        val question = (viewPager2.adapter as TestAdapter).getQuestion(position)
        // Creating the section assigns the new user section id used below
        val newUserSection = createNewUserSection()
        val newUserActivity = createNewUserActivity(question.id, question.rank)
        // Called after the new section id is assigned, so the answer listener follows the new
        // section.
        viewModel.updateUserQuestionsListener(
            userSectionData.userCourseId,
            userSectionData.userSectionId,
            userSectionData.retakeCount
        )
        viewModel.addUserActivityAndSection(
            newUserSection,
            newUserActivity,
            userSectionData.retakeCount
        )
    }

    // Used when neither the course nor the section record exists. The course must be created
    // first, because the section's document reference and map read the new userCourseId.
    private fun initUserActivityAndSectionAndCourse(position: Int) {
        Log.d("TestActivity123", "initUserActivityAndSectionAndCourse")
        val question = (viewPager2.adapter as TestAdapter).getQuestion(position)
        // Creating the course and section assigns the new ids used below
        val newUserCourse = createNewUserCourse()
        val newUserSection = createNewUserSection()
        val newUserActivity = createNewUserActivity(question.id, question.rank)
        // Points the answer listener at the newly assigned course and section ids.
        viewModel.updateUserQuestionsListener(
            userSectionData.userCourseId,
            userSectionData.userSectionId,
            userSectionData.retakeCount
        )
        viewModel.addUserActivityAndSectionAndCourse(
            newUserCourse,
            newUserSection,
            newUserActivity,
            userSectionData.retakeCount
        )
    }

    // Does not leave directly. It shows a confirmation popup whose callbacks decide whether the
    // student stays or leaves.
    override fun onBackPressed() {
        val data = ConfirmLeavePopupData()
        data.btnCancelLabel = resources.getString(R.string.COS_SEC_COM_popup_button_text_one)
        data.btnOkLabel = resources.getString(R.string.COS_SEC_COM_popup_button_text_two)
        data.subtitle = resources.getString(R.string.COS_SEC_COM_popup_des)
        data.title = resources.getString(R.string.COS_SEC_COM_popup_title)
        confirmLeavePopup = ConfirmLeavePopup(this, data, this)
        confirmLeavePopup.show()
    }

    // The OK button only closes the popup and keeps the student in the test.
    override fun onOkClicked() {
        confirmLeavePopup.dismiss()
    }

    // The cancel button leaves the test. Before leaving, it saves the question on the last
    // selected page as the resume point that init reads back through getUserLastActivityId.
    override fun onCancelClicked() {
        if (viewPager2.adapter != null) {
            val questions = (viewPager2.adapter as TestAdapter)
            if (questions.getQuestionList().isNotEmpty()) {
                updateLastActivityId(questions.getQuestion(lastPagePosition).id)
            }

        }
        confirmLeavePopup.dismiss()
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        // Only views registered in this class reach here: back, finish and show list.
        when (view!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }

            R.id.btnFinishTest -> {
                // The resume point is cleared, because a finished test has nowhere to resume.
                updateLastActivityId("")
                finishTest()
                // Stamps the section with the current time, formatted as a string, before it is
                // passed on.
                userSectionData.lastUpdate = NumberHelper.getDateAsStringFromTimestamp(Timestamp.now())
                val intent = Intent(this, DescriptionActivity::class.java)
                val mBundle = Bundle()
                // The retake set is passed on only in the retake flow. The flow type, coin total
                // and section data are always passed.
                if (flowType == FLOW_TAG_RETAKE_WRONG_FLOW) {
                    mBundle.putSerializable("RETAKE_TEST_MAP", retakeMap)
                }
                mBundle.putInt("FLOW_TYPE", flowType)
                mBundle.putInt("USER_COINS", user.totalCoin)
                mBundle.putSerializable("USER_SECTION", userSectionData)
                intent.putExtras(mBundle)
                startActivity(intent)
                // Closing this screen means back from the result screen does not return to the
                // finished test.
                finish()
            }

            // Opens the question list for a result. onActivityResult then jumps to the chosen
            // question or leaves the test.
            R.id.btnShowList -> {
                val intent = Intent(applicationContext, TestQuestionListActivity::class.java)
                val mBundle = Bundle()
                mBundle.putBoolean("isRetake", userSectionData.isRetake)
                mBundle.putInt("version", userSectionData.retakeCount)
                mBundle.putString("QUESTION_TYPE", viewModel.ACTIVITY_TYPE)
                mBundle.putString("COURSE_ID", userSectionData.courseId)
                mBundle.putString("SECTION_ID", userSectionData.sectionId)
                mBundle.putString("USER_COURSE_ID", userSectionData.userCourseId)
                mBundle.putString("USER_SECTION_ID", userSectionData.userSectionId)
                mBundle.putSerializable("RETAKE_TEST_MAP", retakeMap)
                intent.putExtras(mBundle)
                activityResultLauncher.launch(intent)
            }
        }
    }

    // Saves a resume point under the current user course and section. An empty id clears it.
    private fun updateLastActivityId(activityId: String) {
        viewModel.updateLastActivityId(
            userSectionData.userCourseId,
            userSectionData.userSectionId,
            activityId
        )
    }

    // Finds the index of lastActivityId in the list. For example, with ids [a, b, c] and a saved
    // id of b, lastPagePosition becomes 1. No match, or no saved id, leaves the current value.
    fun setLastActivityPosition(data: List<TestQuestion>) {
        if (lastActivityId.isNotEmpty()){
            var counter = 0
            data.forEach {
                if (it.id == lastActivityId){
                    lastPagePosition = counter
                    return
                }
                counter++
            }
        }
    }

    private fun createReportProblem(position: Int, feedback: String): HashMap<String, Any> {
        return createNewReportProblem(
            (viewPager2.adapter as TestAdapter).getQuestion(position).id,
            feedback
        )
    }

    // Builds the per-question progress record, with isSelectOption false until updateAnswer fills
    // it in. version holds the retake count. An empty student id or uid falls back to the
    // logged-in user's id, and an empty school or program field falls back to a fixed constant.
    private fun createNewUserActivity(
        activityId: String,
        rank: Int,
    ): HashMap<String, Any> {
        return hashMapOf(
            "activityId" to activityId,
            "classId" to userSectionData.classId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "isSelectOption" to false,
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "rank" to rank,
            "sectionId" to userSectionData.sectionId,
            "subjectId" to userSectionData.subjectId,
            "type" to viewModel.ACTIVITY_TYPE,
            "userCourseId" to userSectionData.userCourseId,
            "userSectionId" to userSectionData.userSectionId,
            "version" to userSectionData.retakeCount,
            if (userSectionData.userStudentId.isEmpty()) "userStudentId" to user.id
            else "userStudentId" to userSectionData.userStudentId,
            if (userSectionData.studentUid.isEmpty()) "studentUid" to user.id
            else "studentUid" to userSectionData.studentUid,
            if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I"
            else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI"
            else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs"
            else "programId" to userSectionData.programId
        )
    }

    // Side effects come before the map is built. The section is marked old and userSectionId takes
    // the new document's id, so the next page creates only an activity, and any map built
    // afterwards uses this id.
    private fun createNewUserSection(): HashMap<String, Any> {
        val docRef = viewModel.getNewUserSectionDocRef(userSectionData.userCourseId)
        userSectionData.isOldUserSection = true
        userSectionData.userSectionId = docRef.id

        return hashMapOf(
            "classId" to userSectionData.classId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "lastUpdate" to FieldValue.serverTimestamp(),
            "id" to docRef.id,
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "sectionId" to userSectionData.sectionId,
            "subjectId" to userSectionData.subjectId,
            "topicId" to userSectionData.topicId,
            "type" to userSectionData.type,
            "userCourseId" to userSectionData.userCourseId,
            if (userSectionData.userStudentId.isEmpty()) "userStudentId" to user.id
            else "userStudentId" to userSectionData.userStudentId,
            if (userSectionData.studentUid.isEmpty()) "studentUid" to user.id
            else "studentUid" to userSectionData.studentUid,
            if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I"
            else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI"
            else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs"
            else "programId" to userSectionData.programId
        )
    }

    // Marks the course as old and adopts the new document's id as userCourseId.
    // createNewUserSection, called next, depends on that id.
    private fun createNewUserCourse(): HashMap<String, Any> {
        val docRef = viewModel.getNewUserCourseDocRef()
        userSectionData.isOldUserCourse = true
        userSectionData.userCourseId = docRef.id

        return hashMapOf(
            "completedLearn" to 0,
            "classId" to userSectionData.classId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "lastUpdate" to FieldValue.serverTimestamp(),
            "id" to docRef.id,
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "subjectId" to userSectionData.subjectId,
            if (userSectionData.userStudentId.isEmpty()) "userStudentId" to user.id
            else "userStudentId" to userSectionData.userStudentId,
            if (userSectionData.studentUid.isEmpty()) "studentUid" to user.id
            else "studentUid" to userSectionData.studentUid,
            if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I"
            else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI"
            else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs"
            else "programId" to userSectionData.programId
        )
    }

    // The report carries the question and course context plus the feedback text. Only the school
    // and program fields use fallbacks, and no student ids are included.
    private fun createNewReportProblem(activityId: String, feedback: String): HashMap<String, Any> {
        return hashMapOf(
            "activityId" to activityId,
            "courseId" to userSectionData.courseId,
            "created" to FieldValue.serverTimestamp(),
            "feedback" to feedback,
            "levelCode" to userSectionData.levelCode,
            "levelId" to userSectionData.levelId,
            "sectionId" to userSectionData.sectionId,
            "subjectId" to userSectionData.subjectId,
            "activityType" to viewModel.ACTIVITY_TYPE,
            if (userSectionData.schoolId.isEmpty()) "schoolId" to "9NtXvfW6UsHeIu7ves3I"
            else "schoolId" to userSectionData.schoolId,
            if (userSectionData.programCode.isEmpty()) "programCode" to "TESDOPI"
            else "programCode" to userSectionData.programCode,
            if (userSectionData.programId.isEmpty()) "programId" to "99HiRsM8TBL39khxNzVs"
            else "programId" to userSectionData.programId
        )
    }

    // The only launcher always passes request code 1. RESULT_OK jumps to QUESTION_INDEX, which
    // defaults to page 0. Result code 2 leaves through the superclass back handling, which skips
    // the confirmation popup. Any other code is ignored.
    private fun onActivityResult(requestCode: Int, result: ActivityResult) {
        when (requestCode) {
            1 -> {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        // Throws if the list screen returns RESULT_OK without a data intent.
                        val data = result.data!!
                        val questionIndex = data.getIntExtra("QUESTION_INDEX", 0)
                        viewPager2.setCurrentItem(questionIndex, false)
                    }
                    2 -> {
                        super.onBackPressed()
                    }
                }
            }
        }
    }
}
