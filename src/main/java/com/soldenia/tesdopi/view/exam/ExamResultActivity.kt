/*
 * Shows the result screen of a finished exam section, using an IntentUserTestExam read from the
 * launching intent. initial() chains LiveData observers from three view models: the semester info
 * arrives first, and only then are the answers, questions, user exam record and test semester
 * requested. Those results fill the per-question report list, the grade, score and coin fields,
 * and the result popup. The header is filled separately from the user observer. userTestExamData
 * and correctCoin are shared between these callbacks and the retake path, which goes through a
 * confirm popup and a server version update before restarting the test.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.component.popup.DisableSectionPopup
import com.soldenia.tesdopi.component.popup.ResultPopup
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.DisableSectionPopupData
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.soldenia.tesdopi.model.ResultPopupValue
import com.soldenia.tesdopi.model.SectionExam
import com.soldenia.tesdopi.model.TestSemester
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserSectionTestExam
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.material.appbar.MaterialToolbar
import java.io.Serializable

class ExamResultActivity : BaseActivity(), View.OnClickListener,
    ConfirmLeavePopup.OnPopupButtonClick {
    val locale = LocaleHelper.getInstance()
    lateinit var viewModelQuestion: ExamTestViewModel
    lateinit var viewModelReviewAnswer: ExamReviewAnswerViewModel
    private lateinit var confirmRetakePopup: ConfirmLeavePopup
    lateinit var viewModelExamResult: ExamResultViewModel
    /**
     * Replaced in initial() by the intent extra; addAllGrade then overwrites its testScore, and a
     * retake bumps its versionCount before passing it on.
     */
    var userTestExamData: IntentUserTestExam = IntentUserTestExam()
    /**
     * Stays 0 unless the user exam record has versionCount 0, so only the first attempt reports
     * earned coins.
     */
    private var correctCoin = 0
    /**
     * Set from the semester info each time addAllGrade runs.
     */
    private var libSolutionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_result)
        setUpButton()

        viewModelReviewAnswer = ViewModelProvider(this)[ExamReviewAnswerViewModel::class.java]
        viewModelQuestion = ViewModelProvider(this)[ExamTestViewModel::class.java]
        viewModelExamResult = ViewModelProvider(this)[ExamResultViewModel::class.java]
        // Must come after the three view models are assigned, because initial() reads them and
        // reading an unassigned lateinit property throws.
        initial()
    }

    /**
     * confirmRetakePopup is only assigned in the retake branch of onClick, so these callbacks rely
     * on that popup having been created there first.
     */
    override fun onOkClicked() {
        confirmRetakePopup.dismiss()
        retakeWholeTest()
    }

    override fun onCancelClicked() {
        confirmRetakePopup.dismiss()
    }

    private fun setUpButton() {
        findViewById<AppCompatButton>(R.id.btnRetakeTest).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnDownloadSolution).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnLearnTest).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view throws here, because of the non-null assertion.
        when (v!!.id) {
            R.id.backButton -> {
                onBackPressed()
            }
            R.id.btnRetakeTest -> {

                // Set up the popup
                var data = ConfirmLeavePopupData()
                data.btnCancelLabel =
                    resources.getString(R.string.HOM_EXAM_RESULT_pop_button_text_one)
                data.btnOkLabel = resources.getString(R.string.HOM_EXAM_RESULT_pop_button_text_two)
                data.subtitle = resources.getString(R.string.HOM_EXAM_RESULT_pop_desc)
                data.title = resources.getString(R.string.HOM_EXAM_RESULT_pop_title)
                // A new popup is built on each click and replaces the previous one in the field.
                confirmRetakePopup = ConfirmLeavePopup(
                    this,
                    data,
                    this
                )
                confirmRetakePopup.show()
            }
            R.id.btnLearnTest -> {
                val intent = Intent(this, ExamAnswerSheetActivity::class.java)
                // Forwards the extra exactly as received, so changes made to userTestExamData in
                // this activity, such as the copied testScore, are not included.
                intent.putExtra(
                    "USER_TEST_EXAM_DATA",
                    getIntent().getSerializableExtra("USER_TEST_EXAM_DATA")
                )
                startActivity(intent)
            }
            R.id.btnDownloadSolution -> {
                val data = DisableSectionPopupData()
                data.title = resources.getString(R.string.HOM_EXAM_RESULT_pop_disable_sec_title)
                data.subtitle =
                    resources.getString(R.string.HOM_EXAM_RESULT_pop_disable_sec_subtitle)
                val popup = DisableSectionPopup(
                    this,
                    data
                )
                popup.show()
            }
        }
    }


    fun initial() {
        // The cast fails if the extra is missing or holds another type.
        userTestExamData =
            getIntent().getSerializableExtra("USER_TEST_EXAM_DATA") as IntentUserTestExam

        // Get user data
        viewModelExamResult.getUser().observe(this) {
            setUpUserInfo(it)
        }

        // it is the SectionExam. Each emission registers a fresh set of nested observers, so the
        // list and grades are rebuilt per emission.
        viewModelExamResult.getSemesterInfo(userTestExamData.testExamId).observe(this) {
            viewModelReviewAnswer.getUserTestExamAnswer(
                userTestExamData.testExamId,
                userTestExamData.versionCount
            )
                .observe(this) { answerData ->
                    viewModelQuestion.getExamQuestions(
                        userTestExamData.testExamId
                    ).observe(this) { listQuestion ->
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewReport)
                        // Layout manager and adapter are replaced every time the question list
                        // emits.
                        recyclerView.layoutManager = LinearLayoutManager(this)
                        findViewById<RecyclerView>(R.id.recyclerViewReport).adapter =
                            ExamResultAdapter(
                                this, listQuestion, answerData!!,
                                it.translate[locale.language]!!["description"]!! as String
                            )

                        // The download button is shown only when the section has a non-empty
                        // solution id.
                        if (it.libSolutionId.isEmpty()) {
                            Utils.ensureVisibility(findViewById(R.id.btnDownloadSolution), false)
                        } else {
                            Utils.ensureVisibility(findViewById(R.id.btnDownloadSolution), true)
                        }
                    }
                }

            // Nested inside the semester observer so that it.testSemesterId is available for the
            // second lookup.
            viewModelExamResult.getUserTestExamInfo(userTestExamData.testExamId)
                .observe(this) { userTestExam ->
                    viewModelExamResult.getTestSemesterInfo(it.testSemesterId)
                        .observe(this) { testSemester ->
                            // Add all grade
                            addAllGrade(
                                it,
                                userTestExam,
                                testSemester
                            )
                        }
                }
        }
    }

    fun addAllGrade(
        semesterInfo: SectionExam,
        testExamData: UserSectionTestExam,
        testSemesterData: TestSemester
    ) {
        userTestExamData.testScore = testExamData.testScore
        // Only the first attempt (versionCount 0) takes the coin value; retakes keep correctCoin
        // at 0.
        if (testExamData.versionCount == 0) {
            correctCoin = testExamData.coin
        }
        // The result popup is not shown when the exam was opened from a course
        var showPopup = true
        if (intent.getBooleanExtra("INTENT_TAG_USER_TEST_EXAM_IS_FROM_COURSE", false)) {
            showPopup = false
        }
        val data = ResultPopupValue()
        data.completionCoin = correctCoin
        data.totalScore = semesterInfo.totalScore
        data.userCoin = 0
        // The latest attempt is taken as the last entry of testScore; an empty list throws here.
        data.userScore = testExamData.testScore.last()
        data.grade =
            NumberHelper.getGrade((testExamData.testScore.last() * 100) / semesterInfo.totalScore)
        if (showPopup) {
            ResultPopup(this, data).show()
        }

        libSolutionId = semesterInfo.libSolutionId
        val toolbarView = findViewById<View>(R.id.toolbarLayout)

        val tvToolbarTitle = toolbarView.findViewById<TextView>(R.id.tvDate)
        // The date title is blanked on this screen.
        tvToolbarTitle.text = ""

        val tvCourseName = findViewById<TextView>(R.id.textCourse)
        // Casting to a nullable String means a missing title is concatenated as the text "null"
        // rather than throwing, although a missing language key still throws.
        tvCourseName.text =
            testSemesterData.translate[locale.language]!!["title"] as String? + " - " +
                    semesterInfo.subject[locale.language]!!["title"] as String?
        val tvSectionName = findViewById<TextView>(R.id.textSection)
        tvSectionName.text = semesterInfo.translate[locale.language]!!["title"] as String?


        val tvMyScore = findViewById<TextView>(R.id.tvMyGrade)
        tvMyScore.text =
            NumberHelper.getGrade((testExamData.testScore.last() * 100) / semesterInfo.totalScore)

        val tvRightAnswer = findViewById<TextView>(R.id.tvMyScore)
        // toInt() truncates, so a score of 7.9 is shown as 7.
        tvRightAnswer.text =
            testExamData.testScore.last().toInt().toString()

        val tvTotalQuestion = findViewById<TextView>(R.id.tvTotalScore)
        tvTotalQuestion.text = semesterInfo.totalScore.toString()

        val coinValue = findViewById<TextView>(R.id.textCoinReceivedValue)
        coinValue.text = (correctCoin).toString()

        // Wires the toolbar navigation icon to the same back behaviour as the back button.
        setUpToolbar(findViewById(R.id.toolbarLayout))
    }

    private fun setUpToolbar(toolbarView: View) {
        toolbarView.findViewById<MaterialToolbar>(R.id.toolbarReport)
            .setNavigationOnClickListener {
                onBackPressed()
            }
    }

    private fun setUpUserInfo(user: User) {
        val toolbarView = findViewById<View>(R.id.toolbarLayout)
        toolbarView.findViewById<View>(R.id.include)
            .findViewById<TextView>(R.id.textCoinValue).text = user.totalCoin.toString()


        val userName = findViewById<TextView>(R.id.textUserName)
        // Name is shown last name first.
        userName.text = "${user.lastName} ${user.firstName}"

        val imageProfile = findViewById<ImageView>(R.id.imageProfile)
        // getIdentifier resolves the avatar name to a drawable id in this package and returns 0
        // when no drawable has that name.
        imageProfile.setImageResource(
            this.resources.getIdentifier(
                user.avatar,
                "drawable",
                this.packageName
            )
        )

        val premium = findViewById<View>(R.id.imgProfilePremium)
        // Premium badge visibility follows the user's isPremium flag.
        Utils.ensureVisibility(premium, user.isPremium)
    }

    private fun retakeWholeTest() {
        // A new repository instance is created for each retake.
        val firestoreRepo = FirestoreRepository()
        val intent = Intent(this, ExamTestCardActivity::class.java)
        // addOnSuccessListener runs only on success, so the retake starts only once the
        // server-side version count was updated.
        firestoreRepo.updateExamVersionCount(userTestExamData.testExamId).addOnSuccessListener {
            // Mirrors the server-side increment locally, so the next test screen receives the new
            // version number.
            userTestExamData.versionCount += 1
            userTestExamData.isTestDone = false
            // Marks the data as an unfinished attempt on an existing user exam before it is
            // forwarded.
            userTestExamData.isOldUserTestExam = true
            intent.putExtra(
                "USER_TEST_EXAM_DATA",
                userTestExamData as Serializable
            )
            startActivity(intent)
            // Closing this screen means back navigation from the retake does not return to the old
            // result.
            this.finish()
        }
    }

}
