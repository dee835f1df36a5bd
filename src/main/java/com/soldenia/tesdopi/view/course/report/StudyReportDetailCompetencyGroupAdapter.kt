/*
 * Shows one card per section, each with a header, a correct/total count and a nested list of that
 * section's questions drawn by StudyReportDetailCompetencyAdapter. onBindViewHolder takes the
 * section at the position and looks up its user progress, questions and per-question answers in
 * the three maps, using the section id as the key. bindCard then builds the inner list and fills
 * the header and count. A section with no entry in a map gets null for that entry, which becomes
 * an empty list, an empty map or a zero score.
 */
package com.soldenia.tesdopi.view.course.report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.SectionLesson
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserSectionLesson
import com.soldenia.tesdopi.model.UserTestQuestion

class StudyReportDetailCompetencyGroupAdapter(
    private val context: Context,
    private val sectionList : List<SectionLesson>,
    private val userSectionLessonMap : Map<String,UserSectionLesson>, // Key: lessonId
    private val questionMap : Map<String, List<TestQuestion>>, //Key: lessonId
    private val userQuestionMap : Map<String,Map<String,UserTestQuestion>> // Key: lessonId, value: map keyed by questionId
) : RecyclerView.Adapter<StudyReportDetailCompetencyGroupAdapter.CardListHolder>() {

    inner class CardListHolder(view : View) : RecyclerView.ViewHolder(view) {
        /**
         * The item layout must contain this id, or the !! throws when the holder is created.
         */
        val recyclerView : RecyclerView = itemView.findViewById(R.id.recyclerViewCompetencyList)!!

        fun bindCard(section : SectionLesson, userSectionLesson : UserSectionLesson?, questionList : List<TestQuestion>?, userQuestionMap : Map<String,UserTestQuestion>?) {
            // A new inner adapter is built on every bind, so a recycled card always shows the
            // current section's questions.
            bindInnerRecycler(questionList,userQuestionMap)
            with(itemView) {
                // The score is taken from the first competencyScore entry. With no user record the
                // card shows 0, so 3 correct out of 5 reads "3/5", and an unstarted section reads
                // "0/5".
                val correct = userSectionLesson?.competencyScore?.get(0)?.totalScore ?: 0
                val total = section.totalCompetency ?: 0

                findViewById<TextView>(R.id.tvHeader).text = section.toString().trim()
                findViewById<TextView>(R.id.tvCompetencyNumber).text = "$correct" + "/" + "$total"
            }
        }

        /**
         * Null inputs become an empty list and an empty map, so the inner adapter always gets
         * non-null data.
         */
        private fun bindInnerRecycler(questionList : List<TestQuestion>?, userQuestionMap : Map<String,UserTestQuestion>?) {
            val adapterRemarks = StudyReportDetailCompetencyAdapter(
                context,
                questionList ?: listOf(),
                userQuestionMap ?: mapOf()
            )
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapterRemarks
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val item =  LayoutInflater.from(parent.context)
            .inflate(R.layout.item_study_report_detail_competency_list, parent, false)
        return CardListHolder(item)
    }

    override fun getItemCount(): Int {
        return sectionList.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        val item = sectionList[ position]
        with(holder) {
            // All three lookups use the section id; a missing key passes null to bindCard.
            bindCard(item,userSectionLessonMap[item.id],questionMap[item.id],userQuestionMap[item.id])
        }
    }
}
