/*
 * Shows a list of course groups, each row holding its own two-column grid of courses.
 * onBindViewHolder hands a CourseGroup to its holder, and the holder builds a fresh CourseAdapter
 * from the group's course list, the shared userCourseMap and the school, class and student ids
 * passed to this adapter. Spacing for the inner grid is added once per holder, when the holder is
 * created.
 */
package com.soldenia.tesdopi.view.course.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.DpToPx
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.GridSpacingItemDecoration
import com.soldenia.tesdopi.model.CourseGroup
import com.soldenia.tesdopi.model.UserCourse

class CourseGroupAdapter(
    private val context: Context,
    private var courseGroups: List<CourseGroup>,
    private val userCourseMap: Map<String,UserCourse>,
    private val schoolId:String,
    private val classId:String,
    private val studentId:String,
    private val userStudentId: String,
) : RecyclerView.Adapter<CourseGroupAdapter.CardListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_course_viewpager, parent, false)
        return CardListHolder(view)
    }

    override fun getItemCount(): Int = courseGroups.size

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        val currentCardGroup = courseGroups[position]
        holder.bindCard(currentCardGroup)
    }


    /**
     * Declared inner so the holder can reach the outer adapter's context, map and ids.
     */
    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerViewCourse)

        /**
         * The decoration is added in init, not in bindCard, so a recycled holder that is bound
         * again does not gain another spacing decoration.
         */
        init {
            val spanCount = 2
            val spacing = DpToPx(context.resources).dpToPx(15)
            val includeEdge = true
            recyclerView.addItemDecoration(GridSpacingItemDecoration().GridSpacingItem(spanCount, spacing, includeEdge, useReverseLayout = false))
        }
        fun bindCard(currentCardGroup: CourseGroup) {
            bindInnerRecycler(currentCardGroup)
        }

        private fun bindInnerRecycler(currentCardGroup: CourseGroup) {
            val courseAdapter = CourseAdapter(context, currentCardGroup.courseList,userCourseMap, schoolId,classId, studentId,userStudentId,R.layout.item_course )
            // The span count of 2 is set here independently of spanCount in init; the two values
            // are kept equal by hand.
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            recyclerView.adapter = courseAdapter
        }
    }
}
