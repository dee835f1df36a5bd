/*
 * Lists a section's test questions as numbered rows, each with its translated title and a checkbox
 * showing whether the user's answer was correct. The user's answers are looked up by question id,
 * so a question with no answer still shows, unchecked. Tapping a row opens
 * StudyReportDetailQuestionActivity with the row position and the course, section and user ids.
 */
package com.soldenia.tesdopi.view.course.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion

class StudyReportDetailCompetencyAdapter(private val context: Context,
                                          private val questions: List<TestQuestion>,
                                          private val userQuestions: Map<String, UserTestQuestion>
): RecyclerView.Adapter<StudyReportDetailCompetencyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater.inflate(R.layout.item_study_report_detail_competency, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A question with no entry in the map gets a null user question, which leaves the row
        // unchecked and sends null user ids on click.
        val userQuestion = userQuestions.get(questions[position].id)
        holder.bindItems(questions[position], userQuestion, position)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bindItems(question: TestQuestion, userQuestion: UserTestQuestion?, rank: Int){
            itemView.apply {
                val language = LocaleHelper.getInstance()

                // The title is read for the current language and becomes empty when that
                // translation or its title key is missing.
                val title: String = question.translate?.get(language.getLanguage())?.get("title") ?: ""

                // rank is the zero-based position, so the row at position 0 is numbered 1 in the
                // language's format.
                findViewById<TextView>(R.id.tvCompetency).text = "${NumberHelper.getTranslatedIndexNumWithDot(rank + 1, language.getLanguage())}$title"
                // Comparing with true treats both a null answer and a wrong answer as unchecked.
                findViewById<CheckBox>(R.id.checkbox).isChecked = userQuestion?.isCorrectOption == true

                itemView.setOnClickListener {
                    val intent = Intent(it.context, StudyReportDetailQuestionActivity::class.java)
                    val bundle = Bundle()
                    // bindingAdapterPosition is read when the row is clicked, so it reflects the
                    // row's current position, not the position it was bound at.
                    bundle.putInt("POSITION", bindingAdapterPosition)
                    bundle.putString("COURSE_ID", question.courseId)
                    bundle.putString("SECTION_ID", question.sectionId)
                    bundle.putString("USER_COURSE_ID", userQuestion?.userCourseId)
                    bundle.putString("USER_SECTION_ID", userQuestion?.userSectionId)
                    intent.putExtras(bundle)
                    it.context.startActivity(intent)
                }
            }
        }
    }

}
