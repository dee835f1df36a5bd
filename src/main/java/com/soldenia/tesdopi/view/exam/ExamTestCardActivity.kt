/*
 * Runs one test exam as a pager of question pages with a strip of tabs. It loads the exam's
 * questions and the user's saved answers through ExamTestViewModel, and writes answers back
 * through FirestoreRepository. The question list arrives first; only then are user answers
 * observed, and each answer update either builds the ExamTestAdapter or refreshes it. Page changes
 * recolor the tabs and create the user's answer record for a page the first time that page is
 * selected. lastPagePosition and lastActivityId hold where the user stopped: leaving through the
 * popup stores the current question id, and finishing stores an empty id and goes through the
 * review screen to the results screen.
 */
package com.soldenia.tesdopi.view.exam

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.helper.CustomTabLayoutMediator
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.pageTransformer.DepthPageTransformer
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.ExamQuestionDataSet
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import java.io.Serializable
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_exam_test_card.*
import org.json.JSONArray
import org.json.JSONObject
import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ

/**
 * Returns the question type string for the two exam question models. Any other object yields an
 * empty string, which matches no branch in initUserQuestion or createNewUserQuestion.
 */
private fun Any.getType(): String {
    return when (this) {
        is ExamQuestionLink -> type
        is ExamQuestion -> type
        else -> ""
    }
}

/**
 * Reads id from question models and user answer models, and gives an empty string for anything
 * else. In updateAnswer an empty id is treated the same as a missing user record and ends in an
 * error toast.
 */
private fun Any.getId(): String {
    return when (this) {
        is ExamQuestionLink -> id
        is ExamQuestion -> id
        is UserExamQuestionLink -> id
        is UserExamQuestionMCQ -> id
        is UserExamQuestionInput -> id
        else -> ""
    }
}

/**
 * The question id is shared by a question and its user answer record; the adapter's
 * getUserQuestion lookups are keyed by this value.
 */
private fun Any.getQuestionId(): String {
    return when (this) {
        is ExamQuestionLink -> questionId
        is ExamQuestion -> questionId
        is UserExamQuestionLink -> questionId
        is UserExamQuestionMCQ -> questionId
        is UserExamQuestionInput -> questionId
        else -> ""
    }
}

/**
 * Only the two question models carry testExamId; user answer records fall through to an empty
 * string.
 */
private fun Any.getTestExamId(): String {
    return when (this) {
        is ExamQuestionLink -> testExamId
        is ExamQuestion -> testExamId
        else -> ""
    }
}

/**
 * True only for user answer records flagged as parents. Anything else, including question models,
 * gives false, which sends updateAnswer into its child-question branch.
 */
private fun Any.isParent(): Boolean {
    return when (this) {
        is UserExamQuestionLink -> isParent
        is UserExamQuestionMCQ -> isParent
        is UserExamQuestionInput -> isParent
        else -> false
    }
}

/**
 * Tells whether a user answer already has an option picked or text entered. UserExamQuestionLink
 * is not matched here, so it gives false.
 */
private fun Any.isSelectOption(): Boolean {
    return when (this) {
        is UserExamQuestionMCQ -> isSelectOption
        is UserExamQuestionInput -> isSelectOption
        else -> false
    }
}

// The class calls these helpers with the item as argument.
@JvmName("getTypeOf") private fun getType(item: Any) = item.getType()
@JvmName("getIdOf") private fun getId(item: Any) = item.getId()
@JvmName("getQuestionIdOf") private fun getQuestionId(item: Any) = item.getQuestionId()
@JvmName("getTestExamIdOf") private fun getTestExamId(item: Any) = item.getTestExamId()
@JvmName("isParentOf") private fun isParent(item: Any) = item.isParent()
@JvmName("isSelectOptionOf") private fun isSelectOption(item: Any) = item.isSelectOption()


/**
 * Serves as the click listener for the toolbar and finish button, receives page navigation and
 * answer submissions from ExamTestAdapter, and handles the leave popup's buttons.
 */
