/*
 * Binds a list of courses into RecyclerView cards. Each card's text comes from the course's
 * translations for the current locale language, and its progress comes from the UserCourse found
 * by course id. Cards for available courses open SectionActivity with the course colour and icon
 * and an IntentUserCourse. That object joins the adapter's school, class and student ids with the
 * course's program and level data. The caller supplies the layout, which must contain every view
 * the ViewHolder looks up.
 */
package com.soldenia.tesdopi.view.course.core

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.UserCourse

class CourseAdapter(
    val context: Context,
    private val courseList: List<Course>,
    private val userCourseMap: Map<String, UserCourse>,
    private val schoolId: String,
    private val classId: String,
    private val studentUid: String,
    private val userStudentId: String,
    private val layout: Int
) : RecyclerView.Adapter<CourseAdapter.ViewHolder>() {

    /**
     * Looks up each view once per inflated item. The non-null assertions make binding fail at once
     * if the supplied layout lacks any of these ids.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.cardView)!!
        val subtitle = card.findViewById<AppCompatTextView>(R.id.textCardSubtitle)!!
        val title = card.findViewById<TextView>(R.id.textCardTitle)!!
        val pattern = card.findViewById<AppCompatImageView>(R.id.imagePattern)!!
        val premium = card.findViewById<AppCompatImageView>(R.id.imagePremium)!!
        val progress = card.findViewById<ProgressBar>(R.id.progressBar)!!
        val comingSoon = card.findViewById<FrameLayout>(R.id.layoutComingSoon)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val locale = LocaleHelper.getInstance()
        // A missing translation for the language, or a missing key, gives an empty string instead
        // of null.
        val subtitle: String = courseList[position].translate[locale.language]?.get("subtitle").orEmpty()
        val title: String = courseList[position].translate[locale.language]?.get("title").orEmpty()

        holder.subtitle.text = subtitle
        holder.title.text = title
        // Color.parseColor throws IllegalArgumentException if the course colour is not a valid
        // colour string such as #RRGGBB.
        holder.card.setCardBackgroundColor(Color.parseColor(courseList[position].color))

        // The premium badge is hidden for coming-soon courses, even when the course is premium.
        val isPremium = courseList[position].isPremium && courseList[position].comingSoon == 0
        Utils.ensureVisibility(holder.premium, isPremium)

        val userCourseData = userCourseMap[courseList[position].id]

        // Integer percentage, for example 3 of 8 lessons learned gives 300 / 8 = 37. A totalLearn
        // of 0 divides by 1 instead, and a course with no user record counts as 0.
        val userCourseProgress = (userCourseData?.completedLearn ?: 0)
            .times(100)
            .div(if (courseList[position].totalLearn == 0) 1 else courseList[position].totalLearn)
        if (userCourseProgress > 0) {
            holder.progress.progress = userCourseProgress
            holder.progress.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the card's layout the same whether or not the bar
            // shows.
            holder.progress.visibility = View.INVISIBLE
        }

        // Both branches set the coming-soon overlay because holders are recycled and would
        // otherwise keep the previous course's state.
        if (courseList[position].comingSoon == 0) {
            Utils.ensureVisibility(holder.comingSoon, false)
            holder.card.setOnClickListener {
                val intent = Intent(context, SectionActivity::class.java)

                // Title and subtitle are passed already translated, as the course title and level.
                val userCourseData = IntentUserCourse().apply {
                    this.schoolId = this@CourseAdapter.schoolId
                    this.classId = this@CourseAdapter.classId
                    this.studentUid = this@CourseAdapter.studentUid
                    this.userStudentId = this@CourseAdapter.userStudentId
                    this.courseId = courseList[position].id
                    this.courseTitle = title
                    this.courseLevel = subtitle
                    this.programId = courseList[position].programId
                    this.programCode = courseList[position].programCode
                    this.levelId = courseList[position].levelId
                    this.levelCode = courseList[position].levelCode
                }

                // The IntentUserCourse goes in as a Serializable under USER_COURSE_DATA, next to
                // the raw colour and icon strings.
                val bundle = Bundle().apply {
                    putString("COLOR_COURSE", courseList[position].color)
                    putString("ICON_COURSE", courseList[position].icon)
                    putString("ICON_TYPE_COURSE", courseList[position].iconType)
                    putSerializable("USER_COURSE_DATA", userCourseData)
                }

                intent.putExtras(bundle)

                context.startActivity(intent)
            }
        } else {
            Utils.ensureVisibility(holder.comingSoon, true)
            holder.card.isClickable = false
        }
    }

    override fun getItemCount(): Int = courseList.size
}
