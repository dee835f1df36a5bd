/*
 * Shows the answer options of a practice question as selectable cards and later marks them right
 * or wrong. Each bind picks one of three modes: click handling while the learner chooses, a
 * self-check pass started by checkAnswer, or the finished check view. During the self-check pass
 * every bind draws the result, and for INPUT questions it compares the typed text with the option
 * text. The bind of the last position ends the pass and reports the outcome through
 * PracticeActionListener. optionIndex holds the chosen position, with -1 meaning none.
 */
package com.soldenia.tesdopi.view.course.learn

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.PracticeOptionLearn

import java.util.ArrayList
import java.util.HashMap

class LearnPracticeOptionAdapter(
    private val context: Context,
    private val optionItems: ArrayList<PracticeOptionLearn>,
    private val listener: PracticeActionListener,
    private var questionType: String,
    private var optionIndex: Int,
    private var hasCheckAnswer: Boolean
) :
    RecyclerView.Adapter<LearnPracticeOptionAdapter.CardHolder>() {

    // Currently selected option card, reset when another one is picked
    private var cardLayout: FrameLayout? = null
    /**
     * Set by checkAnswer and cleared when the last position is bound, so only that one rebind pass
     * runs selfCheck; after it, hasCheckAnswer keeps the result view.
     */
    private var isCheckingAnswer = false
    private var isCorrect = false
    /**
     * Position whose text equals the typed INPUT answer, or -1 when nothing matched; this value is
     * passed to onCheckAnswer.
     */
    private var matchOptionIndex = -1
    private var input = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        // Set Card Layout
        val cardItemLayout: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_practice_option, parent, false)
        return CardHolder(cardItemLayout)
    }

    // Mengembalikan Jumlah Option
    override fun getItemCount(): Int {
        return optionItems.size
    }

    // Binding Setiap Option
    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        // Get Option
        val option = optionItems[position]
        val optionIsCorrect = option.isCorrect
        // Binding
        holder.bindCard(option)

        // Check Answer
        when {
            // A new check request is tested first, so checkAnswer can start another pass even
            // after an earlier check has finished.
            isCheckingAnswer -> selfCheck(holder, position, optionIsCorrect)
            hasCheckAnswer -> applyCheckUI(holder, position, optionIsCorrect)
            else -> applyClickEvents(holder, position)
        }
    }

    private fun applyClickEvents(holder: CardHolder, position: Int) {
        // A tap marks this card selected, records its position as optionIndex, tells the listener
        // and plays a sound.
        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).setOnClickListener { view ->
            applyClickUI(holder)
            optionIndex = position
            listener.onOptionClicked(position)
            SoundPlay.playSound(context, 7, false)
        }

        // Holders are recycled, so a card not at optionIndex must be reset to the plain, clickable
        // look, or a reused view could still show another position's selection; with optionIndex
        // 2, position 2 is drawn selected and returns, while positions 0, 1 and 3 get the plain
        // background.
        if (optionIndex != -1) {
            if (optionIndex == position) {
                applyClickUI(holder)
                return
            }
        }
        val frameLayoutUI = holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
        frameLayoutUI.background =
            ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
        frameLayoutUI.isClickable = true
    }

    /**
     * The selected card is made unclickable so a second tap does nothing, and a different
     * previously selected view is restored, which keeps one highlighted card at a time.
     */
    private fun applyClickUI(holder: CardHolder) {
        val frameLayoutUI = holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
        frameLayoutUI.background =
            ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
        frameLayoutUI.isClickable = false
        if (cardLayout != null && cardLayout !== frameLayoutUI) {
            cardLayout?.background =
                ContextCompat.getDrawable(context, R.drawable.bg_card_view_option)
            cardLayout?.isClickable = true
        }
        cardLayout = frameLayoutUI
    }

    private fun selfCheck(holder: CardHolder, position: Int, optionIsCorrect: Boolean) {
        // The result is drawn first; only then, for INPUT questions, is the rendered answer text
        // compared with the typed input.
        applyCheckUI(holder, position, optionIsCorrect)
        // Check Input Answer
        if (questionType == "INPUT" && input.isNotEmpty()) {
            val optionText = holder.itemView.findViewById<KatexView>(R.id.textOptionAnswer).text
            if (optionText != null && optionText == input) {
                matchOptionIndex = position
                isCorrect = true
            }
        }
        // Check is Final item
        if (position == optionItems.size - 1) {
            isCheckingAnswer = false
            hasCheckAnswer = true
            // Notify Option Check complete
            listener.onCheckAnswer(questionType, matchOptionIndex, isCorrect)
        }
    }

    private fun applyCheckUI(holder: CardHolder, position: Int, optionIsCorrect: Boolean) {
        // Click handling is removed and all three markers are hidden before the right one is
        // shown, because a recycled holder may still carry markers from another position.
        val frameLayoutUI = holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
        frameLayoutUI.setOnClickListener(null)
        Utils.ensureVisibility(holder.itemView.findViewById(R.id.imageCorrect), false)
        Utils.ensureVisibility(holder.itemView.findViewById(R.id.imageIncorrect), false)
        Utils.ensureVisibility(holder.itemView.findViewById(R.id.disableLayout), false)
        // The chosen card is raised to elevation 8 and gets the correct or incorrect icon, which
        // also sets isCorrect; INPUT questions drop the selected background.
        if (position == optionIndex) {
            if (questionType == "INPUT") {
                frameLayoutUI.background = null
            } else {
                frameLayoutUI.background =
                    ContextCompat.getDrawable(context, R.drawable.bg_card_view_option_selected)
            }
            (holder.itemView as CardView).cardElevation = 8f
            if (optionIsCorrect) {
                Utils.ensureVisibility(holder.itemView.findViewById(R.id.imageCorrect), true)
                isCorrect = true
            } else {
                Utils.ensureVisibility(holder.itemView.findViewById(R.id.imageIncorrect), true)
                isCorrect = false
            }
        } else {
            // An unchosen card shows the correct icon if it is right, or the disable overlay at
            // the lower elevation 4 if it is wrong.
            if (optionIsCorrect) {
                Utils.ensureVisibility(holder.itemView.findViewById(R.id.imageCorrect), true)
                holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).background = null
                (holder.itemView as CardView).cardElevation = 8f
            } else {
                Utils.ensureVisibility(holder.itemView.findViewById(R.id.disableLayout), true)
                holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).background = null
                (holder.itemView as CardView).cardElevation = 4f
            }
        }
    }

    /**
     * Starts grading: it stores the question type and typed answer, then rebinds every item so
     * onBindViewHolder routes each one through selfCheck.
     */
    fun checkAnswer(questionType: String, input: String) {
        isCheckingAnswer = true
        this.questionType = questionType
        this.input = input
        notifyDataSetChanged()
    }

    // Holder Class
    class CardHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val locale = LocaleHelper.getInstance()

        init {
            // Markers start hidden; applyCheckUI turns them on only when showing a check result.
            Utils.ensureVisibility(itemView.findViewById(R.id.imageCorrect), false)
            Utils.ensureVisibility(itemView.findViewById(R.id.imageIncorrect), false)
            Utils.ensureVisibility(itemView.findViewById(R.id.disableLayout), false)
        }

        // Binding data from model
        fun bindCard(option: PracticeOptionLearn) {
            // The label is built from the option index and the current language, and the answer
            // text is the "title" entry of that language's translation, or empty when that
            // language or key is missing.
            itemView.findViewById<TextView>(R.id.textOption).text =
                QuestionHelper.getOptionIndexWithDot(option.index, locale.getLanguage())
            val optionField: HashMap<String, String>? = option.translate[locale.getLanguage()]
            itemView.findViewById<KatexView>(R.id.textOptionAnswer)
                .setText(optionField?.get("title") ?: "")
        }
    }

    /**
     * Host callbacks: onOptionClicked fires on each tap, and onCheckAnswer fires once per check
     * pass, with matchOptionIndex -1 when no typed answer matched.
     */
    interface PracticeActionListener {
        fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean)
        fun onOptionClicked(position: Int)
    }
}