class ExamTestCardActivity : BaseActivity(),
  View.OnClickListener,
  ExamTestAdapter.ExamTestAdapterListener,
  ConfirmLeavePopup.OnPopupButtonClick {

  lateinit var viewModel: ExamTestViewModel
  private lateinit var confirmLeavePopup: ConfirmLeavePopup
  private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

  // Index of the page selected most recently. It starts at 0 and is set from lastActivityId when
  // the question list loads. onPageSelected updates it at its very end, so until then it still
  // names the page being left.
  private var lastPagePosition = 0
  // Question id where the user last stopped, taken from the user test exam info. An empty value
  // means there is no resume point.
  private var lastActivityId = ""

  // Exam context received under "USER_TEST_EXAM_DATA". init replaces it, and it is forwarded to
  // the contain, review and result screens.
  var userTestExamData : IntentUserTestExam = IntentUserTestExam()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_exam_test_card)

    // setContentView must come first, so that the synthetic view references used by init and the
    // buttons resolve to inflated views.
    init()
    setUpToolbar(findViewById(R.id.toolbar))
    setUpButtons()
    // The activity result API requires registration before the activity is started, so
    // registration happens here in onCreate. Only the finish button uses this launcher.
    registerForActivityResult()
  }

  private fun registerForActivityResult() {
    // Passes the fixed code 2, which is the only code onActivityResult acts on.
    activityResultLauncher = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()) { result ->
      onActivityResult(2, result)
    }
  }

  // On RESULT_OK from the review screen, opens ExamResultActivity with the same exam data and
  // finishes this activity, so going back from the results does not return to the question pages.
  // Any other result leaves the user on the exam.
  private fun onActivityResult(result: Int, activityResult: ActivityResult) {
    if (result == 2) {
      if (activityResult.resultCode == Activity.RESULT_OK) {
        val intent = Intent(this, ExamResultActivity::class.java)
        intent.putExtra(

          "USER_TEST_EXAM_DATA",

          userTestExamData
        )

        startActivity(intent)
        finish()
      }
    }
  }

  private fun init() {
    // The cast is to a non-null type, so starting this activity without this extra throws here.
    userTestExamData = intent.getSerializableExtra(
        "USER_TEST_EXAM_DATA"
    )  as IntentUserTestExam

    viewModel = ViewModelProvider(this).get(ExamTestViewModel::class.java)
    // lastActivityId changes only when the info exists and its stored id is non-empty.
    // setLastActivityPosition reads lastActivityId at the moment the question list arrives, so the
    // page restored depends on this observer having delivered first.
    viewModel.getUserTestExamInfo(userTestExamData.testExamId).observe(this, Observer {
      if (it != null && it.lastExamActivityId.isNotEmpty()){
        lastActivityId = it.lastExamActivityId
      }
    })
    // Each question list emission first resolves the resume position, then observes the user
    // answers for this exam and version. Each answer map emission passes the latest list and map
    // to setUpAdapter.
    viewModel.getExamQuestions(userTestExamData.testExamId).observe(this, Observer {
      setLastActivityPosition(it)

      viewModel
        .getUserExamQuestions(userTestExamData.testExamId, userTestExamData.versionCount)
        .observe(
          this, Observer { map ->
            setUpAdapter(it, map)
          })
    })
  }

  // An empty question list only changes the layouts while no tabs exist yet, so pages already
  // shown stay visible. A non-empty list shows the pager: the first call creates the adapter and
  // tabs, and later calls hand the new data to updateList, keeping the current page.
  fun setUpAdapter(dataSet: ExamQuestionDataSet, userQuestionMap: Map<String, Any>) {
    if (dataSet.questionList.isEmpty()) {
      InternetConnectionHelper.hasInternetConnection()
        .subscribe(object : Consumer<Boolean> {
          override fun accept(t: Boolean?) {
            if (tabs!!.tabCount < 1) {
              Utils.ensureVisibility(viewPager2, false)

              // A true result means a connection is present, so coming_soon_layout is shown;
              // without a connection no_internet_layout is shown.
              if (t!!) {
                Utils.ensureVisibility(no_internet_layout, false)
                Utils.ensureVisibility(coming_soon_layout, true)
              } else {
                Utils.ensureVisibility(coming_soon_layout, false)
                Utils.ensureVisibility(no_internet_layout, true)
              }
            }

          }
        })
    } else {
      Utils.ensureVisibility(no_internet_layout, false)
      Utils.ensureVisibility(coming_soon_layout, false)
      Utils.ensureVisibility(viewPager2, true)

      // setUpTab runs only on the creation branch, so the tab mediator and the page-change
      // callback are attached once for the activity's lifetime.
      if (viewPager2.adapter != null) {
        (viewPager2.adapter as ExamTestAdapter).updateList(
          dataSet,
          userQuestionMap,
          viewPager2.currentItem
        )
      } else {
        viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager2.setPageTransformer(DepthPageTransformer())

        viewPager2.adapter =
          ExamTestAdapter(
            this,
            dataSet,
            userQuestionMap,
            supportFragmentManager,
            this
          )
        setUpTab()
      }

      // The finish button appears once the adapter's done count reaches the tab count. For
      // example, with 10 tabs a done count of 10 shows it and 9 does not. This code never hides
      // the button again.
      if (tabs!!.tabCount > 0) {
        if ((viewPager2.adapter as ExamTestAdapter)
            .getDoneCount() >= tabs!!.tabCount
        ) {
          btnFinishTest.visibility = View.VISIBLE
          (viewPager2.adapter as ExamTestAdapter)
            .updateFinishTestValue()

          setUpPreviousTabColor()
          setUpRecentTabColor()

        }
      }
    }
  }

  // OK keeps the user in the exam; the popup is only dismissed.
  override fun onOkClicked() {
    confirmLeavePopup.dismiss()
  }

  // Cancel leaves the exam. It turns the adapter's question list into JSON through Gson, reads the
  // "id" at lastPagePosition, and stores it as the resume point. For example, leaving on page 3
  // stores the id of list entry 3.
  override fun onCancelClicked() {
    if (viewPager2.adapter != null) {
      val dataSet = JSONArray(Gson().toJson((viewPager2.adapter as ExamTestAdapter).getQuestionList()))
      if (dataSet.length() > 0){
        val lastQuestionId = dataSet.getJSONObject(lastPagePosition).getString("id")
        updateLastActivityIdExam(lastQuestionId)
      }
    }

    confirmLeavePopup.dismiss()
    // Calls the superclass directly, because this class's own onBackPressed only reopens the
    // popup.
    super.onBackPressed()
  }

  // Back, whether from the system or the toolbar button, only shows the popup; the actual exit
  // happens in onCancelClicked. A new popup is built each time and kept so that both callbacks can
  // dismiss it.
  override fun onBackPressed() {
    // Show the confirm leave popup
    val data = ConfirmLeavePopupData()
    data.btnCancelLabel = resources.getString(R.string.HOM_EXAM_question_popup_exit_button_text_one)
    data.btnOkLabel = resources.getString(R.string.HOM_EXAM_question_popup_exit_button_text_two)
    data.subtitle = resources.getString(R.string.HOM_EXAM_question_popup_exit_des)
    data.title = resources.getString(R.string.HOM_EXAM_question_popup_exit_title)
    confirmLeavePopup =  ConfirmLeavePopup(this, data, this)
    confirmLeavePopup.show()
  }

  override fun onClick(v: View?) {
    when(v!!.id){
      R.id.btnBack ->{
        onBackPressed()
      }
      R.id.btnExamContain -> {
        val intent = Intent(this, ExamContainActivity::class.java)
        intent.putExtra(

          "USER_TEST_EXAM_DATA",

          userTestExamData
        )

        // The contain screen receives the same exam data plus the
        // INTENT_TAG_HIDE_BUTTON_EXAM_CONTAIN flag set to true.
        intent.putExtra(

          "INTENT_TAG_HIDE_BUTTON_EXAM_CONTAIN",

          true
        )

        startActivity(intent)
      }
      R.id.btnFinishTest -> {

        // going to finish test exam flow
        updateLastActivityIdExam("")
        // Finishing has just stored an empty resume id; init ignores an empty stored id, so a
        // later open starts from page 0. The data handed to the review screen is stamped with the
        // current time as lastUpdate, and the same object goes on to the results screen after OK.
        userTestExamData.lastUpdate = NumberHelper.getDateAsStringFromTimestamp(
          Timestamp.now()
        )


        val intent = Intent(this, ExamReviewAnswerActivity::class.java)
        intent.putExtra(

          "USER_TEST_EXAM_DATA",

          userTestExamData
        )

        // Launching through the registered launcher routes the review screen's result back to
        // onActivityResult.
        activityResultLauncher.launch(intent)
      }
    }
  }

  private fun setUpToolbar(toolbar : View) {
    toolbar.findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener(this)
    toolbar.findViewById<AppCompatImageButton>(R.id.btnExamContain).setOnClickListener(this)
  }

  // The finish button starts hidden, and only setUpAdapter makes it visible.
  private fun setUpButtons() {
    btnFinishTest.setOnClickListener(this)
    btnFinishTest.visibility = View.GONE
  }

  // Uses a new repository instance on each call to write the given question id as this exam's
  // resume point.
  private fun updateLastActivityIdExam(lastQuestionId : String) {
    val repo = FirestoreRepository()
    repo.updateLastActivityIdExam(userTestExamData.testExamId, lastQuestionId)
  }

  // Serializes the dataset with Gson and scans its "questionList" for the entry whose "id" equals
  // lastActivityId, taking that index as lastPagePosition. For example, ids [a, b, c] with
  // lastActivityId b give 1. An empty id or no match leaves the position unchanged.
  fun setLastActivityPosition(it : Any){
    val local_examList = JSONObject(Gson().toJson(it)).getJSONArray("questionList")
    if (lastActivityId.isNotEmpty()) {
      for (x in 0 until local_examList.length()) {
        if (local_examList.getJSONObject(x).getString("id") == lastActivityId) {
          lastPagePosition = x
          break
        }
      }
    }
  }

  // Repaints every tab. A tab gets the visited background when the adapter reports a picked answer
  // at that index, and the default background otherwise. The left, right and center variants
  // depend on the tab's place. The tab strip is taken as the TabLayout's first child, and curFrame
  // ends up being the tab view itself.
  fun setUpPreviousTabColor() {
    val slidingTabStrip: LinearLayout = tabs.getChildAt(0) as LinearLayout
    for (i in 0 until tabs.tabCount) {
      val tabView = slidingTabStrip.getChildAt(
        i
      ) as LinearLayout

      val tabTextView = tabView.getChildAt(
        0
      )

      val curFrame = tabTextView.parent as LinearLayout

      if ((viewPager2.adapter as ExamTestAdapter)
          .checkIfHasPickAnswer(i)
      ) {
        // With a single tab, index 0 takes the left variant; setUpTab also gives the whole layout
        // its one-tab background.
        if (i == 0) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_visited_diagnostic_left)
        } else if (i == tabs.tabCount - 1) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_visited_diagnostic_right)
        } else {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_visited_diagnostic_center)
        }
      } else {
        if (i == 0) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_default_left)
        } else if (i == tabs.tabCount - 1) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_default_right)
        } else {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_default_center)
        }
      }
    }
  }

  // Must run after setUpPreviousTabColor, so that the selected look on the lastPagePosition tab
  // overrides the visited or default look painted there.
  fun setUpRecentTabColor() {
    val slidingTabStrip: LinearLayout = tabs.getChildAt(0) as LinearLayout
    for (i in 0 until tabs.tabCount) {
      val tabView = slidingTabStrip.getChildAt(
        i
      ) as LinearLayout

      val tabTextView = tabView.getChildAt(
        0
      )

      val curFrame = tabTextView.parent as LinearLayout

      if (i == lastPagePosition){
        if (i == 0) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
        } else if (i == tabs.tabCount - 1) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
        } else {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_selected_center)
        }
      }
    }
  }

  private fun setUpTab() {
    // The mediator calls this once per page. Each call blanks the tab text and moves the pager to
    // lastPagePosition, so once attached the pager sits on the resume page.
    val click = object : CustomTabLayoutMediator.TabConfigurationStrategy {
      override fun onConfigureTab(
        tab: TabLayout.Tab,
        position: Int
      ) {
        tab.text = " "
        viewPager2.setCurrentItem(lastPagePosition, true)

      }
    }

    val tabLayoutMediator =
      CustomTabLayoutMediator(
        tabs, viewPager2,
        click
      )
    tabLayoutMediator.setSmoothScroll(false)
    tabLayoutMediator.attach()
    Utils.ensureVisibility(tabs, true)
    // A lone tab gets a separate layout background instead of relying on the left, center and
    // right tab shapes.
    if (tabs!!.tabCount == 1) {
      tabs.background = ContextCompat.getDrawable(
        this,
        R.drawable.bg_tab_layout_only_one
      )
    }

    setUpPreviousTabColor()
    setUpRecentTabColor()

    // When page 2 is left for page 5, tab 2 is repainted as visited or default according to its
    // answer state, tab 5 is painted as selected, and then lastPagePosition becomes 5. The
    // assignment has to come last, because the repaint reads the old value.
    viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        super.onPageSelected(position)


        val slidingTabStrip = tabs.getChildAt(0) as LinearLayout

        val previousSelected = slidingTabStrip.getChildAt(lastPagePosition) as LinearLayout
        val currentSelected = slidingTabStrip.getChildAt(position) as LinearLayout

        val previousTabTextView = previousSelected.getChildAt(
          0
        )
        val previousFrame = previousTabTextView.parent as LinearLayout

        val currentTabTextView = currentSelected.getChildAt(
          0
        )
        val curFrame = currentTabTextView.parent as LinearLayout

        if ((viewPager2.adapter as ExamTestAdapter)
            .checkIfHasPickAnswer(lastPagePosition)
        ) {
          if (lastPagePosition == 0) {
            previousFrame.setBackgroundResource(R.drawable.bg_color_tab_visited_diagnostic_left)
          } else if (lastPagePosition == tabs.tabCount - 1) {
            previousFrame.setBackgroundResource(R.drawable.bg_color_tab_visited_diagnostic_right)
          } else {
            previousFrame.setBackgroundResource(R.drawable.bg_color_tab_visited_diagnostic_center)
          }
        } else {
          if (lastPagePosition == 0) {
            previousFrame.setBackgroundResource(R.drawable.bg_color_tab_default_left)
          } else if (lastPagePosition == tabs.tabCount - 1) {
            previousFrame.setBackgroundResource(R.drawable.bg_color_tab_default_right)
          } else {
            previousFrame.setBackgroundResource(R.drawable.bg_color_tab_default_center)
          }
        }

        if (position == 0) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
        } else if (position == tabs.tabCount - 1) {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
        } else {
          curFrame.setBackgroundResource(R.drawable.bg_color_tab_selected_center)
        }

        // If the adapter already holds any user answers, or the exam was opened as an existing
        // one, only the page's record is added. Otherwise the user test exam record is created
        // together with it; for example, the first page of a brand-new exam with an empty map does
        // this.
        val isHasUserQuestion =
          !(viewPager2.adapter as ExamTestAdapter)
            .getUserQuestionMap().isEmpty()
        // A record is created only when the adapter has none for this page's question id, so
        // revisiting a page adds nothing.
        if (!checkIfUserQuestionExist(position)) {
          if (isHasUserQuestion || userTestExamData.isOldUserTestExam) {
            initUserQuestion(position, true)
          } else {
            initUserQuestion(position, false)
          }
        }
        lastPagePosition = position
      }
    })
  }

  // Builds the parent record for the page's question. MCQ and INPUT questions write one record.
  // LINK writes the parent followed by one child per part, and each child is built from
  // getQuestionPartMap for that part's questionId with isParent false. Any other type writes
  // nothing.
  private fun initUserQuestion(position: Int, isOldUserTestExam: Boolean) {
    val question =
      (viewPager2.adapter as ExamTestAdapter)
        .getQuestion(position)
    val newUserQuestion = createNewUserQuestion(question, true)

    when (getType(question)) {
      "MCQ",
      "INPUT" -> {
        if (isOldUserTestExam) {
          viewModel.addUserTestQuestionOnePart(
            getTestExamId(question),
            newUserQuestion
          )
        } else {
          val newUserTestExam =
            createNewUserTestExam()
          viewModel.addUserTestExamWithOnePartQuestion(
            getTestExamId(question),
            newUserTestExam,
            newUserQuestion
          )
        }
      }

      "LINK" -> {
        val userQuestions: MutableList<HashMap<String, Any>> =
          ArrayList()
        userQuestions.add(newUserQuestion)

        (question as ExamQuestionLink).questions
          .forEach { part ->
            val userQuestion =
              createNewUserQuestion(
                (viewPager2.adapter as ExamTestAdapter)
                  .getQuestionPartMap(part.questionId),
                false
              )
            userQuestions.add(userQuestion)
          }

        if (isOldUserTestExam) {
          viewModel.addUserTestQuestionMultipart(
            question.testExamId,
            userQuestions
          )
        } else {
          val newUserTestExam =
            createNewUserTestExam()
          viewModel.addUserTestExamWithMultipartQuestion(
            question.testExamId,
            newUserTestExam,
            userQuestions
          )
        }
      }

    }
  }

  // True when the adapter holds a user record keyed by the question id of the page at position.
  private fun checkIfUserQuestionExist(position: Int): Boolean {
    val questionId = getQuestionId((viewPager2.adapter as ExamTestAdapter)
      .getQuestion(position))
    return (viewPager2.adapter as ExamTestAdapter)
      .getUserQuestion(questionId) != null
  }

  private fun updateAnswerOnFirestore(
    userQuestionId: String?,
    updatedUserQuestion: HashMap<String, Serializable>,
    isFirstTime: Boolean

  ) {
    val repo = FirestoreRepository()
    // updateAnswer passes only ids it has checked as non-empty, so the !! holds on that path.
    repo.updateUserExamQuestion(userTestExamData.testExamId, userQuestionId!!, updatedUserQuestion, isFirstTime)
  }

  private fun updateAnswerAndParentDoneState(
    userQuestionId: String?,
    updatedUserQuestion: HashMap<String, Serializable>,
    parentUserQuestionId: String?,
    parentUpdatedUserQuestion: HashMap<String, Serializable>,
    isFirstTime: Boolean

  ) {
    val repo = FirestoreRepository()
    // Writes the child's answer and the parent's isParentDone flag in one repository call.
    repo.updateUserExamQuestionAndParentDoneState(userTestExamData.testExamId, userQuestionId!!, updatedUserQuestion, parentUserQuestionId!!, parentUpdatedUserQuestion, isFirstTime)
  }

  override fun onJumpTestClicked(position: Int) {
    // Picks the first page without an answer after position, wrapping around to the start. If
    // every other page is answered, it steps to position + 1.
    val newPosition = getNextNewQuestion(position)
    if (newPosition >= 0)
      viewPager2.setCurrentItem(newPosition, false)
    else
      viewPager2.setCurrentItem(position + 1, false)
  }

  override fun onNextClicked(position: Int) {
    // Same rule as a jump. For example, with 5 pages and the user on page 2, pages 3 and 4
    // answered and page 0 not, the pager goes to page 0.
    val newPosition = getNextNewQuestion(position)
    if (newPosition >= 0)
      viewPager2.setCurrentItem(newPosition, false)
    else
      viewPager2.setCurrentItem(position + 1, false)
  }

  override fun onPreviousClicked(position: Int) {
    // Steps back from the pager's current item and ignores the position argument.
    viewPager2.setCurrentItem(viewPager2.currentItem - 1, false)
  }

  override fun onMultipleChoiceSubmitted(
    callerId: String,
    callerTranslate: HashMap<String, HashMap<String, String>>,
    selectOptionIndex: Int,
    isFirstTime: Boolean

  ) {
    // Marks the record answered and nests the chosen option's translations under selectOption,
    // next to its index.
    val updatedAnswer: HashMap<String, Serializable> = hashMapOf(
      "isSelectOption" to true,

      "selectOption" to hashMapOf(
        "translate" to callerTranslate
      ),

      "selectOptionIndex" to selectOptionIndex
    )

    updateAnswer(callerId, updatedAnswer, isFirstTime)
  }

  override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
    // Stores the typed text and marks the record answered.
    val updatedAnswer: HashMap<String, Serializable> = hashMapOf(
      "inputOption" to input,
      "isSelectOption" to true
    )

    updateAnswer(callerId, updatedAnswer, isFirstTime)
  }

  private fun updateAnswer(
    callerId: String,
    updatedUserQuestion: HashMap<String, Serializable>,
    isFirstTime: Boolean

  ) {
    // callerId is a question id, used to find the user record. A missing record or an empty id
    // shows an error toast, and nothing is written.
    val userQuestion =
      (viewPager2.adapter as ExamTestAdapter)
        .getUserQuestion(callerId)
    val userQuestionId: String? = if (userQuestion != null) getId(userQuestion) else null

    if (userQuestionId == null || userQuestionId.isEmpty()) {
      Toast.makeText(this, resources.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    } else {
      // A parent record stands for a whole question, so answering it also sets isParentDone.
      if (isParent(userQuestion!!)) {
        // parent question
        updatedUserQuestion["isParentDone"] = true
        updateAnswerOnFirestore(
          userQuestionId,
          updatedUserQuestion, isFirstTime
        )
      } else {
        // child question of a linked question

        val question =
          (viewPager2.adapter as ExamTestAdapter)
            .getQuestion(viewPager2.currentItem)
        // A child record is expected to belong to the link question on the current page. Otherwise
        // a contact toast is shown and nothing is written.
        if (question is ExamQuestionLink) {
          val parentQuestionId = question.questionId
          val parentUserQuestion =
            (viewPager2.adapter as ExamTestAdapter)
              .getUserQuestion(parentQuestionId)
          val parentUserQuestionId = getId(parentUserQuestion!!)

          // Check if this is the last unanswered child question
          // If it is
          //    set isParentDone = true for the parent question
          //    then update!
          // else
          //    Just update!
          var countOfAllDoneQuestion = 0
          // Counts the parts that are either the one being answered now or already answered. With
          // 3 parts and 2 already answered, answering the third gives 3, which equals the size, so
          // the parent is marked done as well. Answering the first of 3 gives 1, and only the
          // child is written.
          for (user_question in question.questions) {
            val inLoopUserQuestion =
              (viewPager2.adapter as ExamTestAdapter)
                .getUserQuestion(user_question.questionId)
            // Each part needs a user record in the adapter; initUserQuestion creates these
            // together with the link's parent.
            val inLoopQuestionId: String? = getQuestionId(inLoopUserQuestion!!)
            if (inLoopQuestionId == callerId || isSelectOption(
                inLoopUserQuestion
              )
            ) {
              countOfAllDoneQuestion++
            }
          }
          if (countOfAllDoneQuestion == question.questions.size) {
            updateAnswerAndParentDoneState(
              userQuestionId, updatedUserQuestion, parentUserQuestionId,
              hashMapOf(
                "isParentDone" to true
              ), isFirstTime
            )
          } else {
            updateAnswerOnFirestore(
              userQuestionId,
              updatedUserQuestion, isFirstTime
            )
          }
        } else {
          Toast.makeText(this, resources.getString(R.string.something_went_contact_tesdopi), Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  // Searches forward from position + 1 to the last tab, then from 0 up to position - 1, so
  // position itself is never returned. Returns -1 when every other page has a picked answer.
  private fun getNextNewQuestion(position: Int): Int {
    var newPosition = -1

    for (x in position + 1 until tabs!!.tabCount) {
      if (!(viewPager2.adapter as ExamTestAdapter)
          .checkIfHasPickAnswer(x)
      ) {
        newPosition = x
        break
      }
    }

    if (newPosition == -1) {
      for (x in 0 until position) {
        if (!(viewPager2.adapter as ExamTestAdapter)
            .checkIfHasPickAnswer(x)
        ) {
          newPosition = x
          break
        }
      }
    }

    return newPosition
  }

  private fun createNewUserQuestion(
    question: Any,
    isParent: Boolean
  ): HashMap<String, Any> {
    // The created field takes a server timestamp sentinel that Firestore resolves when it writes.
    // testQuestionId takes the source's id and questionId takes its question id.
    val userQuestion = hashMapOf(
      "created" to FieldValue.serverTimestamp(), "isParent" to isParent,

      "questionId" to getQuestionId(question),

      "testExamId" to getTestExamId(question),

      "testQuestionId" to getId(question),

      "type" to getType(question),

      "versionCount" to userTestExamData.versionCount

    )

    // Only INPUT and MCQ records get isSelectOption false. A LINK parent has no such field, and
    // only parents get isParentDone false.
    when (getType(question)) {
      "INPUT", "MCQ" -> {
        userQuestion["isSelectOption"] = false
      }
    }

    if (isParent) {
      userQuestion["isParentDone"] = false
    }

    return userQuestion
  }

  private fun createNewUserTestExam(): HashMap<String, Any> {
    // id and testExamId both take the exam's testExamId, and isTestDone starts as false.
    return hashMapOf(
      "created" to FieldValue.serverTimestamp(), "id" to userTestExamData.testExamId,

      "isTestDone" to false,

      "levelId" to userTestExamData.levelId,

      "subjectId" to userTestExamData.subjectId,

      "testExamId" to userTestExamData.testExamId,

      "topicId" to userTestExamData.topicId,

      "versionCount" to userTestExamData.versionCount
    )
  }

}
