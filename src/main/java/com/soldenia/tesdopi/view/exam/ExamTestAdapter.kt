/*
 * Shows one exam question card per entry of dataSet.questionList, filling in its rank, its title
 * in the current language, its score and an answer area that depends on the question type. LINK
 * questions list their sub-questions in a nested ExamTestOptionAdapter, while MCQ and INPUT
 * questions open a bottom sheet dialog. Saved answers are read from userQuestionMap, keyed by
 * question id. Each submission goes to the listener, and the card shows it right away. Navigation
 * buttons depend on position, on the entry's isParentDone flag and on isFinishTest, and the
 * payloads sent by updateList and updateFinishTestValue refresh only those buttons instead of
 * rebinding the whole card.
 */
package com.soldenia.tesdopi.view.exam

import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ
import java.util.HashMap
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.test.InputBottomSheetDialog
import com.soldenia.tesdopi.component.bottomsheet.test.MCQBottomSheetDialog
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.Utils.ensureVisibility
import com.soldenia.tesdopi.model.ExamQuestionDataSet
import kotlinx.android.synthetic.main.item_exam_test_viewpager.view.*

private fun Any.getTranslate(): HashMap<String, HashMap<String, String>> {
    // Both question models carry a translate map keyed by language. Any other object yields a new
    // empty map, so the title lookup in bindCard falls back to "".
    return when (this) {
        is ExamQuestionLink -> translate
        is ExamQuestion -> translate
        else -> HashMap()
    }
}

private fun Any.getRank(): Int {
    // A null rank on ExamQuestion counts as 0, so bindCard's rank + 1 gives the first index.
    return when (this) {
        is ExamQuestionLink -> rank
        is ExamQuestion -> rank ?: 0
        else -> 0
    }
}

private fun Any.getScore(): Int {
    // Objects that are neither question model score 0.
    return when (this) {
        is ExamQuestionLink -> score
        is ExamQuestion -> score
        else -> 0
    }
}

private fun Any.getType(): String {
    // Unknown objects give "", which matches no branch in differentiateQuestionType, so that
    // card's answer area is left untouched.
    return when (this) {
        is ExamQuestionLink -> type
        is ExamQuestion -> type
        else -> ""
    }
}

private fun Any.isParentDone(): Boolean {
    // Only the three user-answer models can report done. Any other value, including the ""
    // placeholder stored for LINK parts, counts as not done.
    return when (this) {
        is UserExamQuestionLink -> isParentDone
        is UserExamQuestionMCQ -> isParentDone
        is UserExamQuestionInput -> isParentDone
        else -> false
    }
}

private fun Any.getQuestionId(): String {
    // Unknown objects give "", and that key is then looked up in userQuestionMap like any other
    // id.
    return when (this) {
        is ExamQuestionLink -> questionId
        is ExamQuestion -> questionId
        else -> ""
    }
}

// The adapter calls these helpers with the item as argument.
@JvmName("getTranslateOf") private fun getTranslate(item: Any) = item.getTranslate()
/**
 * The JvmName annotations give these wrappers JVM names distinct from the extension functions
 * above, which would otherwise compile to the same static signature taking an Object.
 */
@JvmName("getRankOf") private fun getRank(item: Any) = item.getRank()
@JvmName("getScoreOf") private fun getScore(item: Any) = item.getScore()
@JvmName("getTypeOf") private fun getType(item: Any) = item.getType()
@JvmName("isParentDoneOf") private fun isParentDone(item: Any) = item.isParentDone()
@JvmName("getQuestionIdOf") private fun getQuestionId(item: Any) = item.getQuestionId()


/**
 * dataSet and userQuestionMap are vars because updateList swaps them. The class also implements
 * ExamTestOptionListener so that submissions from nested LINK lists reach the same listener.
 */
