/*
 * Shows one card per course group. Each card shows the group's mastery total, its
 * finished-competency count out of the number of courses, a progress bar, and a nested course
 * list. The nested list is driven by StudyReportCourseAdapter. All nested adapters receive the
 * same IntentUserCourse instance. Each bind first writes the group's subject into that instance
 * and then builds the inner adapter, which copies the subject when it is constructed. Because of
 * this, the write must come before the construction.
 */
package com.soldenia.tesdopi.view.course.report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.CourseGroupReport
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.UserCourse

class StudyReportCourseGroupAdapter(
    private val context: Context,
    private val list: List<CourseGroupReport>,
    private val userCourseMap: Map<String, UserCourse>,
    private val subjectMap: Map<String, Subject>,
    private var userCourseData: IntentUserCourse
) : RecyclerView.Adapter<StudyReportCourseGroupAdapter.CardListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_study_report, parent, false)
        return CardListHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each card binds only its own group, so a card's layout depends solely on the
     * CourseGroupReport at that position.
     */
    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        holder.bindCard(list[position])
    }

    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerview)

        fun bindCard(item: CourseGroupReport) {

            // bind inner recycler view
            bindInnerRecycler(item)

            // render grouped score
            // calculate percentage of score
            val percent =
                ((100 * item.masteryScore / (if (item.totalMastery > 0) item.totalMastery else 1)))
            // A nonzero percentage below 6 is raised to 6, so a mastery of 3 out of 100 (3%) draws
            // as 6. A percentage of 0 stays at 0.
            val showPercent = if (percent in 1..5) 6 else percent

            // The background drawable and tint are reapplied on every bind, so a recycled card
            // always gets the same styling.
            itemView.findViewById<View>(R.id.lScore).findViewById<View>(R.id.vBackground)
                .setBackgroundResource(R.drawable.bg_corner_radius_18dp)
            itemView.findViewById<View>(R.id.lScore).findViewById<View>(R.id.vBackground)
                .backgroundTintList = ContextCompat.getColorStateList((context), R.color.picton_blue)
            itemView.findViewById<View>(R.id.lScore).findViewById<TextView>(R.id.tvMyScoreLeft).text =
                item.masteryScore.toString()
            itemView.findViewById<View>(R.id.lScore)
                .findViewById<TextView>(R.id.tvTotalScoreLeft).text = item.totalMastery.toString()

            // The right-hand counter shows finished competencies over the total number of courses
            // in the group.
            itemView.findViewById<TextView>(R.id.tvScoreRight).text = "ចំនួនមេរៀនបានបញ្ចប់"
            itemView.findViewById<View>(R.id.lScore)
                .findViewById<TextView>(R.id.tvMyScoreRight).text =
                item.totalCompetencyFinished.toString()
            itemView.findViewById<View>(R.id.lScore)
                .findViewById<TextView>(R.id.tvScoreSeparatorRight).text = "/"
            itemView.findViewById<View>(R.id.lScore)
                .findViewById<TextView>(R.id.tvTotalScoreRight).text =
                item.courseList.size.toString()
            itemView.findViewById<View>(R.id.lScore).findViewById<ProgressBar>(R.id.progressbar).progress =
                showPercent

        }

        /**
         * Rebinding a recycled card replaces its inner layout manager and adapter with new ones
         * for the new group.
         */
        private fun bindInnerRecycler(item: CourseGroupReport) {

            // find subject from subject map
            val subject = subjectMap[item.id]?.toString() ?: ""

            // the inner adapter keeps this subject for its own courses
            userCourseData.courseSubject = subject

            // The inner adapter gets the same userCourseMap as every other group. Each course row
            // looks up its own progress there by course id.
            val courseScoreAdapter =
                StudyReportCourseAdapter(context, item.courseList, userCourseMap, userCourseData)

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = courseScoreAdapter

        }
    }

}
