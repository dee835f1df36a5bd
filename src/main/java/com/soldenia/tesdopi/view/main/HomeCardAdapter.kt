/*
 * Binds a list of HomeCard items to course-style cards in a RecyclerView, choosing for each row
 * its localized text, grade label, background pattern, premium badge, progress bar and color.
 * onCreateViewHolder inflates the row and caches its child views in ViewHolder. onBindViewHolder
 * then sets every visibility and image both ways, because holders are reused across positions. The
 * same title and subtitle resolved during binding are passed on when a COURSE card is tapped and
 * SectionActivity is started, while RESOURCE and EXAMP cards only show a toast.
 */
package com.soldenia.tesdopi.view.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.HomeCard
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.view.course.core.SectionActivity

class HomeCardAdapter(
    val context: Context,
    private val cards: List<HomeCard>
) : RecyclerView.Adapter<HomeCardAdapter.ViewHolder>() {

    /**
     * Looks up the child views once per inflated row. Subtitle through progress are searched
     * inside the cardView child, so the layout must nest them there.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.cardView)
        val subtitle: AppCompatTextView = card.findViewById(R.id.textCardSubtitle)
        val title: AppCompatTextView = card.findViewById(R.id.textCardTitle)
        val grade: AppCompatTextView = card.findViewById(R.id.textCardGrade)
        val pattern: AppCompatImageView = card.findViewById(R.id.imagePattern)
        val premium: AppCompatImageView = card.findViewById(R.id.imagePremium)
        val progress: ProgressBar = card.findViewById(R.id.progressBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_course_rectangle, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only "en" and "km" are matched below. For any other language both strings stay empty and
        // the row shows a blank title and subtitle.
        var title = ""
        var subtitle = ""
        val localeHelper = LocaleHelper.getInstance()
        when (localeHelper.language) {
            "en" -> {
                title = cards[position].card.en["title"] as String? ?: ""
                // FEATURE and COURSE cards take the subtitle from the card's own text map, and
                // every other type uses the subject's title in the same language. The nullable
                // cast followed by ?: turns a missing key into an empty string.
                subtitle = if (cards[position].type == "FEATURE" || cards[position].type == "COURSE")
                    cards[position].card.en["subtitle"] as String? ?: ""
                else cards[position].subject["en"]?.get("title") ?: ""
            }
            "km" -> {
                title = cards[position].card.km["title"] as String? ?: ""
                subtitle = if (cards[position].type == "FEATURE" || cards[position].type == "COURSE")
                    cards[position].card.km["subtitle"] as String? ?: ""
                else cards[position].subject["km"]?.get("title") ?: ""
            }
        }
        holder.title.text = title
        holder.subtitle.text = subtitle

        if (cards[position].level.isNotEmpty()) {
            // Visibility is set in both directions because a recycled holder may still carry the
            // state of a previous position.
            if (holder.grade.visibility == View.GONE) holder.grade.visibility = View.VISIBLE
            // level is keyed by language code. If there is no entry for the current language, the
            // grade view is visible but empty.
            holder.grade.text = cards[position].level[localeHelper.language]?.get("title") ?: ""
        } else {
            if (holder.grade.visibility == View.VISIBLE) holder.grade.visibility = View.GONE
        }

        val mediaPath = Utils.getIconPath(context, cards[position].card.icon, cards[position].card.iconType)
        // An image is loaded only when the path is non-empty and the card needs a placeholder.
        // Otherwise any pending load is cancelled and the pattern view is cleared.
        if (mediaPath.isNotEmpty() && cards[position].card.isNeedPlaceholder) {
            Glide.with(context)
                .load(mediaPath)
                .error(R.drawable.ic_course_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.pattern)
        } else {
            Glide.with(context).clear(holder.pattern)
            holder.pattern.setImageDrawable(null)
        }

        if (cards[position].card.isPremium) {
            if (holder.premium.visibility == View.GONE) holder.premium.visibility = View.VISIBLE
        } else {
            if (holder.premium.visibility == View.VISIBLE) holder.premium.visibility = View.GONE
        }

        val total = cards[position].totalLearn
        val completed = cards[position].completedLearn
        // Guard against division by zero when the card has no lessons
        val percentage = completed * 100 / if (total == 0) 1 else total
        // The percentage is an integer and truncates: 3 of 8 lessons gives 300 / 8 = 37. With
        // nothing completed the bar is INVISIBLE rather than GONE, so the row keeps its layout
        // space.
        if (percentage > 0) {
            holder.progress.progress = percentage
            holder.progress.visibility = View.VISIBLE
        } else {
            holder.progress.visibility = View.INVISIBLE
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // card.color must be a valid color string.
        holder.card.setCardBackgroundColor(Color.parseColor(cards[position].card.color))
        holder.card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Uses the position captured when this holder was bound. A type other than the
                // three below does nothing on tap.
                when (cards[position].type) {
                    "COURSE" -> {
                        val intent = Intent(context, SectionActivity::class.java)
                        // Carries the card's ids and codes plus the title and subtitle resolved in
                        // this bind, with the subtitle becoming courseLevel. The class and student
                        // fields are left empty.
                        val intentData = IntentUserCourse().apply {
                            courseId = cards[position].id
                            classId = ""
                            courseTitle = title
                            courseLevel = subtitle
                            levelCode = cards[position].levelCode
                            levelId = cards[position].levelId
                            programCode = cards[position].programCode
                            programId = cards[position].programId
                            schoolId = cards[position].schoolId
                            studentUid = ""
                            userStudentId = ""
                        }
                        // Color, icon and icon type are sent as separate extras next to the
                        // serialized course data.
                        val bundle = Bundle().apply {
                            putString("COLOR_COURSE", cards[position].card.color)
                            putString("ICON_COURSE", cards[position].card.icon)
                            putString("ICON_TYPE_COURSE", cards[position].card.iconType)
                            putSerializable("USER_COURSE_DATA", intentData)
                        }
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
                    "RESOURCE" -> {
                        Toast.makeText(context, "Clicked Resource Card at position $position!", Toast.LENGTH_SHORT).show()
                    }
                    "EXAMP" -> {
                        Toast.makeText(context, "Clicked Exam preparation Card at position $position!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return cards.size
    }
}
