/*
 * Shows a finished exam's questions next to the user's answers and lets the user submit them. The
 * test exam id from the intent extra keys three observed loads (semester info, saved answers and
 * questions), which together build one ExamReviewAnswerAdapter and tint the header with the
 * semester colour. On submit, that adapter's question set and answer map, plus the score carried
 * in the intent, go to FirestoreRepository. The popup, result code and finish depend on the
 * outcome of that single write task.
 */
package com.soldenia.tesdopi.view.exam

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.CalculatingScorePopup
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.FinishExamItem
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.gms.tasks.Task
import java.util.HashMap

class ExamReviewAnswerActivity : BaseActivity(), View.OnClickListener {
    private lateinit var viewModelReviewAnswer: ExamReviewAnswerViewModel
    private lateinit var viewModelQuestion: ExamTestViewModel
    /**
     * Placeholder until init replaces it with the intent extra; every later lookup uses the
     * replaced value.
     */
    private var userTestExamData = IntentUserTestExam()
    /**
     * Its language is the key into the semester's translate map when picking the header
     * description.
     */
    val locale = LocaleHelper.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_review_answer)
        viewModelReviewAnswer = ViewModelProvider(this)[ExamReviewAnswerViewModel::class.java]
        viewModelQuestion = ViewModelProvider(this)[ExamTestViewModel::class.java]

        init()
    }

    fun init() {
        // Casting to a non-null type, so a missing extra throws here and the activity cannot run
        // without it.
        userTestExamData = (intent.getSerializableExtra("USER_TEST_EXAM_DATA") as IntentUserTestExam)
        setUpToolbar()
        val btnSubmit = findViewById<AppCompatButton>(R.id.btnSubmit)
        btnSubmit.setOnClickListener(this)

        // Semester info, then the user's answers, then the questions; the list is built once all three are loaded
        viewModelReviewAnswer.getSemesterInfo(userTestExamData.testExamId)
            .observe(this) { semesterItem ->

                viewModelReviewAnswer.getUserTestExamAnswer(
                    userTestExamData.testExamId,
                    userTestExamData.versionCount
                ).observe(this) { questionAnswerData ->
                    viewModelQuestion.getExamQuestions(userTestExamData.testExamId)
                        .observe(this) { exams ->
                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewReviewAnswer)
                            recyclerView.layoutManager = LinearLayoutManager(this)
                            // The adapter is the only holder of the loaded data; onClick and
                            // finishExamAndCalculateCoin read it back from the RecyclerView.
                            findViewById<RecyclerView>(R.id.recyclerViewReviewAnswer).adapter =
                                ExamReviewAnswerAdapter(
                                    this,
                                    exams,
                                    questionAnswerData!!,
                                    (semesterItem.translate.get(locale.language) as HashMap<String, Any>)["description"] as String
                                )
                        }
                }

                // Color.parseColor accepts strings such as "#1E88E5" and throws
                // IllegalArgumentException on an unknown format, so a bad stored colour fails
                // here.
                val backgroundColor = semesterItem.color
                val topAppBar =
                    findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarSession)
                // The scrim colour is what the collapsing toolbar shows once collapsed, matching
                // the header background set below.
                topAppBar.setContentScrimColor(Color.parseColor(backgroundColor))

                val assignToHeader =
                    findViewById<ConstraintLayout>(R.id.headerConstraintLayout)
                assignToHeader.setBackgroundColor(Color.parseColor(semesterItem.color))
            }
    }

    private fun setUpToolbar() {
        val toolbar: MaterialToolbar = findViewById(R.id.toolbarExamReviewAnswer)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.btnSubmit -> {
                // A null adapter means the three loads have not all finished, so a tap before then
                // does nothing.
                if (findViewById<RecyclerView>(R.id.recyclerViewReviewAnswer).adapter == null) return
                val popupCalculateScore = CalculatingScorePopup(this)
                popupCalculateScore.show()
                // RESULT_OK is set and the activity finished only when the write succeeds; on
                // failure the popup is dismissed and an error is shown.
                this.finishExamAndCalculateCoin().addOnSuccessListener {
                    setResult(Activity.RESULT_OK)
                    popupCalculateScore.dismiss()
                    finish()
                }.addOnFailureListener {
                    popupCalculateScore.dismiss()
                    Toast.makeText(this, R.string.something_went_wrong_try_again, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    /**
     * Requires the review adapter to be set, which onClick checks first, otherwise the cast
     * throws; the returned task is the repository write itself.
     */
    private fun finishExamAndCalculateCoin(): Task<Void> {
        val questions = findViewById<RecyclerView>(R.id.recyclerViewReviewAnswer)
        val questionDataSet = (questions.adapter as ExamReviewAnswerAdapter).questionDataSet

        val userAnswer = findViewById<RecyclerView>(R.id.recyclerViewReviewAnswer)
        val userAnswerMap = (userAnswer.adapter as ExamReviewAnswerAdapter).userQuestionMap

        // The score comes as-is from the intent; it is not recomputed from the answers here.
        val finishExamItem = FinishExamItem(
            testScore = userTestExamData.testScore,
            testExamId = userTestExamData.testExamId,
            versionCount = userTestExamData.versionCount
        )

        val firestoreRepo = FirestoreRepository()

        return firestoreRepo.updateUserExamQuestionFinish(
            finishExamItem,
            questionDataSet,
            userAnswerMap
        )
    }
}
