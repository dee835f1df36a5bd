/*
 * Shows each DiagnoseCourseGroup as a card that holds its own two-column grid of courses, built by
 * a nested DiagnoseCourseAdapter. When a card is bound, it takes that group's part of
 * userMapDiagnose, looked up by the group's level id, and hands it to the inner adapter. Course
 * clicks travel upward: the inner adapter calls this adapter's onItemClickListener, which passes
 * the course id on to the listener given at construction. updateList replaces the whole list and
 * redraws every card.
 */
package com.soldenia.tesdopi.view.diagnose

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.DpToPx
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.GridSpacingItemDecoration
import com.soldenia.tesdopi.model.DiagnoseCourseGroup
import com.soldenia.tesdopi.model.UserSectionDiagnose

class DiagnoseCourseGroupAdapter(
    private val context: Context,
    private var courseGroups:  List<DiagnoseCourseGroup>,
    private val userMapDiagnose : Map<String, Map<String, UserSectionDiagnose>>,
    private val listener: DiagnosticCourseGroupListener
) : RecyclerView.Adapter<DiagnoseCourseGroupAdapter.CardListHolder>(),  DiagnoseCourseAdapter.DiagnosticCourseListener {
    /**
     * Reassigned on every bind, so it refers only to the inner adapter of the most recently bound
     * card, not to every visible one.
     */
    lateinit var adapter: DiagnoseCourseAdapter

    interface DiagnosticCourseGroupListener {
        fun onItemClickListener(courseId: String)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CardListHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_course_viewpager, parent, false)
        return CardListHolder(itemView)
    }

    override fun getItemCount(): Int {
        return courseGroups.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        holder.bindCard(courseGroups[position])
    }

    inner class CardListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerViewCourse)

        /**
         * The decoration is added once, when the holder is created. Adding it in bindCard would
         * stack another spacing decoration each time a recycled holder is rebound. Its span count
         * of 2 matches the GridLayoutManager set in bindInnerRecycler.
         */
        init {
            recyclerView.addItemDecoration(
                GridSpacingItemDecoration().GridSpacingItem(
                    2,
                    DpToPx(context.resources).dpToPx(15),
                    true,
                    false
                )
            )
        }

        fun bindCard(item: DiagnoseCourseGroup){
            bindInnerRecycler(item)
        }

        private fun bindInnerRecycler(item: DiagnoseCourseGroup) {
            // A level id with no entry in userMapDiagnose gets an empty map instead of null, so
            // the inner adapter always receives a map.
            adapter = DiagnoseCourseAdapter(context, item.courseList, userMapDiagnose[item.level.id] ?: mapOf(), this@DiagnoseCourseGroupAdapter)
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            recyclerView.adapter = adapter
        }
    }

    fun updateList(data: List<DiagnoseCourseGroup>) {
        courseGroups = data
        notifyDataSetChanged()
    }

    override fun onItemClickListener(courseId: String) {
        listener.onItemClickListener(courseId)
    }

}
