/*
 * Renders one page per test question in a study report: the question number, its question text,
 * the answer area, an optional solution and competency, and a report button. onBindViewHolder
 * pairs each question with its user answer, found by question id in userQuestions, and bindItems
 * fills the page. INPUT questions show the user's typed answer with a correct or incorrect mark
 * next to the list of accepted answers. All other types show the options through
 * TestQuestionResultOptionAdapter with the user's choice marked. Every text is read from
 * translations keyed by the current locale's language. updateList swaps both data sources at once
 * but calls no notify method itself.
 */
package com.soldenia.tesdopi.view.course.report

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.view.course.test.TestQuestionResultOptionAdapter

class StudyReportDetailQuestionAdapter(
    private var questions : List<TestQuestion>,
    private var userQuestions: Map<String,UserTestQuestion>,
    val listener : StudyReportDetailQuestionAdapterListener
) : RecyclerView.Adapter<StudyReportDetailQuestionAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        //this method is binding the data on the views
        fun bindItems(question: TestQuestion, userQuestion: UserTestQuestion?, rank : Int) {
            with(itemView) {
                val currentLanguage = LocaleHelper.getInstance()
                // rank is the zero-based position, so position 0 is shown as the first index
                // number.
                val indexNumberText = NumberHelper.getTranslatedIndexNumWithDot(rank + 1, currentLanguage.language)
                // A missing translation for the current language gives an empty string instead of
                // null.
                val questionTitle = question.question.translate[currentLanguage.language]?.get("title") ?: ""
                val solution = question.question.translate[currentLanguage.language]?.get("solution") ?: ""
                val competency = question.translate?.get(currentLanguage.language)?.get("title") ?: ""

                findViewById<TextView>(R.id.textQuestionNum).text = indexNumberText
                findViewById<LoadingKatexView>(R.id.textQuestionText).setText(questionTitle)

                // Only "INPUT" questions take this branch; every other type uses the option list
                // below.
                if (question.question.questionType == "INPUT") {
                    findViewById<TextView>(R.id.textAnswerList).text = resources.getString(R.string.COS_SEC_COM_REP_RES_correct_answers)
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestionAnswer), true)
                    Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<FrameLayout>(R.id.disableLayout), false)
                    findViewById<View>(R.id.layoutUserAnswer).findViewById<TextView>(R.id.textOption).text = QuestionHelper.getOptionIndex(1, currentLanguage.language)
                    findViewById<View>(R.id.layoutUserAnswer).findViewById<KatexView>(R.id.textOptionAnswer).setText(userQuestion?.inputOption ?: "")

                    // Joins the accepted answers with " ; ", so options titled "2" and "two" give
                    // "2 ; two".
                    var stringRepresentation = ""
                    question.question.option.forEachIndexed { index, option ->
                        stringRepresentation += if (index > 0)
                            " ; ${option.translate[currentLanguage.language]!!["title"]!!}"
                        else
                            option.translate[currentLanguage.language]!!["title"]!!
                    }
                    findViewById<TextView>(R.id.textInputAnswer).text = stringRepresentation

                    // A matchOptionIndex of -1 is shown as incorrect. Any other value, and also no
                    // user record, shows the correct mark. Both icons are set every time because
                    // holders are recycled.
                    if (userQuestion != null && userQuestion.matchOptionIndex == -1) {
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect), false)
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect), true)
                    } else {
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect), false)
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect), true)
                    }

                } else {
                    // -1 is passed when the user gave no answer or did not select an option, so
                    // that no option is shown as chosen.
                    val selectedOptionIndex =
                        if (userQuestion != null && userQuestion.isSelectOption) userQuestion.selectOptionIndex else -1

                    findViewById<TextView>(R.id.textAnswerList).text = resources.getString(R.string.COS_SEC_COM_REP_RES_title)
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestionAnswer), false)
                    findViewById<RecyclerView>(R.id.recyclerViewOption).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    findViewById<RecyclerView>(R.id.recyclerViewOption).adapter = TestQuestionResultOptionAdapter(context, question.question.option, selectedOptionIndex)
                }

                // Text is set only when there is a solution, but the visibility below is always
                // updated, so a recycled page with no solution hides the old text.
                if (solution.isNotEmpty()) {
                    findViewById<LoadingKatexView>(R.id.textSolution).setText(solution)
                }

                Utils.ensureVisibility(findViewById<TextView>(R.id.textSolutionHeader), solution.isNotEmpty())
                Utils.ensureVisibility(findViewById<LoadingKatexView>(R.id.textSolution), solution.isNotEmpty())

                if (competency.isNotEmpty()) {
                    findViewById<TextView>(R.id.textCompetency).text = competency
                }

                Utils.ensureVisibility(findViewById<TextView>(R.id.textCompetencyHeader), competency.isNotEmpty())
                Utils.ensureVisibility(findViewById<TextView>(R.id.textCompetency), competency.isNotEmpty())

                // The listener is replaced on each bind and carries no position. The caller must
                // work out the question itself, for example through getUserQuestion.
                this.findViewById<AppCompatButton>(R.id.btnReport).setOnClickListener {
                    listener.onReportClicked()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_study_report_detail_question_viewpager, parent, false)
        return ViewHolder(item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Null when the user has no record for this question id.
        val userQuestion = userQuestions[questions[position].id]
        holder.bindItems(questions[position],userQuestion, position)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    fun updateList(questions: List<TestQuestion>,userQuestion: Map<String,UserTestQuestion>) {
        this.questions = questions
        this.userQuestions = userQuestion
    }

    /**
     * Uses the same id lookup as onBindViewHolder; the position must be within the current
     * questions list.
     */
    fun getUserQuestion(position: Int): UserTestQuestion? = userQuestions[questions[position].id]

    interface StudyReportDetailQuestionAdapterListener {
        fun onReportClicked()
    }

}
