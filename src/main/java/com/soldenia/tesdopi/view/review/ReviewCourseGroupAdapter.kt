/*
 * Shows one page per ReviewCourseGroup, each inflated from item_course_viewpager and holding its
 * own vertical list of courses. On every bind, the holder builds a fresh ReviewCourseAdapter from
 * that group's course list and from only the user reviews filed under the group's levelId.
 */
package com.soldenia.tesdopi.view.review

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.ReviewCourseGroup
import com.soldenia.tesdopi.model.UserReview

class ReviewCourseGroupAdapter(
    private val context: Context,
    private var courseGroups: List<ReviewCourseGroup>,
    private val userReviewMap: Map<String, Map<String, UserReview>>
) : RecyclerView.Adapter<ReviewCourseGroupAdapter.CardListHolder>() {

    /**
     * Refers to the inner adapter made by the most recent bind of any page, so it is replaced on
     * each bind and stays uninitialised until the first one.
     */
    lateinit var adapter: ReviewCourseAdapter

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.getContext())
        val view: View = inflater.inflate(R.layout.item_course_viewpager, parent, false)
        return CardListHolder(view)
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        holder.bindCard(courseGroups[position])
    }

    override fun getItemCount(): Int {
        return courseGroups.size
    }

    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerViewCourse)

        fun bindCard(item: ReviewCourseGroup) {
            bindInnerRecycler(item)
        }

        private fun bindInnerRecycler(item: ReviewCourseGroup) {
            // A level with no entry in userReviewMap gets an empty map instead of null.
            adapter = ReviewCourseAdapter(context, item.courseList, userReviewMap[item.levelId] ?: mapOf())
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
        }
    }
}
