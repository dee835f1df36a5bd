/*
 * Binds each answer option to a card that shows a numbered label, the option's title rendered
 * through KatexView, and either a selected or a plain background. The constructor's chosenIndex
 * decides which row is drawn as selected. cardLayout remembers the highlighted FrameLayout, so a
 * click can reset that card before it highlights the tapped one. The click then stores the new
 * position, reports it to the listener and plays a sound. Binding and clicking both read and write
 * chosenIndex and cardLayout.
 */
package com.soldenia.tesdopi.component.bottomsheet.test

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.QuestionOptionItem

/**
 * Adapter class for showing the answers for exam test.
 */
class ExamTestAnswerAdapter(
    private val context: Context,
    private var answerList: List<QuestionOptionItem>,
    private var chosenIndex: Int,
    private val listener: ExamTestAnswerListener
) : RecyclerView.Adapter<ExamTestAnswerAdapter.CardHolder>() {

    /**
     * Implemented by the host that needs the selection; it is called after each tap with the
     * zero-based adapter position.
     */
    interface ExamTestAnswerListener {
        fun onOptionClicked(position: Int)
    }

    inner class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindCard(item: QuestionOptionItem, position: Int) {
            val localeHelper = LocaleHelper.getInstance()
            // The label is one-based: position 0 is passed to QuestionHelper as 1 in
            // LocaleHelper's current language.
            itemView.findViewById<TextView>(R.id.textOption).text =
                QuestionHelper.getOptionIndexWithDot(position + 1, localeHelper.language)
            // Looks up the "title" entry for the current language in the option's translate map; a
            // missing language or title renders an empty string.
            itemView.findViewById<KatexView>(R.id.textOptionAnswer).setText(
                item.translate[localeHelper.language]?.get("title") ?: ""
            )

            // Both branches set the background, so a recycled holder that was highlighted before
            // does not keep the selected look. The selected card is stored so that a later click
            // can clear it.
            if (position == chosenIndex) {
                itemView.findViewById<FrameLayout>(R.id.frameLayout).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
                cardLayout = itemView.findViewById(R.id.frameLayout)
            } else {
                itemView.findViewById<FrameLayout>(R.id.frameLayout).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
            }
        }
    }

    /**
     * Card currently drawn as selected; it stays null until the chosen row is bound or a card is
     * clicked.
     */
    private var cardLayout: FrameLayout? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_exam_test_option_answer, parent, false)
        return CardHolder(view)
    }

    override fun getItemCount(): Int {
        return answerList.size
    }

    /**
     * The click listener is attached again on every bind, so its captured position matches the row
     * now shown.
     */
    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        holder.bindCard(answerList[position], position)
        applyClickEvents(holder, position)
    }

    private fun applyClickEvents(holder: CardHolder, position: Int) {
        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val currCardLayout = v.findViewById<FrameLayout>(R.id.frameLayout)
                    // Resets the previously highlighted card, so the earlier selection loses its
                    // highlight before the tapped card gains it.
                    if (cardLayout != null) {
                        cardLayout!!.background =
                            ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
                    }
                    cardLayout = currCardLayout
                    holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.bg_card_view_option_selected
                        )
                    // Stored so that later binds draw the tapped row as selected.
                    chosenIndex = position
                    listener.onOptionClicked(chosenIndex)
                    SoundPlay.playSound(context, 7, false)
                }
            })
    }
}
