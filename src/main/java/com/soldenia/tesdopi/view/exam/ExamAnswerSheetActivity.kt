/*
 * Shows the answer sheet of an exam. It reads the exam reference from the launching intent and
 * observes the section exam to fill the header text and colours. Only after that exam arrives does
 * it observe the solution library, whose translated content and title fill the body and toolbar.
 * Both lookups go through the answer-sheet view model, whose Firestore snapshot listeners can push
 * later updates into the same views.
 */
package com.soldenia.tesdopi.view.exam

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.soldenia.tesdopi.model.Libraries
import com.soldenia.tesdopi.model.SectionExam
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar

class ExamAnswerSheetActivity : BaseActivity() {

    lateinit var viewModelAnswerSheet: ExamAnswerSheetViewModel
    //   =========== ON CREATE ==========
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_answer_sheet)
        // The view model must exist before init() runs, because init() reads from it.
        // ViewModelProvider keeps the same instance across configuration changes.
        viewModelAnswerSheet = ViewModelProvider(this).get(ExamAnswerSheetViewModel::class.java)
        init()
    }
    //    =========== INIT ==========
    fun init() {
        // The cast targets a non-null type, so launching this screen without the
        // USER_TEST_EXAM_DATA extra makes it throw.
        val intentUserTestExam = intent.getSerializableExtra("USER_TEST_EXAM_DATA") as IntentUserTestExam

//      ================ INITIATE VIEW ================
        setUpToolbar()
        val localeHelper = LocaleHelper.getInstance()
        viewModelAnswerSheet.getSemesterInfo(intentUserTestExam.testExamId).observe(this, object: Observer<SectionExam> {
            override fun onChanged(sectionExam: SectionExam) {
                // The title joins the section's translated subtitle and its subject title for the
                // current language. A missing language entry throws at !!. A missing key is a null
                // String?, which the + renders as the text "null", for example "null - Algebra".
                findViewById<TextView>(R.id.tvExamTitle).text = ((sectionExam.translate[localeHelper.getLanguage()]!! as HashMap<*, *>)["subtitle"] as String?) + " - " + ((sectionExam.subject[localeHelper.getLanguage()]!! as HashMap<*, *>)["title"] as String?)
                findViewById<TextView>(R.id.tvExamQuestionNumber).text = "${sectionExam.questionNumber.toString()} ${resources.getString(R.string.HOM_EXAM_ANSWER_SHEET_title)}"
//              ========= CHANGE COLOR =========
                findViewById<ConstraintLayout>(R.id.headerConstraintLayout).setBackgroundColor(Color.parseColor(sectionExam.color))
                findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarSession).setContentScrimColor(Color.parseColor(sectionExam.color))

                // The library id comes from the section exam, so this lookup is nested inside the
                // first observer. It is bound to the activity's lifecycle rather than the inner
                // observer's.
                viewModelAnswerSheet.getLibraryData(sectionExam.libSolutionId).observe(this@ExamAnswerSheetActivity, object : Observer<Libraries> {
                    override fun onChanged(libraries: Libraries) {
                        findViewById<LoadingKatexView>(R.id.textContent).setText(libraries.translate[localeHelper.getLanguage()]!!["content"]!!)
                        findViewById<MaterialToolbar>(R.id.toolbarExamModelAnswer).setTitle(libraries.translate[localeHelper.getLanguage()]!!["title"])
                    }
                })
            }
        })
    }

    /**
     * A tap anywhere on the toolbar closes the screen.
     */
    private fun setUpToolbar() {
        findViewById<MaterialToolbar>(R.id.toolbarExamModelAnswer).setOnClickListener { finish() }
    }

}
