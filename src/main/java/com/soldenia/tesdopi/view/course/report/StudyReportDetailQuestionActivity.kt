/*
 * Shows a course section's questions alongside the user's saved answers in a horizontally swiped
 * ViewPager2, with a row of blank tabs acting as a page indicator, and lets the user report a
 * problem with the question on screen. init reads IDs from the intent extras and loads the
 * questions. Once they arrive it loads the user's answers, and both lists go to setUpAdapter.
 * setUpAdapter either shows an empty state, refreshes the existing adapter, or builds the adapter
 * and tabs the first time. lastPagePosition is shared by the tab-styling code, and a report
 * travels from the adapter's callback through a bottom sheet to viewModel.addReportProblem.
 */
package com.soldenia.tesdopi.view.course.report

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.bottomsheet.ReportProblemBottomSheetDialog
import com.soldenia.tesdopi.helper.CustomTabLayoutMediator
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.pageTransformer.DepthPageTransformer
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.view.course.competency.CompetencyViewModel
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FieldValue

class StudyReportDetailQuestionActivity :
    BaseActivity(),
    StudyReportDetailQuestionAdapter.StudyReportDetailQuestionAdapterListener,
    ReportProblemBottomSheetDialog.ReportProblemDialogListener {
    private val TAG = "S_R_DetailQuestionAct"

    /**
     * Starts as the page to open, taken from the "POSITION" extra. After each onPageSelected it
     * holds the selected index, which the next page change treats as the tab being left.
     */
    private var lastPagePosition: Int = 0

    /**
     * One dialog instance is created on first use and reused for every report, so
     * onReportSubmitted can dismiss the same sheet it showed.
     */
    private val reportPopup: ReportProblemBottomSheetDialog by lazy {
        ReportProblemBottomSheetDialog(
            this
        )
    }
    
    
    /**
     * Assigned in init only when both the course and section IDs are non-empty.
     */
    private lateinit var viewModel: CompetencyViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_studey_report_detail_question)
        init()
        setUpToolbar()

    }

    /**
     * Adapter callback for the report action; opens the shared bottom sheet under the
     * "REPORT_PROBLEM" tag.
     */
    override fun onReportClicked() {
        reportPopup.show(supportFragmentManager, "REPORT_PROBLEM")
    }

    /**
     * The report targets viewPager2.currentItem at submit time. If no report can be built, or the
     * write fails, only a toast is shown and the sheet stays open so the user can submit again.
     * The sheet is dismissed only on a successful write.
     */
    override fun onReportSubmitted(feedback: String) {
        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
        val item = viewPager2.currentItem
        val newReportProblem = createReportProblem(item, feedback)
        if (newReportProblem == null) {
            Toast.makeText(
                this@StudyReportDetailQuestionActivity,
                resources.getString(R.string.something_went_wrong_try_again),
                Toast.LENGTH_SHORT
            )
                .show()
        } else {
            viewModel.addReportProblem(newReportProblem).addOnSuccessListener {
                reportPopup.dismiss()
                Toast.makeText(
                    this@StudyReportDetailQuestionActivity,
                    resources.getString(R.string.report_problem_success),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }.addOnFailureListener {
                Toast.makeText(
                    this@StudyReportDetailQuestionActivity,
                    resources.getString(R.string.something_went_wrong_try_again),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
    
    /**
     * Returns null when the adapter has no user answer for the given page; otherwise returns the
     * map from createNewReportProblem.
     */
    private fun createReportProblem(
        position: Int,
        feedback: String
    ): HashMap<String, Any>? {
        // create new report problem
        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
        // Assumes setUpAdapter has already installed a StudyReportDetailQuestionAdapter, which is
        // where report clicks come from.
        val adapter = viewPager2.adapter as StudyReportDetailQuestionAdapter
        val userQuestion = adapter.getUserQuestion(position)
        var newReportProblem: HashMap<String, Any>? = null
        if (userQuestion != null) {
            newReportProblem = createNewReportProblem(userQuestion, feedback)
        }
        return newReportProblem
    }

    private fun setUpToolbar() {
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Any missing ID string becomes "", so the emptiness check below catches it.
     */
    private fun init() {
        intent.extras!!.apply {
            lastPagePosition = getInt("POSITION", 0)
            val courseId = getString("COURSE_ID") ?: ""
            val sectionId = getString("SECTION_ID") ?: ""
            val userCourseId = getString("USER_COURSE_ID") ?: ""
            val userSectionId = getString("USER_SECTION_ID") ?: ""
            Log.d(TAG, "courseId: $courseId")
            Log.d(TAG, "sectionId: $sectionId")
            if (courseId.isNotEmpty() && sectionId.isNotEmpty()) {
                Log.d(TAG, "both courseId & sectionId are not empty!")
                viewModel = ViewModelProvider(this@StudyReportDetailQuestionActivity)
                    .get(CompetencyViewModel::class.java)
                // The user-answer query starts inside the question observer, so setUpAdapter runs
                // only once both lists are available. Each new question emission registers another
                // user-answer observation.
                viewModel.getQuestions(courseId, sectionId)
                    .observe(this@StudyReportDetailQuestionActivity, Observer { questions ->
                        viewModel.getUserQuestions(userCourseId, userSectionId, 0)
                            .observe(this@StudyReportDetailQuestionActivity, Observer { userQuestions ->
                                setUpAdapter(questions, userQuestions)
                            })
                    })
            }
        }
    }
    
    /**
     * Chooses between three cases. With no questions, it checks connectivity, and only if no tabs
     * exist yet does it hide the pager and show the coming-soon view when online or the
     * no-internet view when offline. With questions and an existing adapter, it only swaps in the
     * new lists, which keeps the tabs and the current page. Otherwise it builds the pager and tabs
     * once.
     */
    internal fun setUpAdapter(
        questions: List<TestQuestion>,
        userQuestions: Map<String, UserTestQuestion>
    ) {
        if (questions.isEmpty()) {
            InternetConnectionHelper.hasInternetConnection()
                .subscribe {
                    val tabs = findViewById<TabLayout>(R.id.tabs)
                    // A tab count above zero means pages were shown earlier, so an empty reload
                    // leaves them visible.
                    if (tabs.tabCount < 1) {
                        Utils.ensureVisibility(findViewById<ViewPager2>(R.id.viewPager2), false)
                        if (it) {
                            Utils.ensureVisibility(findViewById<View>(R.id.no_internet_layout), false)
                            Utils.ensureVisibility(findViewById<View>(R.id.coming_soon_layout), true)
                        } else {
                            Utils.ensureVisibility(findViewById<View>(R.id.coming_soon_layout), false)
                            Utils.ensureVisibility(findViewById<View>(R.id.no_internet_layout), true)
                        }
                    }
                }
            
        } else {
    
            // Clears both empty-state views before revealing the pager, in case an earlier empty
            // result showed one of them.
            Utils.ensureVisibility(findViewById<View>(R.id.no_internet_layout), false)
            Utils.ensureVisibility(findViewById<View>(R.id.coming_soon_layout), false)
            Utils.ensureVisibility(findViewById<ViewPager2>(R.id.viewPager2), true)
            if (findViewById<ViewPager2>(R.id.viewPager2).adapter != null) {
                (findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyReportDetailQuestionAdapter).updateList(
                    questions,
                    userQuestions
                )
            } else {
                findViewById<ViewPager2>(R.id.viewPager2)
                    .apply {
                        orientation = ViewPager2.ORIENTATION_HORIZONTAL
                        // Applies DepthPageTransformer to the page swipe animation.
                        setPageTransformer(DepthPageTransformer())
                        adapter = StudyReportDetailQuestionAdapter(
                            questions,
                            userQuestions,
                            this@StudyReportDetailQuestionActivity
                        )
                    }
                
                // Must follow the adapter assignment, because the mediator builds one tab per
                // adapter item when attached.
                setUpTab()
            }
        }
    }

    /**
     * Links the tabs to the pager and styles their backgrounds. Each tab gets a single space as
     * its text. Each onConfigureTab call also moves the pager to lastPagePosition, so after attach
     * the pager sits on the requested start page.
     */
    private fun setUpTab() {
        CustomTabLayoutMediator(
            findViewById(R.id.tabs),
            findViewById(R.id.viewPager2),
            object : CustomTabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    tab.text = " "
                    findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(lastPagePosition, true)
                }

            }
        ).apply {
            isSmoothScroll = false
            attach()
        }

        Utils.ensureVisibility(findViewById<TabLayout>(R.id.tabs), true)

        // A single tab gets its own background instead of the left/centre/right pieces.
        if (findViewById<TabLayout>(R.id.tabs).tabCount == 1) {
            findViewById<TabLayout>(R.id.tabs).background =
                ContextCompat.getDrawable(this, R.drawable.bg_tab_layout_only_one)
        }

        // Order matters: every tab is first reset to its default background, then the tab at
        // lastPagePosition is marked as selected.
        setUpPreviousTabColor()

        setUpRecentTabColor()

        findViewById<ViewPager2>(R.id.viewPager2).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // Restyles only the two affected tabs, then records the new position. Example with
                // 5 tabs, going from page 0 to page 2: tab 0 gets default_left, tab 2 gets
                // selected_center, and lastPagePosition becomes 2. A move to page 4 would give
                // that tab selected_right.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Depends on the TabLayout's first child being the LinearLayout strip that
                    // holds one view per tab.
                    val slidingTabStrip = findViewById<TabLayout>(R.id.tabs).getChildAt(0) as LinearLayout
                    val previousTab = slidingTabStrip.getChildAt(lastPagePosition) as LinearLayout
                    val currentTab = slidingTabStrip.getChildAt(position) as LinearLayout
                    // getChildAt(0).getParent() resolves back to the tab view itself, which is the
                    // view whose background is set.
                    val previousTabTextViewParent = previousTab.getChildAt(0).getParent() as LinearLayout
                    val currentTabTextViewParent = currentTab.getChildAt(0).getParent() as LinearLayout
                    // The first-index test comes before the last-index test, so with one tab,
                    // index 0 gets the left drawable.
                    if (lastPagePosition == 0) {
                        previousTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_default_left)
                    } else if (lastPagePosition == findViewById<TabLayout>(R.id.tabs).tabCount - 1) {
                        previousTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_default_right)
                    } else previousTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_default_center)

                    if (position == 0) {
                        currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
                    } else if (position == findViewById<TabLayout>(R.id.tabs).tabCount - 1) {
                        currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
                    } else currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_selected_center)
                    lastPagePosition = position
                }
            })
    }

    /**
     * Gives every tab its unselected background by place: the first gets the left piece, the last
     * gets the right piece, and any other gets the centre piece.
     */
    private fun setUpPreviousTabColor() {
        val slidingTabStrip = findViewById<TabLayout>(R.id.tabs).getChildAt(0) as LinearLayout

        for (i in 0 until findViewById<TabLayout>(R.id.tabs).tabCount) {
            val currentTabTextViewParent = (slidingTabStrip.getChildAt(i) as LinearLayout).getChildAt(0)
                .getParent() as LinearLayout

            if (i == 0) {
                currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_default_left)
            } else if (i == findViewById<TabLayout>(R.id.tabs).tabCount - 1) {
                currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_default_right)
            } else currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_default_center)

        }
    }

    /**
     * Gives the selected background only to the tab at lastPagePosition, using the same
     * left/right/centre rule by index. No tab changes if lastPagePosition is outside the tab
     * range.
     */
    private fun setUpRecentTabColor() {
        val slidingTabStrip = findViewById<TabLayout>(R.id.tabs).getChildAt(0) as LinearLayout

        for (i in 0 until findViewById<TabLayout>(R.id.tabs).tabCount) {
            val currentTabTextViewParent = (slidingTabStrip.getChildAt(i) as LinearLayout).getChildAt(0)
                .getParent() as LinearLayout

            if (i == lastPagePosition) {
                if (i == 0) {
                    currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
                } else if (i == findViewById<TabLayout>(R.id.tabs).tabCount - 1) {
                    currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
                } else currentTabTextViewParent.setBackgroundResource(R.drawable.bg_color_tab_selected_center)
            }
        }
    }

    /**
     * Copies the question's identifying fields and the feedback into the map passed to
     * viewModel.addReportProblem. The question's type is stored under "activityType".
     * FieldValue.serverTimestamp() is a Firestore sentinel that Firestore replaces with the
     * server's time when the document is written.
     */
    private fun createNewReportProblem(
        userQuestion: UserTestQuestion,
        feedback: String
    ): HashMap<String, Any> = hashMapOf(
        "activityId" to userQuestion.activityId,
        "courseId" to userQuestion.courseId,
        "created" to FieldValue.serverTimestamp(),
        "feedback" to feedback,
        "levelCode" to userQuestion.levelCode,
        "levelId" to userQuestion.levelId,
        "sectionId" to userQuestion.sectionId,
        "subjectId" to userQuestion.subjectId,
        "activityType" to userQuestion.type,
        "schoolId" to userQuestion.schoolId,
        "programCode" to userQuestion.programCode,
        "programId" to userQuestion.programId
    )

}
