/*
 * Shows the cards of one CardItemList as a mixed list. getItemViewType maps each element of
 * cardList to a view type by its runtime class, onCreateViewHolder inflates the layout for that
 * type, and onBindViewHolder casts the element back to the class its holder expects. These three
 * dispatches must stay in step: a new card class needs a constant, a layout branch and a bind
 * branch, or one of the else branches throws IllegalArgumentException. Localized text is read by
 * the language that the LocaleHelper from getInstance reports.
 */
package com.soldenia.tesdopi.view.course.resource

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.CardItemActivityTitle
import com.soldenia.tesdopi.model.CardItemContent
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.CardItemSectionTitle
import com.soldenia.tesdopi.model.CardItemVideo

class CourseResourceCardAdapter(
    private val context: Context,
    private val cardItems: CardItemList
): RecyclerView.Adapter<CourseResourceCardAdapter.CardHolder<*>>() {

    val locale = LocaleHelper.getInstance()

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; they only need
     * to be distinct from each other.
     */
    companion object {
        const val CARD_ACTIVITY_TITLE = 1
        const val CARD_CONTENT = 2
        const val CARD_SECTION_TITLE = 3
        const val CARD_VIDEO = 4
    }

    /**
     * The type parameter lets each subclass bind its own card class. Because the adapter works
     * with CardHolder<*>, onBindViewHolder must check the holder's concrete type before it can
     * call bind.
     */
    abstract class CardHolder<T>(itemView: View): RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    inner class SectionTitleCardHolder(itemView: View): CardHolder<CardItemSectionTitle>(itemView) {
        /**
         * Reads the layout's own title text when the holder is built, before any bind overwrites
         * it, so that text can be restored later.
         */
        private val inflatedTitle: CharSequence = itemView.findViewById<TextView>(R.id.textResourceTitle).text

        override fun bind(item: CardItemSectionTitle) {
            // A recycled holder may still show an earlier section's title, so number 0 restores
            // the inflated text instead of leaving the old one. Any other number shows
            // sectionTitle.
            if (item.number != 0) {
                itemView.findViewById<TextView>(R.id.textResourceTitle).text = item.sectionTitle
            } else {
                itemView.findViewById<TextView>(R.id.textResourceTitle).text = inflatedTitle
            }
        }
    }

    inner class ActivityTitleCardHolder(itemView: View): CardHolder<CardItemActivityTitle>(itemView) {
        override fun bind(item: CardItemActivityTitle) {
            // The title is looked up by the current language each time it binds, so a language
            // change takes effect on the next bind.
            itemView.findViewById<TextView>(R.id.textActivityTitle).text = item.activityTitle[locale.getLanguage()]
        }
    }

    inner class VideoCardHolder(itemView: View): CardHolder<CardItemVideo>(itemView) {
        override fun bind(item: CardItemVideo) {
        }
    }

    inner class ContentCardHolder(itemView: View): CardHolder<CardItemContent>(itemView) {
        override fun bind(item: CardItemContent) {
            Log.d("CourseResourceCardAdapter", item.contents[locale.getLanguage()].toString())
            // The value found for the current language is turned into a string with toString
            // before LoadingKatexView receives it.
            itemView.findViewById<LoadingKatexView>(R.id.textContent).setText(item.contents[locale.getLanguage()]
                .toString())
        }
    }

    /**
     * viewType comes from getItemViewType, so only the four constants arrive here; any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder<*> {
        return when(viewType) {
            CARD_ACTIVITY_TITLE -> {
                ActivityTitleCardHolder(
                    LayoutInflater
                        .from(context)
                        .inflate(R.layout.item_study_card_activity_title, parent, false)
                )
            }
            CARD_CONTENT -> {
                ContentCardHolder(
                    LayoutInflater
                        .from(context)
                        .inflate(R.layout.item_study_card_content, parent, false)
                )
            }
            CARD_SECTION_TITLE -> {
                SectionTitleCardHolder(
                    LayoutInflater
                        .from(context)
                        .inflate(R.layout.item_section_resource_title, parent, false)
                )
            }

            CARD_VIDEO -> {
                VideoCardHolder(
                    LayoutInflater
                        .from(context)
                        .inflate(R.layout.item_study_card_video, parent, false)
                )
            }
            else -> {throw IllegalArgumentException("Invalid view type")}
        }
    }

    override fun onBindViewHolder(holder: CardHolder<*>, position: Int) {
        // Each cast below relies on the holder having been made for this same element's view type,
        // which getItemViewType chose from the element's class.
        val item = cardItems.cardList[position]
        when(holder) {
            is ActivityTitleCardHolder -> {
                holder.bind(item as CardItemActivityTitle)
            }
            is ContentCardHolder -> {
                holder.bind(item as CardItemContent)
            }
            is SectionTitleCardHolder -> {
                holder.bind(item as CardItemSectionTitle)
            }
            is VideoCardHolder -> {
                holder.bind(item as CardItemVideo)
            }

            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Dispatches on the element's runtime class; an element of any other class throws, and the
        // message names its position.
        return when (cardItems.cardList[position]) {
            is CardItemActivityTitle -> CARD_ACTIVITY_TITLE
            is CardItemContent -> CARD_CONTENT
            is CardItemSectionTitle -> CARD_SECTION_TITLE
            is CardItemVideo -> CARD_VIDEO
            else -> {
                throw IllegalArgumentException("Invalid type of data at item: $position")
            }
        }
    }

    /**
     * The count is the size of this page's cardList at the moment of the call.
     */
    override fun getItemCount(): Int = cardItems.cardList.size
}
