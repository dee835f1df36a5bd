/*
 * Renders one question's answer options as read-only result cards. Each card shows a localized
 * option label and the option's title in the current language. The card at the chosen position
 * gets the selected background. The correct option gets a check mark and higher elevation, while
 * every other option is covered by a disabled overlay. The incorrect mark appears only on the
 * chosen card, and only when that option is wrong.
 */
package com.soldenia.tesdopi.view.course.test

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.QuestionOptionItem

/**
 * chosenAnswer is compared directly with zero-based adapter positions. A value outside 0 until
 * optionItems.size leaves every card with the unselected background.
 */
class TestQuestionResultOptionAdapter(private val context: Context, private val optionItems: List<QuestionOptionItem>, private val chosenAnswer: Int) :
    RecyclerView.Adapter<TestQuestionResultOptionAdapter.CardHolder>() {

    // Inflating an option item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_test_option, parent, false)
        return CardHolder(view)
    }

    override fun getItemCount(): Int = optionItems.size

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        holder.bindCard(optionItems[position], position)
    }

    inner class CardHolder(view: View) : RecyclerView.ViewHolder(view){

        /**
         * Sets the starting state before the first bind. bindCard sets the same views again,
         * because a recycled holder still shows its previous option's marks and elevation.
         */
        init {
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), false)
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), false)
            (itemView as CardView).cardElevation = 4f
        }

        fun bindCard(item: QuestionOptionItem, position: Int){
            val languageHelper = LocaleHelper.getInstance()
            // The label uses position + 1, so the first option, at position 0, is passed to
            // QuestionHelper.getOptionIndex as 1.
            itemView.findViewById<TextView>(R.id.textOption).text = QuestionHelper.getOptionIndex(position + 1, languageHelper.getLanguage())
            // Falls back to an empty string when the current language has no translation or that
            // translation has no "title" entry.
            itemView.findViewById<KatexView>(R.id.textOptionAnswer).text = item.translate[languageHelper.getLanguage()]?.get("title") ?: ""
            // Clears any incorrect mark left by a recycled card before deciding whether this
            // option needs it.
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), false)

            if (position == chosenAnswer){
                itemView.findViewById<FrameLayout>(R.id.frameLayout).background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)

                // Only the chosen card can show the incorrect mark. For example, with chosenAnswer
                // 1 and option 1 wrong, card 1 gets the mark and the correct card only gets the
                // check.
                if (!item.isCorrect){
                    Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), true)
                }
            }else{
                itemView.findViewById<FrameLayout>(R.id.frameLayout).background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
            }

            // Correct options rise to elevation 8 and lose the disabled overlay. All other
            // options, chosen or not, return to elevation 4 and are covered.
            if (item.isCorrect){
                (itemView as CardView).cardElevation = 8f
                Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), true)
                Utils.ensureVisibility(itemView.findViewById<FrameLayout>(R.id.disableLayout), false)
            }else{
                (itemView as CardView).cardElevation = 4f
                Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), false)
                Utils.ensureVisibility(itemView.findViewById<FrameLayout>(R.id.disableLayout), true)
            }
        }
    }
}
