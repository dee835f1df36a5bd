/*
 * Shows review courses as coloured cards. Each card gets its title and subtitle from the course's
 * translation for the current language, plus an icon loaded with Glide. Tapping a card opens
 * ReviewActivity. It carries an IntentUserReview built from the course and from the user's
 * matching review, looked up in userReviewMap by course id.
 */
package com.soldenia.tesdopi.view.review

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserReview
import com.soldenia.tesdopi.model.ReviewCourse
import com.soldenia.tesdopi.model.UserReview

/**
 * userReviewMap is keyed by course id, and a course with no entry is treated as a new review.
 * Items are bound by position straight from courseList, so the list must not change without the
 * adapter being notified.
 */
class ReviewCourseAdapter(val context: Context,
                          private val courseList: List<ReviewCourse>,
                          private val userReviewMap: Map<String, UserReview>)
    : RecyclerView.Adapter<ReviewCourseAdapter.CardListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_review_course, parent,false)
        return CardListHolder(view)
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        val data = courseList[position]
        val locale = LocaleHelper.getInstance()

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // data.color must be a colour string such as "#FF8800".
        holder.card.setCardBackgroundColor(Color.parseColor(data.color))
        // translate maps a language code to a map of fields. A missing language or missing field
        // yields an empty string rather than null, so a recycled holder never keeps the previous
        // course's text.
        holder.tvLessonNumber.text = data.translate[locale.language]?.get("subtitle") ?: ""
        holder.tvDescription.text = data.translate[locale.language]?.get("title") ?: ""

        val iconPath = Utils.getIconPath(context, data.icon, data.iconType)
        // Glide is only called for a non-empty path; an empty one clears the view. A failed load
        // shows ic_reading_book.
        if (iconPath.isNotEmpty()) {
            Glide.with(context).load(iconPath)
                .error(R.drawable.ic_reading_book)
                .into(holder.imgHeader)
        } else {
            // Clearing cancels any request still pending on this recycled view, so an older
            // course's icon cannot arrive later and overwrite it.
            Glide.with(context).clear(holder.imgHeader)
            holder.imgHeader.setImageDrawable(null)
        }

        holder.card.setOnClickListener {
            val intent = Intent(context, ReviewActivity::class.java)
            // A missing entry falls back to a default UserReview for completedReview and
            // lastReviewActivityId. Whether an entry existed is recorded separately, because the
            // default object alone cannot show it. For example, a course id absent from the map
            // gives isOldUserReview false.
            val review = userReviewMap[data.id] ?: UserReview()
            val intentUserReview = IntentUserReview()
            intentUserReview.completedReview = review.completedReview
            intentUserReview.isOldUserReview = userReviewMap.containsKey(data.id)
            intentUserReview.levelId = data.levelId
            intentUserReview.lastReviewActivityId = review.lastReviewActivityId
            intentUserReview.reviewId = data.id
            intentUserReview.schoolId = data.schoolId
            intentUserReview.subjectId = data.subjectId
            intentUserReview.topicId = data.topicId

            // ReviewActivity has to read the extra under this same key.
            intent.putExtra("INTENT_TAG_USER_REVIEW_DATA", intentUserReview)
            // No FLAG_ACTIVITY_NEW_TASK is set, so context should be an Activity for this start to
            // succeed.
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return courseList.size
    }

    /**
     * The child views are looked up once, when the holder is created, and reused on every bind.
     */
    class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = itemView.findViewById(R.id.cardView)
        val tvLessonNumber: TextView = itemView.findViewById(R.id.tvLessonNumber)
        val tvDescription: TextView = itemView.findViewById(R.id.tv_description)
        val imgHeader: ImageView = itemView.findViewById(R.id.imgHeader)
    }
}
