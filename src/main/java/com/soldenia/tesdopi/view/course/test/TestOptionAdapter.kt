/*
 * Shows the answer options of one test question as cards in a RecyclerView and keeps track of the
 * single card shown as selected. Each bound card gets a language-dependent option label and the
 * option's title in the current language. The card at chosenAnswer starts with the selected
 * background. The adapter-wide cardLayout field holds the selected card's frame, so a tap first
 * restores that frame's plain background, then marks the tapped card and tells the
 * PracticeActionListener whether a selection already existed.
 */
package com.soldenia.tesdopi.view.course.test

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.QuestionOptionItem

class TestOptionAdapter(private val context: Context, private val optionItems: List<QuestionOptionItem>, private val chosenAnswer: Int, private val listener: PracticeActionListener) : RecyclerView.Adapter<TestOptionAdapter.CardHolder>() {

    /**
     * Holds one option card; the init block hides the correct, incorrect and disabled overlays so
     * a newly inflated card starts as a plain option.
     */
    inner class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), false)
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), false)
            Utils.ensureVisibility(itemView.findViewById<FrameLayout>(R.id.disableLayout), false)
        }

        fun bindCard(item: QuestionOptionItem, position: Int) {
            val localeHelper = LocaleHelper.getInstance()
            // The label comes from the 1-based position, so row 0 asks QuestionHelper for index 1
            // in the current language.
            itemView.findViewById<TextView>(R.id.textOption).text = QuestionHelper.getOptionIndex(position + 1, localeHelper.language)

            // If the current language or its "title" key is missing, the card shows an empty
            // string.
            val optionStr = item.translate[localeHelper.language]
            itemView.findViewById<KatexView>(R.id.textOptionAnswer).setText(optionStr?.get("title") ?: "")


            //Highlight the option the user has already chosen
            if (position == chosenAnswer) {
                itemView.findViewById<FrameLayout>(R.id.frameLayout).background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
                // Recording this frame means the next tap finds an existing selection, so it
                // clears this card and reports isFirstTime as false.
                cardLayout = itemView.findViewById(R.id.frameLayout)
            } else {
                itemView.findViewById<FrameLayout>(R.id.frameLayout).background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
            }
        }
    }

    /**
     * Shared by all holders: null until a card is pre-selected or tapped, then the frame currently
     * drawn as selected.
     */
    private var cardLayout: FrameLayout? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val cardView = LayoutInflater.from(parent.context).inflate(R.layout.item_test_option, parent, false)
        return CardHolder(cardView)
    }

    override fun getItemCount() = optionItems.size

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        holder.bindCard(optionItems[position], position)
        applyClickEvents(holder, position)
    }

    /**
     * The click listener keeps the position from bind time. Tapping the already selected card
     * clears its background and sets it again, and still reports isFirstTime as false.
     */
    private fun applyClickEvents(holder: CardHolder, position: Int) {

        //question layout
        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val clickedItem: FrameLayout = v.findViewById(R.id.frameLayout)
                if (cardLayout != null) {
                    cardLayout?.background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
                    listener.onOptionClicked(position, false)
                } else {
                    listener.onOptionClicked(position, true)
                }
                cardLayout = clickedItem

                holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
                SoundPlay.playSound(context, 7, false);
            }
        })


    }

    /**
     * Called on every tap; isFirstTime is true only when no card was selected before.
     */
    interface PracticeActionListener {
        fun onOptionClicked(position: Int, isFirstTime: Boolean)
    }
}
