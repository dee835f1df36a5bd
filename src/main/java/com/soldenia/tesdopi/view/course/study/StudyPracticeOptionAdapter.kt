/*
 * Shows the answer options of one practice question in a RecyclerView, lets the user select one
 * row, and then, after checkAnswer, redraws every row as correct, incorrect or disabled. Selection
 * lives in optionIndex and cardLayout. The check pass is driven by isCheckingAnswer: checkAnswer
 * sets it and rebinds all rows, each row is bound through selfCheck, and binding the last position
 * ends the pass, sets hasCheckAnswer and sends the result to the listener.
 */
package com.soldenia.tesdopi.view.course.study

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.PracticeOptionLearn

import kotlinx.android.synthetic.main.item_practice_option.view.*

class StudyPracticeOptionAdapter(private val context: Context, private val optionItems: ArrayList<PracticeOptionLearn>, private val listener: PracticeActionListener, private var questionType: String, private var optionIndex: Int, private var hasCheckAnswer: Boolean) : RecyclerView.Adapter<StudyPracticeOptionAdapter.CardHolder>() {

    // Callbacks to the host: one when the user picks a row, one with the outcome once the check
    // pass reaches the last row.
    interface PracticeActionListener {
        fun onOptionClicked(position: Int)
        fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean)
    }

    // Frame of the currently highlighted row, kept so that choosing another row can restore this
    // one's plain drawable and clickability.
    private var cardLayout: FrameLayout? = null

    // True only between checkAnswer and the bind of the last position.
    private var isCheckingAnswer = false
    // Stays -1 unless an INPUT answer matches an option's text.
    private var matchOptionIndex: Int = -1
    // Reported result: set by applyCheckUI for the selected row and by selfCheck when INPUT text
    // matches.
    private var isCorrect = false
    private var input: String = ""

    override fun getItemCount() = optionItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        return CardHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_practice_option, parent, false))
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val data = optionItems[position]
        // Local value that shadows the field: the option's own correctness, not the user's result.
        val isCorrect = data.isCorrect
        holder.bindCard(data)

        // The check pass takes priority; after it, rows stay in the checked look with no click
        // handling.
        if (isCheckingAnswer) selfCheck(holder, position, isCorrect)
        else if (hasCheckAnswer) applyCheckUI(holder, position, isCorrect)
        else applyClickEvents(holder, position)
    }

    private fun applyClickEvents(holder: CardHolder, position: Int) {
        holder.itemView.frameLayout.setOnClickListener {
            applyClickUI(holder)
            optionIndex = position
            listener.onOptionClicked(optionIndex)
            SoundPlay.playSound(context, 7, false)
        }

        // bindCard resets the background, so a rebound or recycled row at the chosen position gets
        // its highlight back here.
        if(optionIndex != -1 && optionIndex == position) applyClickUI(holder)
    }

    private fun applyClickUI(holder: CardHolder) {
        val layout = holder.itemView.frameLayout
        layout.background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
        // The selected row can't be clicked again, so a repeat tap does not replay the sound or
        // call the listener.
        layout.isClickable = false
        if (cardLayout != null) {
            cardLayout?.background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
            cardLayout?.isClickable = true
        }
        cardLayout = layout
    }

    private fun selfCheck(holder: CardHolder, position: Int, isCorrectOption: Boolean) {
        applyCheckUI(holder, position, isCorrectOption)

        // For INPUT, the typed text must equal the option's displayed answer exactly.
        if (questionType == "INPUT" && input.isNotEmpty()) {
            val text = holder.itemView.textOptionAnswer.text
            if (text != null && text == input) {
                matchOptionIndex = position
                isCorrect = true
            }
        }
        // Binding the last position closes the pass and reports once; later binds take the
        // hasCheckAnswer branch.
        if (position == (optionItems.size - 1)) {
            isCheckingAnswer = false
            hasCheckAnswer = true
            listener.onCheckAnswer(questionType, matchOptionIndex, isCorrect)
        }
    }

    private fun applyCheckUI(holder: CardHolder, position: Int, isCorrectOption: Boolean) {
        // Removing the listener locks the choice once answers are shown.
        holder.itemView.frameLayout.setOnClickListener(null)
        if (position == optionIndex) {
            if (questionType == "INPUT") holder.itemView.frameLayout.background = null
            else holder.itemView.frameLayout.background = ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
            (holder.itemView as CardView).cardElevation = 8f
            if (isCorrectOption) {
                Utils.ensureVisibility(holder.itemView.imageCorrect, true)
                isCorrect = true
            } else {
                Utils.ensureVisibility(holder.itemView.imageIncorrect, true)
                isCorrect = false
            }
        } else {
            // Example: with rows 0 to 3, row 1 selected and row 2 correct, row 1 shows the
            // incorrect icon, row 2 the correct icon, and rows 0 and 3 are disabled at elevation
            // 4.
            if (isCorrectOption) {
                Utils.ensureVisibility(holder.itemView.imageCorrect, true)
                holder.itemView.frameLayout.background = null
                (holder.itemView as CardView).cardElevation = 8f
            } else {
                Utils.ensureVisibility(holder.itemView.disableLayout, true)
                holder.itemView.frameLayout.background = null
                (holder.itemView as CardView).cardElevation = 4f
            }
        }
    }

    // Sets the check flag before notifyDataSetChanged so that the rebind goes through selfCheck.
    fun checkAnswer(questionType: String, input: String) {
        isCheckingAnswer = true
        this.questionType = questionType
        this.input = input
        notifyDataSetChanged()
    }

    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val locale = LocaleHelper.getInstance()
        /**
         * Defaults are read at construction, before any change, so bindCard can undo the check
         * styling on recycled views.
         */
        private val defaultBackground = itemView.frameLayout.background
        private val defaultElevation = (itemView as CardView).cardElevation
        
        init {
            Utils.ensureVisibility(itemView.imageCorrect, false)
            Utils.ensureVisibility(itemView.imageIncorrect, false)
            Utils.ensureVisibility(itemView.disableLayout, false)
        }

        fun bindCard(item: PracticeOptionLearn) {
            Utils.ensureVisibility(itemView.imageCorrect, false)
            Utils.ensureVisibility(itemView.imageIncorrect, false)
            Utils.ensureVisibility(itemView.disableLayout, false)
            itemView.frameLayout.background = defaultBackground
            (itemView as CardView).cardElevation = defaultElevation
            itemView.textOption.text = QuestionHelper.getOptionIndexWithDot(item.index, locale.language)
            // Uses the title for the current language, or an empty string when none exists.
            itemView.textOptionAnswer.text = item.translate[locale.language]?.get("title") ?: ""
        }
    }

}
