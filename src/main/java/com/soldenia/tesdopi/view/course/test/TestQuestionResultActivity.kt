/*
 * Shows the result of one answered test question. The question, its number and the user's answer
 * come from intent extras during onCreate. For INPUT questions, the user's typed answer is shown
 * with a correct or incorrect icon beside the list of accepted answers. Other question types get
 * an option list built from the selected index. The solution section appears only when the
 * solution text is non-empty, and the lesson section is always hidden. The report button opens a
 * bottom sheet whose submit callback writes a report map built from userQuestion to Firestore, so
 * it depends on setUpData having assigned userQuestion first.
 */
package com.soldenia.tesdopi.view.course.test

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.bottomsheet.ReportProblemBottomSheetDialog
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.FieldValue

class TestQuestionResultActivity : BaseActivity() , View.OnClickListener ,  ReportProblemBottomSheetDialog.ReportProblemDialogListener{
    private lateinit var userQuestion : UserTestQuestion
    /**
     * Created lazily, so the dialog is only built on the first report tap.
     */
    private val reportPopup: ReportProblemBottomSheetDialog by lazy { ReportProblemBottomSheetDialog(this) }
    private val firestore : FirestoreRepository by lazy { FirestoreRepository() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_question_result)

        val toolbar = findViewById<View>(R.id.toolbar)
        setUpToolbar(toolbar)
        setUpData()

        findViewById<AppCompatButton>(R.id.btnReport).setOnClickListener(this)

    }

    /**
     * The sheet is dismissed only on a successful write; on failure it stays open with the user's
     * text so the report can be resent.
     */
    override fun onReportSubmitted(feedback: String) {
        val reportProblem = createNewReportProblem(userQuestion, feedback)

        firestore.addReportProblem(reportProblem).addOnSuccessListener {
            reportPopup.dismiss()
            Toast.makeText(this,resources.getString(R.string.report_problem_success), Toast.LENGTH_SHORT).show()
        }.addOnFailureListener {
            Toast.makeText(this,resources.getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show()
        }

    }

    private fun setUpToolbar(toolbar: View) {
        toolbar.findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
    }

    private fun setUpData() {
        val intent = intent
        // The extras are mandatory: a missing bundle, QUESTION or USER_QUESTION throws, while a
        // missing POSITION defaults to 0 and is shown as 1.
        val bundle = intent.extras!!
        val position = bundle.getInt("POSITION",0)
        val question = bundle.getSerializable("QUESTION") as TestQuestion
        userQuestion = bundle.getSerializable("USER_QUESTION") as UserTestQuestion

        val localeHelper = LocaleHelper.getInstance()
        val questionNum = NumberHelper.getTranslatedIndexNumWithDot(position+1, localeHelper.language)
        // The cast is non-null and both keys are asserted, so a question without a translation for
        // the current language, or without title or solution, throws here.
        val translation = question.question.translate[localeHelper.language] as HashMap<String,String>
        val questionTitle = translation["title"]!!
        val solution = translation["solution"]!!

        findViewById<TextView>(R.id.textQuestionNum).text = questionNum
        findViewById<LoadingKatexView>(R.id.textQuestionText).setText(questionTitle)


        // For input questions, the overlay inside layoutUserAnswer is hidden and the user's typed
        // text is labelled with option index 1, since there is only one answer.
        if (question.question.questionType == "INPUT"){
            findViewById<TextView>(R.id.textAnswerList).text = resources.getString(R.string.COS_SEC_COM_REP_RES_correct_answers)

            val inputGroup = findViewById<Group>(R.id.groupInputQuestionAnswer)
            Utils.ensureVisibility(inputGroup, true)
            val layoutUserAnswer = findViewById<View>(R.id.layoutUserAnswer).findViewById<FrameLayout>(R.id.disableLayout)
            Utils.ensureVisibility(layoutUserAnswer, false)
            findViewById<View>(R.id.layoutUserAnswer).findViewById<TextView>(R.id.textOption).text = QuestionHelper.getOptionIndex(1,localeHelper.language)

            findViewById<View>(R.id.layoutUserAnswer).findViewById<KatexView>(R.id.textOptionAnswer).setText(userQuestion.inputOption)

            // Every option title joins with " ; " between titles; for example, options titled 2
            // and two produce "2 ; two".
            var answer = ""
            question.question.option.forEachIndexed { index, option ->
                val optionText = (option.translate[localeHelper.language] as HashMap<String,String>)["title"]!!
                answer += if (index > 0) " ; $optionText" else optionText
            }

            findViewById<TextView>(R.id.textInputAnswer).text = answer

            // -1: the user's input matched no accepted answer
            if (userQuestion.matchOptionIndex == -1){
                Utils.ensureVisibility(  findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect),false)
                Utils.ensureVisibility(  findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect),true)
            }else{
                // Any matchOptionIndex other than -1 counts as a match and shows the correct icon.
                Utils.ensureVisibility(  findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect),false)
                Utils.ensureVisibility(  findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect),true)
            }


        }else{

            // For non-input questions, the list shows all options, and the user's selected index
            // is passed to the option adapter.
            val selectedOptionIndex = userQuestion.selectOptionIndex
            findViewById<TextView>(R.id.textAnswerList).text = resources.getString(R.string.COS_SEC_COM_REP_RES_title)

            val inputGroup = findViewById<Group>(R.id.groupInputQuestionAnswer)
            Utils.ensureVisibility(inputGroup, false)

            findViewById<RecyclerView>(R.id.recyclerViewOption).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
            findViewById<RecyclerView>(R.id.recyclerViewOption).adapter = TestQuestionResultOptionAdapter(this, question.question.option,selectedOptionIndex)

        }

        // An empty solution leaves the view's text unset; the header and body are hidden just
        // below.
        if (solution.isNotEmpty()){
            findViewById<LoadingKatexView>(R.id.textSolution).setText(solution)
        }

        Utils.ensureVisibility(findViewById<TextView>(R.id.textSolutionHeader),solution.isNotEmpty() )
        Utils.ensureVisibility(findViewById<LoadingKatexView>(R.id.textSolution),solution.isNotEmpty() )

        // The lesson header and body are hidden unconditionally on this screen.
        Utils.ensureVisibility(findViewById<TextView>(R.id.textLessonHeader),false)
        Utils.ensureVisibility(findViewById<LoadingKatexView>(R.id.textLesson),false)
    }

    /**
     * Only btnBack and btnReport register this listener; a null view throws through the !!.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnBack -> {
                onBackPressed()
            }
            R.id.btnReport ->{
                reportPopup.show(supportFragmentManager, "REPORT_PROBLEM")
            }

        }
    }

    /**
     * Copies the identifying fields of the answered question into a report map. The type field is
     * stored under activityType, and created is left for the Firestore server to fill in with its
     * own timestamp rather than the device clock.
     */
    private fun createNewReportProblem(activity: UserTestQuestion, feedback: String) : HashMap<String, Any> {
        return hashMapOf(
            "activityId" to activity.activityId,
            "courseId" to activity.courseId,
            "created" to FieldValue.serverTimestamp(),
            "feedback" to feedback,
            "levelCode" to activity.levelCode,
            "levelId" to activity.levelId,
            "sectionId" to activity.sectionId,
            "subjectId" to activity.subjectId,
            "activityType" to activity.type,
            "schoolId" to activity.schoolId,
            "programCode" to activity.programCode,
            "programId" to activity.programId

        )
    }

}
