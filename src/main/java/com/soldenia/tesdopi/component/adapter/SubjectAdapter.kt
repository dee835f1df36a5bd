/*
 * Shows a list of Subject items as cards. Each card gets the subject's title in the current
 * LocaleHelper language, a background color parsed from the subject's color string, and a picture
 * loaded by Glide. The caller supplies the row layout. The useImage flag picks whether the picture
 * comes from the subject's image fields or its icon fields, and which fallback drawable is used.
 * Tapping a card passes its title and id, together with the user level id and role given at
 * construction, to the listener.
 */
package com.soldenia.tesdopi.component.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.Subject

class SubjectAdapter(
    val context: Context,
    private val subjects: List<Subject>,
    private val userLevelId: String,
    private val userRole: Int,
    private val listener: SubjectAdapterListener,
    private val layout: Int,
    private val useImage: Boolean
) : RecyclerView.Adapter<SubjectAdapter.ViewHolder>() {

    interface SubjectAdapterListener {
        fun onItemClick(title: String, subjectId: String, userLevelId: String, userRole: Int)
    }

    /**
     * Any layout passed as the layout argument must contain subjectCard, textSubject and
     * imageSubject, or these lookups fail when a row is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.subjectCard)
        val subject: TextView = itemView.findViewById(R.id.textSubject)
        val subjectIcon: ImageView = itemView.findViewById(R.id.imageSubject)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false lets the parent supply layout params while RecyclerView attaches the row
        // itself.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return subjects.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val local = LocaleHelper.getInstance().language
        // A translation map for the current language must exist, since the !! throws otherwise. A
        // missing "title" key shows an empty string.
        val title = subjects[position].translate[local]!!["title"] ?: ""
        holder.subject.text = title
        // The color string must be in a format Color.parseColor accepts, such as "#RRGGBB", or it
        // throws IllegalArgumentException.
        holder.card.setCardBackgroundColor(Color.parseColor(subjects[position].color))
        var iconPath = ""
        var defaultIcon = 0
        // The image path uses the book placeholder when a load fails. The icon path uses the
        // bookmarked-book drawable instead.
        if (useImage) {
            iconPath = Utils.getImagePath(context, subjects[position].image, subjects[position].imageType)
            defaultIcon = R.drawable.ic_subject_placeholder_book
        } else {
            iconPath = Utils.getIconPath(context, subjects[position].icon, subjects[position].iconType)
            defaultIcon = R.drawable.ic_book_with_bookmark
        }
        // An empty path loads nothing and clears the view, so the fallback drawable is not applied
        // in that case.
        if (iconPath.isNotEmpty())
            Glide.with(context)
                .load(iconPath)
                .error(defaultIcon)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.subjectIcon)
        else {
            // Clearing cancels any request still pending for this recycled holder, so a previous
            // row's picture cannot arrive after the rebind.
            Glide.with(context).clear(holder.subjectIcon)
            holder.subjectIcon.setImageDrawable(null)
        }

        holder.card.setOnClickListener {
            // The position and title are captured when the row is bound, and a rebind replaces
            // this listener.
            listener.onItemClick(title, subjects[position].id, userLevelId, userRole)
        }
    }
}
