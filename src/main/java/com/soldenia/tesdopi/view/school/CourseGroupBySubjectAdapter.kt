/*
 * Shows one card per subject group, and each card holds a horizontal list of that subject's
 * courses. onBindViewHolder hands the group to CardListHolder.bindCard. bindCard builds a fresh
 * CourseAdapter for the nested list, fills in the subject title and level label, and sends the See
 * All tap to the listener with the subject id. The user course map and the class, student and
 * level values are fixed at construction and shared by every row.
 */
package com.soldenia.tesdopi.view.school

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.model.CourseGroupBySubject
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.view.course.core.CourseAdapter

class CourseGroupBySubjectAdapter (private val context:Context,
                                   private val list:List<CourseGroupBySubject>, private val userCourseMap: Map<String, UserCourse>,
                                   private val classId:String, private val studentUid:String, private val userStudentId:String,
                                   private val level:Int, val listener: CourseGroupBySubjectAdapterListener)
    : RecyclerView.Adapter<CourseGroupBySubjectAdapter.CardListHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseGroupBySubjectAdapter.CardListHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_school_course_by_subject, parent, false)
        return CardListHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        holder.bindCard(list[position])
    }

    inner class CardListHolder(view:View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder. bindInnerRecycler replaces its adapter and layout manager on
         * every bind, so a recycled holder shows only the courses of the group it is bound to now.
         */
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rvCourse)
        fun bindCard(item: CourseGroupBySubject) {

            bindInnerRecycler(item)

            itemView.findViewById<TextView>(R.id.textHeadTitle).text = item.subject.toString()
            // The label is the localized prefix followed by the level number translated for the
            // current app language, all in parentheses. The level is the same for every row.
            itemView.findViewById<TextView>(R.id.tvLevel).text = "("+context.resources.getString(R.string.HOM_SETTING_MAIN_text_nine)+
                                                                    NumberHelper.getTranslatedIndexNum(level, LocaleHelper.getInstance().getLanguage())+")"
            if(itemView.visibility != View.VISIBLE){
                itemView.findViewById<TextView>(R.id.tvLevel).visibility = View.VISIBLE
            }
            itemView.findViewById<TextView>(R.id.textSeeAll).setOnClickListener { listener.onSeeAllClickListener(item.subject.id) }

        }

        private fun bindInnerRecycler(item: CourseGroupBySubject) {
            // Only the course list and the school id come from the group. The other values come
            // from the outer adapter, and R.layout.item_course_square selects the square course
            // card.
            val adapter = CourseAdapter(
                context,
                item.courseList,
                userCourseMap,
                item.schoolId,
                classId,
                studentUid,
                userStudentId,
                R.layout.item_course_square
            )
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = adapter
        }

    }

    interface CourseGroupBySubjectAdapterListener{
        fun onSeeAllClickListener(subjectId:String)
    }
}