class ExamTestAdapter(
    private val context: Context,
    private var dataSet: ExamQuestionDataSet,
    private var userQuestionMap: Map<String, Any?>,
    private val manager: FragmentManager,
    private val listener: ExamTestAdapterListener
) : RecyclerView.Adapter<ExamTestAdapter.CardListHolder>(), ExamTestOptionAdapter.ExamTestOptionListener {
    // Reassigned each time a LINK card binds, so it refers to the most recently bound inner
    // adapter. Reading it before any LINK card binds throws UninitializedPropertyAccessException.
    lateinit var adapter: ExamTestOptionAdapter

    // Set only by updateFinishTestValue and never cleared here. While true, changeButtonVisibility
    // hides all three navigation buttons.
    private var isFinishTest = false

    // Payload tags for partial rebinds, compared by equality in onBindViewHolder.
    private val PAYLOAD_HIDE_BUTTON = "HIDE_BUTTON"
    private val PAYLOAD_UPDATE_BUTTON_VISIBILITY = "UPDATE_BUTTON_VISIBILITY"


    // Implements both dialog listener interfaces, so the bottom sheets it opens report back to
    // this card, which then updates its own answer field.
    inner class CardListHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
            MCQBottomSheetDialog.MultipleChoiceBottomSheetDialogListener,
            InputBottomSheetDialog.UserInputBottomSheetDialogListener {
        /**
         * Inner list that is visible only for LINK questions.
         */
        private val recyclerView: RecyclerView = view.recyclerViewOption

        /**
         * Listeners are attached once per holder, not per bind. onClick therefore reads
         * bindingAdapterPosition at click time to get the current position.
         */
        init {
            view.btnJumpTest.setOnClickListener(this)
            view.btnNext.setOnClickListener(this)
            view.btnPrevious.setOnClickListener(this)
        }

        /**
         * Called from the non-payload onBindViewHolder. The type-specific answer area is filled
         * first, then the buttons are set from checkIfHasPickAnswer.
         */
        fun bindCard(item: Any, position: Int) {
            val localeManager = LocaleHelper.getInstance()
            // For example, a rank of 2 is shown as the Roman index for 3.
            val questionRank = view.context.resources.getString(R.string.HOM_EXAM_question_card_text_two) +
                    " " + NumberHelper.getRomanIndexNumWithDot(getRank(item) + 1)
            // Reads translate[language]["title"]. A missing language or title gives "".
            val questionTitle =
                    (getTranslate(item)[localeManager.language] as HashMap<String, String>?)?.get("title") ?: ""
            view.textQuestionNum.text = questionRank
            view.textQuestionText.setText(questionTitle)
            view.textScore.text = view.context.resources.getString(R.string.HOM_EXAM_question_card_text_three) +
                    " " + NumberHelper.getTranslatedIndexNum(getScore(item), localeManager.language)

            differentiateQuestionType(view.layoutCoinCount.textCoinValue, item, position, questionRank, questionTitle)
            changeButtonVisibility(position, checkIfHasPickAnswer(position))
        }
        override fun onClick(v: View?) {
            when (v?.id) {
                // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the holder is no
                // longer bound, and that value is passed on as is.
                R.id.btnNext -> listener.onNextClicked(bindingAdapterPosition)
                R.id.btnPrevious -> listener.onPreviousClicked(bindingAdapterPosition)
                R.id.btnJumpTest -> listener.onJumpTestClicked(bindingAdapterPosition)
            }
        }

        private fun differentiateQuestionType(
            textCoin: TextView,
            item: Any,
            position: Int,
            questionNumber: String,
            questionText: String
        ) {
            // The when has no else branch, so any other type string leaves the answer area and
            // inner list as the recycled view had them.
            when (getType(item)) {
                // A linked question shows its sub-questions in the inner list instead of the answer field
                "LINK" -> {
                    view.layoutChooseAnswer.ensureVisibility(false)
                    recyclerView.ensureVisibility(true)
                    val link = item as ExamQuestionLink
                    // The coin text counts the linked parts, so three parts show "+3".
                    textCoin.text = "+%s".format(link.questions.size)
                    val realQuestionList = ArrayList<ExamQuestion>()
                    val userQuestionPartMap = mutableMapOf<String, Any?>()
                    // Parts whose id is missing from subQuestionMap are skipped, and a null entry
                    // becomes an empty ExamQuestion. Saved answers are copied only for ids present
                    // in userQuestionMap, with null values stored as "".
                    link.questions.forEach { part ->
                        if (dataSet.subQuestionMap.containsKey(part.questionId)) {
                            realQuestionList.add(dataSet.subQuestionMap[part.questionId] as ExamQuestion? ?: ExamQuestion())
                        }
                        if (userQuestionMap.isNotEmpty() && userQuestionMap.containsKey(part.questionId)) {
                            userQuestionPartMap[part.questionId] = userQuestionMap[part.questionId] ?: ""
                        }
                    }
                    // Builds a new inner adapter on every bind rather than updating the old one.
                    bindInnerRecycler(realQuestionList, userQuestionPartMap)
                }
                "MCQ" -> {
                    recyclerView.ensureVisibility(false)
                    view.layoutChooseAnswer.textAnswerPrompt.text = context.getText(R.string.HOM_EXAM_question_card_text_four)
                    textCoin.text = "+%s".format(1)
                    // Any saved value under an MCQ id is cast to UserExamQuestionMCQ, so a value
                    // of another type throws ClassCastException.
                    if (userQuestionMap.containsKey((item as ExamQuestion).questionId)) {
                        if ((userQuestionMap[item.questionId] as UserExamQuestionMCQ).isSelectOption) {
                            // selectOptionIndex is zero-based and is shown one-based, so index 2
                            // appears as rank 3. The option title comes from
                            // selectOption["translate"][language]["title"], defaulting to "".
                            setMultipleChoiceAnswer(view,
                                (userQuestionMap[item.questionId] as UserExamQuestionMCQ).selectOptionIndex + 1,
                                ((userQuestionMap[item.questionId] as UserExamQuestionMCQ).selectOption["translate"] as HashMap<*, *>?
                                    )?.get(LocaleHelper.getInstance().language).let {
                                    ((it as HashMap<String, String>?)?.get("title") ?: "") as String }
                            )
                            changeAnswerFieldVisibility(view, true, false)
                        } else changeAnswerFieldVisibility(view, false, false)
                    } else changeAnswerFieldVisibility(view, false, false)
                    view.layoutChooseAnswer.ensureVisibility(true)
                    view.layoutChooseAnswer.clickView.setOnClickListener {
                        // Recovers the current choice from the first character of the displayed
                        // rank label and converts it back to zero-based. When no answer is shown,
                        // -1 is passed, meaning nothing is selected.
                        val textAnswerRank = if(view.layoutChooseAnswer.textAnswer.visibility == View.VISIBLE) {
                            QuestionHelper.getNumberFromOptionIndex(view.layoutChooseAnswer.textAnswerRank.text.subSequence(0, 1).toString()) - 1
                        } else -1
                        // The question id is read from dataSet.questionList at the position
                        // captured when the card was bound.
                        MCQBottomSheetDialog(
                            item.options,
                            textAnswerRank,
                            (dataSet.questionList[position] as ExamQuestion).questionId,
                            this
                        ).show(manager, "supportFragmentManager")
                    }
                }
                "INPUT" -> {
                    recyclerView.ensureVisibility(false)
                    view.layoutChooseAnswer.textAnswerPrompt.text = context.resources.getString(R.string.HOM_EXAM_question_card_text_five)
                    textCoin.text = "+%s".format(1)

                    // As in the MCQ branch, a saved value here must be a UserExamQuestionInput or
                    // the cast throws.
                    if (userQuestionMap.containsKey((item as ExamQuestion).questionId)) {
                        if ((userQuestionMap[item.questionId] as UserExamQuestionInput).isSelectOption) {
                            setUserInputAnswer(view, (userQuestionMap[item.questionId] as UserExamQuestionInput).inputOption)
                            changeAnswerFieldVisibility(view, true, true)
                        } else changeAnswerFieldVisibility(view, false, true)
                    } else changeAnswerFieldVisibility(view, false, true)
                    view.layoutChooseAnswer.ensureVisibility(true)
                    view.layoutChooseAnswer.clickView.setOnClickListener {
                        // Passes the current answer text only while it is visible. Otherwise null
                        // is passed, meaning nothing has been entered yet.
                        InputBottomSheetDialog(
                            questionNumber, questionText,
                            if(view.layoutChooseAnswer.textAnswer.visibility == View.VISIBLE)
                                view.layoutChooseAnswer.textAnswer.getText() else null,
                            (dataSet.questionList[position] as ExamQuestion).questionId, this
                        ).show(manager, "supportFragmentManager")
                    }
                }
            }
        }

        private fun setMultipleChoiceAnswer(cardView: View, answerRank: Int, answer: String) {
            // answerRank is one-based, as produced by the callers that add 1 to the stored index.
            cardView.layoutChooseAnswer.textAnswerRank.text = QuestionHelper.getOptionIndexWithDot(answerRank, LocaleHelper.getInstance().language)
            cardView.layoutChooseAnswer.textAnswer.setText(answer)
        }

        private fun setUserInputAnswer(cardView: View, answer: String) {
            cardView.layoutChooseAnswer.textAnswer.setText(answer)
        }

        /**
         * When an answer is shown, the chosen-answer group replaces the down arrow. The rank label
         * is shown only for multiple choice, because typed input has no option index.
         */
        private fun changeAnswerFieldVisibility(v: View, isVisible: Boolean, isUserInput: Boolean) {
            if (isVisible) {
                v.layoutChooseAnswer.groupAfterChoose.ensureVisibility(true)
                v.layoutChooseAnswer.imageArrowDown.ensureVisibility(false)
                if (isUserInput) v.layoutChooseAnswer.textAnswerRank.ensureVisibility(false)
                else v.layoutChooseAnswer.textAnswerRank.ensureVisibility(true)
            } else {
                v.layoutChooseAnswer.groupAfterChoose.ensureVisibility(false)
                v.layoutChooseAnswer.imageArrowDown.ensureVisibility(true)
                v.layoutChooseAnswer.textAnswerRank.ensureVisibility(false)
            }
        }

        /**
         * Passes the outer adapter as the inner list's listener, so part submissions go through
         * onMultipleChoiceSubmitted and onUserInputSubmitted below.
         */
        private fun bindInnerRecycler(list: ArrayList<ExamQuestion>, userQuestionPartMap: Map<String, Any?>) {
            adapter = ExamTestOptionAdapter(context, list, userQuestionPartMap, manager, this@ExamTestAdapter)
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapter
        }

        /**
         * Example: at position 0 of five unanswered questions, Previous and Next are hidden and
         * Jump is shown. With a single question, Next and Jump are both hidden.
         */
        fun changeButtonVisibility(position: Int, hasCheckAnswer: Boolean) {
            if (isFinishTest) {
                view.btnPrevious.ensureVisibility(false)
                view.btnNext.ensureVisibility(false)
                view.btnJumpTest.ensureVisibility(false)
            } else {
                if (position == 0) view.btnPrevious.ensureVisibility(false)
                else view.btnPrevious.ensureVisibility(true)
                if (dataSet.questionList.size > 1) {
                    if (hasCheckAnswer) {
                        view.btnNext.ensureVisibility(true)
                        view.btnJumpTest.ensureVisibility(false)
                    } else {
                        view.btnNext.ensureVisibility(false)
                        view.btnJumpTest.ensureVisibility(true)
                    }
                } else {
                    view.btnNext.ensureVisibility(false)
                    view.btnJumpTest.ensureVisibility(false)
                }
            }
        }

        /**
         * Forwards the choice to the listener, then updates this card immediately. It does not
         * wait for updateList, which only refreshes the buttons.
         */
        override fun onMultipleChoiceSubmitted(callerId: String, callerTranslate: HashMap<String, HashMap<String, String>>, selectOptionIndex: Int, isFirstTime: Boolean) {
            listener.onMultipleChoiceSubmitted(callerId, callerTranslate, selectOptionIndex, isFirstTime)
            setMultipleChoiceAnswer(view, selectOptionIndex + 1, ((callerTranslate[LocaleHelper.getInstance().language] as HashMap<String, String>?)?.get("title") ?: "") as String)
            changeAnswerFieldVisibility(view, true, false)
        }

        /**
         * Same pattern for typed answers. The rank label stays hidden because isUserInput is true.
         */
        override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
            listener.onUserInputSubmitted(callerId, input, isFirstTime)
            setUserInputAnswer(view, input)
            changeAnswerFieldVisibility(view, true, true)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CardListHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_exam_test_viewpager, parent, false)
        return CardListHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return dataSet.questionList.size
    }

    // Only the first payload is checked, and a non-String payload, or one matching neither tag,
    // changes nothing. HIDE_BUTTON passes true, but because isFinishTest is already set, all
    // buttons are hidden. UPDATE_BUTTON_VISIBILITY also casts context to ExamTestCardActivity, so
    // the adapter must be created with that activity.
    override fun onBindViewHolder(holder: CardListHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            if (payloads[0] is String) {
                if (payloads[0] == PAYLOAD_HIDE_BUTTON) {
                    holder.changeButtonVisibility(position, true)
                } else if (payloads[0] == PAYLOAD_UPDATE_BUTTON_VISIBILITY) {
                    holder.changeButtonVisibility(position, checkIfHasPickAnswer(position))
                    (context as ExamTestCardActivity).setUpPreviousTabColor()
                    (context).setUpRecentTabColor()
                }
            }
        } else super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        // Full bind, reached through the payload overload's super call when there are no payloads.
        holder.bindCard(dataSet.questionList[position], position)
    }

    // Replaces both maps but notifies only one position. Other cards keep what they showed until
    // they are rebound.
    fun updateList(newDataSet: ExamQuestionDataSet, userQuestion: Map<String, Any?>, position: Int) {
        dataSet = newDataSet
        userQuestionMap = userQuestion
        notifyItemChanged(position, PAYLOAD_UPDATE_BUTTON_VISIBILITY)
    }

    fun getQuestion(position: Int) = dataSet.questionList[position]

    fun getQuestionList() = dataSet.questionList

    // Returns an empty ExamQuestion when the key is missing or maps to null.
    fun getQuestionPartMap(key: String) = (dataSet.subQuestionMap[key] as ExamQuestion?) ?: ExamQuestion()

    fun getUserQuestion(id: String) = userQuestionMap[id]

    fun getUserQuestionMap() = userQuestionMap

    // True only when a non-null entry exists for the question's id and that entry reports
    // isParentDone.
    fun checkIfHasPickAnswer(position: Int) = userQuestionMap[getQuestionId(dataSet.questionList[position])] != null &&
        isParentDone(userQuestionMap[getQuestionId(dataSet.questionList[position])]!!)

    // Scans every question on each call, so the cost grows with the list length.
    fun getDoneCount(): Int {
        var doneCount = 0
        for (i in 0 until dataSet.questionList.size) {
            if (checkIfHasPickAnswer(i)) doneCount++
        }
        return doneCount
    }

    // The guard stops a second call from posting another round of HIDE_BUTTON payloads.
    fun updateFinishTestValue() {
        if (!isFinishTest) {
            isFinishTest = true
            notifyItemRangeChanged(0, dataSet.questionList.size, PAYLOAD_HIDE_BUTTON)
        }
    }

    // Reached from nested LINK lists. It only forwards, because the inner adapter handles its own
    // display.
    override fun onMultipleChoiceSubmitted(callerId: String, callerTranslate: HashMap<String, HashMap<String, String>>, selectOptionIndex: Int, isFirstTime: Boolean) {
        listener.onMultipleChoiceSubmitted(callerId, callerTranslate, selectOptionIndex, isFirstTime)
    }

    override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
        listener.onUserInputSubmitted(callerId, input, isFirstTime)
    }

    // Implemented by the host screen, which receives navigation clicks and every answer submission
    // from both card and nested lists.
    interface ExamTestAdapterListener {
        fun onNextClicked(position: Int)
        fun onPreviousClicked(position: Int)
        fun onJumpTestClicked(position: Int)
        fun onMultipleChoiceSubmitted(callerId: String, callerTranslate: HashMap<String, HashMap<String, String>>, selectOptionIndex: Int, isFirstTime: Boolean)
        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
    }
}
