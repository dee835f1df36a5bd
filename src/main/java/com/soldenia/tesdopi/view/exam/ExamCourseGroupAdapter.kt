/*
 * Shows one card per ExamCourseGroup, and each card holds a vertical inner list of that group's
 * courses driven by an ExamCourseAdapter. Every card shares the same user exam and semester maps.
 * This adapter also acts as the inner adapter's ExamCourseListener, so premium status, role status
 * and premium popup requests from inner rows pass through it to the ExamCourseGroupListener given
 * by the caller.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.ExamCourseGroup
import com.soldenia.tesdopi.model.TestSemester
import com.soldenia.tesdopi.model.UserSectionTestExam

class ExamCourseGroupAdapter(
    private val context: Context,
    private var courseGroups: List<ExamCourseGroup>,
    private val userExamMap: Map<String, UserSectionTestExam>,
    private val testSemesterMap: Map<String, TestSemester>,
    private val listener: ExamCourseGroupListener)
    : RecyclerView.Adapter<ExamCourseGroupAdapter.CardListHolder>(), ExamCourseAdapter.ExamCourseListener {


    /**
     * Points only at the inner adapter built by the most recent bind, because each bind overwrites
     * it. Reading it before any card is bound throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: ExamCourseAdapter

    override fun getUserPremiumStatus(): Boolean  {
        return listener.getUserPremiumStatus();
    }

    override fun getUserRoleStatus(): Boolean {
        return listener.getUserRoleStatus()
    }

    override fun showActivatePremiumPopup() {
        listener.showActivatePremiumPopup();
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = CardListHolder(inflater.inflate(R.layout.item_course_viewpager, parent, false))
        return holder
    }

    override fun getItemCount(): Int {
        return courseGroups.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        val cardData = courseGroups[position]
        holder.bindCard(cardData)
    }

    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerViewCourse)

        fun bindCard(item: ExamCourseGroup) {
            bindInnerRecycler(item)
        }

        private fun bindInnerRecycler(item: ExamCourseGroup) {
            // A new inner adapter is built on every bind, including when a recycled holder is
            // rebound, so the inner list always matches the group at this position. The maps are
            // passed with testSemesterMap before userExamMap, and the outer adapter is passed as
            // the inner adapter's listener.
            adapter = ExamCourseAdapter(context, item.courseList, testSemesterMap, userExamMap, this@ExamCourseGroupAdapter)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
        }
    }

    /**
     * Implemented by the host, which receives every request forwarded by the three overrides
     * above.
     */
    interface ExamCourseGroupListener {

        fun getUserPremiumStatus(): Boolean
        fun getUserRoleStatus(): Boolean
        fun showActivatePremiumPopup()
    }

}
