/*
 * Shows one card per exam question in a RecyclerView, with its option number, title, score and the
 * user's current answer, and lets the user answer it through a bottom sheet. Saved answers come
 * from userPartMap, keyed by question id, whose values are UserExamQuestionMCQ or
 * UserExamQuestionInput objects. Tapping a card opens an MCQ or input dialog with the card's
 * holder as its listener. A submitted answer is first forwarded to ExamTestOptionListener and then
 * drawn on that card at once. The adapter never writes userPartMap, so a card that is bound again
 * shows only what the map holds.
 */
package com.soldenia.tesdopi.view.exam

import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionMCQ
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.test.InputBottomSheetDialog
import com.soldenia.tesdopi.component.bottomsheet.test.MCQBottomSheetDialog
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.model.ExamQuestion
import kotlinx.android.synthetic.main.item_exam_test_option.view.*

private fun Any.isSelectOption(): Boolean {
    // True only for the two saved-answer types whose own isSelectOption flag is set; any other
    // type gives false.
    return when (this) {
        is UserExamQuestionMCQ -> isSelectOption
        is UserExamQuestionInput -> isSelectOption
        else -> false
    }
}


/**
 * Items come from parts in order; manager hosts the bottom sheets and listener receives every
 * submitted answer.
 */
class ExamTestOptionAdapter(
    private val context: Context,
    internal val parts: ArrayList<ExamQuestion>,
    private val userPartMap: Map<String, Any?>,
    internal val manager: FragmentManager,
    private val listener: ExamTestOptionListener
) : RecyclerView.Adapter<ExamTestOptionAdapter.CardHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_exam_test_option, parent, false)
        return CardHolder(view)
    }

    override fun getItemCount() = parts.size

    /**
     * Both calls run on every bind, so a recycled holder gets fresh text and a click handler for
     * its new position.
     */
    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val part = parts[position]

        holder.bindCard(part, position)
        holder.applyClickEvents(holder, position)
    }

    /**
     * The holder is the listener for both dialogs, so a submitted result comes back to the card
     * that opened it.
     */
    inner class CardHolder(view: View) : RecyclerView.ViewHolder(view),
        MCQBottomSheetDialog.MultipleChoiceBottomSheetDialogListener,
        InputBottomSheetDialog.UserInputBottomSheetDialogListener {

        fun bindCard(part: ExamQuestion, position: Int) {
            val localeHelper = LocaleHelper.getInstance()
            // Labels are 1-based: position 0 is shown as option 1, formatted for the current
            // language.
            itemView.textOption.text = QuestionHelper.getOptionIndexWithDot(position + 1, localeHelper.getLanguage())
            // A missing translation or title shows as an empty string, not null.
            itemView.textOptionAnswer.text =
                part.translate[localeHelper.getLanguage()]?.get("title") ?: ""

            itemView.textScore.text = NumberHelper.getTranslatedIndexNum(part.score, localeHelper.getLanguage())

            with(itemView.layoutChooseAnswer) {
                // INPUT questions get one prompt string; every other type gets the other.
                this.textAnswerPrompt.text =
                    if (part.type == "INPUT") this@ExamTestOptionAdapter.context.resources.getString(R.string.HOM_EXAM_question_card_text_five)
                    else this@ExamTestOptionAdapter.context.resources.getString(R.string.HOM_EXAM_question_card_text_four)
            }

            // A key mapped to null makes the let chain give null, which fails the == true test.
            // The else branch resets the answer area, because a recycled view may still show
            // another card's answer.
            if (userPartMap.isNotEmpty() && userPartMap.containsKey(part.questionId)
                && userPartMap[part.questionId]?.let { it.isSelectOption() } == true
            ) {
                differentiateUserQuestionType(part)
            } else {
                changeAnswerFieldVisibility(itemView, false, false)
            }
        }

        private fun differentiateUserQuestionType(part: ExamQuestion) {
            // A type other than INPUT or MCQ changes nothing here.
            when (part.type) {
                "INPUT" -> {
                    // The saved value must match the question type; a value of another class makes
                    // this cast throw.
                    val option = userPartMap[part.questionId] as UserExamQuestionInput
                    setUserInputAnswer(itemView, option.inputOption)
                    changeAnswerFieldVisibility(itemView, true, true)
                }
                "MCQ" -> {
                    val option = userPartMap[part.questionId] as UserExamQuestionMCQ
                    // selectOptionIndex is 0-based, so a saved index of 2 is shown as rank 3.
                    val rank = option.selectOptionIndex + 1
                    // The title is read from the saved option's translate map for the current
                    // language, falling back to an empty string.
                    val answer = (userPartMap[part.questionId] as UserExamQuestionMCQ)
                        .selectOption["translate"]
                        ?.get(LocaleHelper.getInstance().getLanguage())
                        ?.get("title") ?: ""
                    setMultipleChoiceAnswer(itemView, rank, answer)
                    changeAnswerFieldVisibility(itemView, true, false)
                }
            }
        }

        private fun setMultipleChoiceAnswer(itemView: View, answerRank: Int, answer: String) {
            with(itemView.layoutChooseAnswer) {
                this.textAnswerRank.text =
                    QuestionHelper.getOptionIndexWithDot(answerRank, LocaleHelper.getInstance().getLanguage())
                this.textAnswer.text = answer
            }
        }

        private fun setUserInputAnswer(itemView: View, answer: String) {
            with(itemView.layoutChooseAnswer) {
                this.textAnswer.text = answer
            }
        }

        /**
         * Visible with user input: show the answer group, hide the arrow and hide the rank.
         * Visible for MCQ: the same, but show the rank. Hidden: hide the group, show the arrow and
         * hide the rank. Each property is written only when its value has to change.
         */
        private fun changeAnswerFieldVisibility(itemView: View, isVisible: Boolean, isUserInput: Boolean) {
            with(itemView.layoutChooseAnswer) {
                if (isVisible) {
                    if (this.groupAfterChoose.visibility == View.GONE) this.groupAfterChoose.visibility =
                        View.VISIBLE
                    if (this.imageArrowDown.visibility == View.VISIBLE) this.imageArrowDown.visibility =
                        View.GONE
                    if (isUserInput) {
                        if (this.textAnswerRank.visibility == View.VISIBLE) this.textAnswerRank.visibility =
                            View.GONE
                    } else {
                        if (this.textAnswerRank.visibility == View.GONE) this.textAnswerRank.visibility =
                            View.VISIBLE
                    }
                } else {
                    if (this.groupAfterChoose.visibility == View.VISIBLE) this.groupAfterChoose.visibility =
                        View.GONE
                    if (this.imageArrowDown.visibility == View.GONE) this.imageArrowDown.visibility =
                        View.VISIBLE
                    if (this.textAnswerRank.visibility == View.VISIBLE) this.textAnswerRank.visibility =
                        View.GONE
                }
            }
        }

        /**
         * Forwards the result before updating the card, so the host gets it even though this
         * adapter keeps no copy of the answer.
         */
        override fun onMultipleChoiceSubmitted(
            callerId: String,
            callerTranslate: HashMap<String, HashMap<String, String>>,
            selectOptionIndex: Int,
            isFirstTime: Boolean
        ) {
            listener.onMultipleChoiceSubmitted(callerId, callerTranslate, selectOptionIndex, isFirstTime)
            val rank = selectOptionIndex + 1
            // callerTranslate is read as language to field map; a missing entry gives an empty
            // answer.
            val answer = callerTranslate[LocaleHelper.getInstance().getLanguage()]?.get("title") ?: ""
            setMultipleChoiceAnswer(itemView, rank, answer)
            changeAnswerFieldVisibility(itemView, true, false)
        }

        /**
         * Input answers are shown without a rank, so the rank view is hidden.
         */
        override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
            listener.onUserInputSubmitted(callerId, input, isFirstTime)
            setUserInputAnswer(itemView, input)
            changeAnswerFieldVisibility(itemView, true, true)
        }

        /**
         * position is captured when the card is bound and reused by every later click on this
         * card.
         */
        fun applyClickEvents(holder: CardHolder, position: Int) {
            with(holder.itemView.layoutChooseAnswer.clickView) {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (parts[position].type == "MCQ") {
                            // The current choice is read back from the shown rank label, and only
                            // its first character is used. If the label starts with the character
                            // for rank 3, the index passed is 2; with no answer shown it is -1.
                            val selectIndex =
                                if (itemView.layoutChooseAnswer.textAnswer.visibility == View.VISIBLE)
                                    QuestionHelper.getNumberFromOptionIndex(
                                        itemView.layoutChooseAnswer.textAnswerRank.text.subSequence(
                                            0,
                                            1
                                        ).toString()
                                    ) - 1 else -1

                            // The dialog gets the options, the preselected index, the question id
                            // as caller id and this holder as its listener.
                            val bottomSheet = MCQBottomSheetDialog(
                                parts[position].options,
                                selectIndex,
                                parts[position].questionId,
                                this@CardHolder
                            )
                            bottomSheet.show(
                                manager, "supportFragmentManager"
                            )
                        } else {
                            val localeHelper = LocaleHelper.getInstance()
                            // The input sheet shows the same rank label and title as the card.
                            val rank = QuestionHelper.getOptionIndexWithDot(position + 1, localeHelper.getLanguage())
                            val question: String = parts[position].translate[localeHelper.getLanguage()]?.get("title")
                                ?: ""

                            // The answer on the card pre-fills the sheet; null means nothing has
                            // been answered yet.
                            val answer: String? =
                                if (itemView.layoutChooseAnswer.textAnswer.visibility == View.VISIBLE)
                                    itemView.layoutChooseAnswer.textAnswer.text
                                else null

                            val bottomSheet = InputBottomSheetDialog(
                                rank,
                                question,
                                answer,
                                callerId = parts[position].questionId,
                                this@CardHolder
                            )
                            bottomSheet.show(manager, "supportFragmentManager")
                        }
                    }
                })
            }
        }


    }

    /**
     * Implemented by the host to receive submissions. The callerId, translations, index and
     * isFirstTime values from the dialogs are passed through unchanged.
     */
    interface ExamTestOptionListener {
        fun onMultipleChoiceSubmitted(
            callerId: String,
            callerTranslate: HashMap<String, HashMap<String, String>>,
            selectOptionIndex: Int,
            isFirstTime: Boolean
        )

        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
    }
}
