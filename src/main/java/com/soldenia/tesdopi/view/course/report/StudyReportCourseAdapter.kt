/*
 * Renders one row per course, showing its title in the current app language, the user's mastery
 * score over the course total, and a progress bar. User progress is looked up by course id in
 * userCourseMap, and a course with no entry shows a score of 0. Tapping a row whose course has an
 * entry fills the IntentUserCourse object and opens StudyReportDetailActivity with that object in
 * the intent extras.
 */
package com.soldenia.tesdopi.view.course.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.UserCourse
import java.util.HashMap

class StudyReportCourseAdapter(
    val context: Context,
    private val courseList: List<Course>,
    private val userCourseMap: Map<String, UserCourse>,
    private var userCourseData: IntentUserCourse
) :
    RecyclerView.Adapter<StudyReportCourseAdapter.ViewHolder>() {

    // the subject of this adapter's group, kept apart from the shared userCourseData
    private val courseSubject = userCourseData.courseSubject

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_study_report_course_score, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The translate entry for the current language is cast to a map and its "title" is read. A
        // missing language entry or title gives an empty string.
        val title = (courseList[position].translate[LocaleHelper.getInstance().language]
                as HashMap<*, *>?)?.get("title") as String? ?: ""

        val userCourse = userCourseMap[courseList[position].id]

        val score = userCourse?.masteryScore ?: 0

        val totalScore = courseList[position].totalMastery

        // Integer division truncates, so a score of 7 out of 20 gives 700 / 20 = 35. When the
        // total is 0 the divisor becomes 1, which avoids division by zero.
        val percent =
            ((100 * score / (if (courseList[position].totalMastery == 0) 1 else courseList[position].totalMastery)))


        holder.title.text = title
        holder.score.text = "$score/$totalScore"
        holder.progressbar.progress = percent

        // Rows whose course has no entry in userCourseMap get a listener that does nothing.
        holder.card.setOnClickListener {

            // is registered
            if (userCourseMap.containsKey(courseList[position].id)) {
                val intent = Intent(context, StudyReportDetailActivity::class.java)

                // The subject is restored from the value captured at construction, because the
                // group adapter writes other subjects into this same object for later groups.
                userCourseData.courseSubject = courseSubject
                userCourseData.courseId = courseList[position].id
                userCourseData.courseTitle = title
                userCourseData.masteryScore = score
                userCourseData.totalMastery = totalScore
                userCourseData.userCourseId = userCourseMap[courseList[position].id]?.id ?: ""


                val bundle = Bundle()
                // The detail activity reads the object from the extras under this key, so the key
                // must match on both sides.
                bundle.putSerializable("USER_COURSE_DATA", userCourseData)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        }

    }

    override fun getItemCount(): Int {
        return courseList.size
    }


    /**
     * The three child views are looked up once per holder and reused on every bind.
     */
    class ViewHolder(val card: View) : RecyclerView.ViewHolder(card) {

        val title = card.findViewById(R.id.tvTitle) as TextView
        val progressbar = card.findViewById(R.id.progressbar) as ProgressBar
        val score = card.findViewById(R.id.tvScore) as TextView

    }

}
