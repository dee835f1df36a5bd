/*
 * Shows one card per test question in a RecyclerView and routes the user's answers and navigation
 * taps to a TestAdapterListener. Each card is bound from questionList, and the saved answers come
 * from userQuestionMap, keyed by question id. An "INPUT" question opens an InputBottomSheetDialog,
 * and any other type gets a nested TestOptionAdapter. CardListHolder reads the adapter's shared
 * state (the map, isFinishTest, manager) and updates its own buttons right away when the user
 * answers. updateFinishTestValue flips isFinishTest once and sends a payload-only rebind, which
 * hides the navigation buttons on every card.
 */
package com.soldenia.tesdopi.view.course.test

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.test.InputBottomSheetDialog
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion

/**
 * manager is the FragmentManager the input bottom sheet is shown on; the two data fields can be
 * swapped later through updateList.
 */
class TestAdapter(
    private val context: Context,
    private var questionList: List<TestQuestion>,
    private var userQuestionMap: Map<String, UserTestQuestion>,
    val manager: FragmentManager,
    private val listener: TestAdapterListener
) :
    RecyclerView.Adapter<TestAdapter.CardListHolder>() {

    /**
     * Navigation callbacks get the card's bindingAdapterPosition; onOptionClicked passes on the
     * position given by the inner option adapter, and onUserInputAnswer carries no position at
     * all.
     */
    interface TestAdapterListener {
        fun onJumpTestClicked(position: Int)
        fun onNextClicked(position: Int)
        fun onPreviousClicked(position: Int)
        fun onOptionClicked(position: Int, isFirstTime: Boolean)
        fun onUserInputAnswer(input: String, isFirstTime: Boolean)
        fun onReportClicked()
    }

    /**
     * Inner so it can read the outer adapter's map, finish flag and manager, and replace the outer
     * adapter field; it is the listener for button clicks, option picks and bottom-sheet input.
     */
    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view),
        TestOptionAdapter.PracticeActionListener, View.OnClickListener,
        InputBottomSheetDialog.UserInputBottomSheetDialogListener {

        private var utils: Utils

        private val recyclerView: RecyclerView

        /**
         * The four button listeners are set once per holder and stay in place across rebinds,
         * since onClick resolves the card position only at click time.
         */
        init {
            utils = Utils
            recyclerView = itemView.findViewById(R.id.recyclerViewOption)
            itemView.findViewById<ImageButton>(R.id.btnJumpTest).setOnClickListener(this)
            itemView.findViewById<AppCompatButton>(R.id.btnNext).setOnClickListener(this)
            itemView.findViewById<ImageButton>(R.id.btnPrevious).setOnClickListener(this)
            itemView.findViewById<AppCompatButton>(R.id.btnReport).setOnClickListener(this)
        }

        /**
         * rank is zero-based, so rank 0 is shown as the number 1; a coin value of 5 is shown as
         * "+5"; a missing language or "title" entry shows an empty question.
         */
        fun bindCard(item: TestQuestion, position: Int) {
            itemView.findViewById<View>(R.id.layoutCoinCount)
                .findViewById<TextView>(R.id.textCoinValue).text = "+%s".format(item.coin)
            itemView.findViewById<TextView>(R.id.textQuestionNum).text =
                NumberHelper.getTranslatedIndexNumWithDot(
                    item.rank + 1,
                    LocaleHelper.getInstance().language
                )
            itemView.findViewById<LoadingKatexView>(R.id.textQuestionText).setText(
                item.question.translate[LocaleHelper.getInstance().language]?.get(
                    "title"
                ) ?: ""
            )
            itemView.findViewById<TextView>(R.id.textScore).setText(
                NumberHelper.getTranslatedIndexNum(
                    item.score,
                    LocaleHelper.getInstance().language
                )
            )

            differentiateQuestionType(item, itemView)

            // The button state depends on whether this question already has a saved answer.
            changeButtonVisibility(position, this@TestAdapter.checkIfHasPickAnswer(position))

        }

        /**
         * Only the exact type "INPUT" gets the text-input layout; every other value is treated as
         * multiple choice.
         */
        private fun differentiateQuestionType(item: TestQuestion, itemView: View) {
            if (item.question.questionType == "INPUT") {
                utils.ensureVisibility(
                    itemView.findViewById<Group>(R.id.groupMultipleChoiceQuestion),
                    false
                )
                utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupInputQuestion), true)

                // A question counts as answered only when it has a map entry with isSelectOption
                // true; no entry means unanswered.
                val askForAnswer =
                    this@TestAdapter.userQuestionMap[item.id]?.isSelectOption ?: false
                if (askForAnswer) {
                    // The user has already answered: show the stored input
                    utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageArrowDown), false)
                    utils.ensureVisibility(
                        itemView.findViewById<Group>(R.id.groupAfterInputAnswer),
                        true
                    )
                    // get inputOption from the map
                    itemView.findViewById<TextView>(R.id.textInputAnswer).text =
                        this@TestAdapter.userQuestionMap[item.id].let { it?.inputOption ?: "???" }
                } else {
                    // Unanswered input question: hide any earlier answer left on this recycled
                    // view and show the arrow hint.
                    utils.ensureVisibility(
                        itemView.findViewById<Group>(R.id.groupAfterInputAnswer),
                        false
                    )
                    utils.ensureVisibility(
                        itemView.findViewById<ImageView>(R.id.imageArrowDown),
                        true
                    )
                }

                // The listener is replaced on every bind, so a recycled holder never keeps the
                // previous question's handler.
                itemView.findViewById<View>(R.id.clickViewInputAnswer)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            val textViewInputAnswer =
                                itemView.findViewById<TextView>(R.id.textInputAnswer)
                            var currentString: String? = null

                            // The current answer is prefilled only when the answer text is
                            // visible; otherwise null is passed, so stale text on a hidden view is
                            // not reused.
                            if (textViewInputAnswer.visibility == View.VISIBLE) {
                                currentString =
                                    itemView.findViewById<TextView>(R.id.textInputAnswer).text.toString()
                            }

                            // The callerId is the card position as a string, and this holder is
                            // the listener that gets the result through onUserInputSubmitted.
                            val bottomSheetDialog = InputBottomSheetDialog(
                                "",
                                "",
                                currentString,
                                bindingAdapterPosition.toString(),
                                this@CardListHolder
                            )
                            bottomSheetDialog.show(manager, "supportFragmentManager")
                        }
                    })


            } else {
                // Multiple choice: every input-only view is hidden here, because a recycled holder
                // may have shown an input question before.
                utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageArrowDown), false)
                utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupInputQuestion), false)
                utils.ensureVisibility(
                    itemView.findViewById<Group>(R.id.groupAfterInputAnswer),
                    false
                )
                utils.ensureVisibility(
                    itemView.findViewById<Group>(R.id.groupMultipleChoiceQuestion),
                    true
                )

                // -1 means no option is chosen; it is used both when there is no map entry and
                // when isSelectOption is false.
                val chosenAnswer = if (this@TestAdapter.userQuestionMap[item.id]?.isSelectOption ?: false) {
                    this@TestAdapter.userQuestionMap[item.id]?.selectOptionIndex ?: -1
                } else {
                    -1
                }

                bindInnerRecycler(
                    item,
                    chosenAnswer
                )
            }
        }

        /**
         * Ids not listed are ignored; Report sends no position.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.btnNext -> {
                    listener.onNextClicked(bindingAdapterPosition)
                }
                R.id.btnReport -> {
                    listener.onReportClicked()
                }
                R.id.btnJumpTest -> {
                    listener.onJumpTestClicked(bindingAdapterPosition)
                }
                R.id.btnPrevious -> {
                    listener.onPreviousClicked(bindingAdapterPosition)
                }
            }
        }

        /**
         * Next is shown at once so that no full rebind is needed; the outer listener is told
         * afterwards.
         */
        override fun onOptionClicked(position: Int, isFirstTime: Boolean) {

            changeButtonVisibility(bindingAdapterPosition, true)

            listener.onOptionClicked(position, isFirstTime)
        }

        /**
         * A new option adapter and layout manager are made on each bind, and the outer adapter
         * field is overwritten, so it always points at the most recently bound multiple-choice
         * card.
         */
        private fun bindInnerRecycler(item: TestQuestion, chosenAnswer: Int) {
            adapter = TestOptionAdapter(context, item.question.option, chosenAnswer, this)
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapter
        }

        /**
         * Once the test is finished, Previous, Next and Jump are all hidden. Otherwise Previous is
         * hidden only on position 0, and with more than one question Next and Jump are never shown
         * together. Example: position 0 of 5, not answered gives Previous hidden, Next hidden,
         * Jump shown. Report is never changed.
         */
        fun changeButtonVisibility(position: Int, hasCheckAnswer: Boolean) {

            if (isFinishTest) {
                utils.ensureVisibility(itemView.findViewById<ImageButton>(R.id.btnPrevious), false)
                utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnNext), false)
                utils.ensureVisibility(itemView.findViewById<ImageButton>(R.id.btnJumpTest), false)
            } else {
                if (position == 0) {
                    utils.ensureVisibility(
                        itemView.findViewById<ImageButton>(R.id.btnPrevious),
                        false
                    )
                } else {
                    utils.ensureVisibility(itemView.findViewById<ImageButton>(R.id.btnPrevious), true)
                }

                if (this@TestAdapter.questionList.size > 1) {
                    if (hasCheckAnswer) {
                        utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnNext), true)
                        utils.ensureVisibility(
                            itemView.findViewById<ImageButton>(R.id.btnJumpTest),
                            false
                        )
                    } else {
                        utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnNext), false)
                        utils.ensureVisibility(
                            itemView.findViewById<ImageButton>(R.id.btnJumpTest),
                            true
                        )
                    }

                } else {
                    utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnNext), false)
                    utils.ensureVisibility(
                        itemView.findViewById<ImageButton>(R.id.btnJumpTest),
                        false
                    )
                }
            }
        }

        /**
         * The card is updated directly and callerId is ignored; the listener gets only the text,
         * so it must know on its own which question is current.
         */
        override fun onUserInputSubmitted(
            callerId: String,
            input: String,
            isFirstTime: Boolean
        ) {
            utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageArrowDown), false)
            utils.ensureVisibility(
                itemView.findViewById<Group>(R.id.groupAfterInputAnswer),
                true
            )
            itemView.findViewById<TextView>(R.id.textInputAnswer).text = input

            changeButtonVisibility(bindingAdapterPosition, true)
            listener.onUserInputAnswer(input, isFirstTime)

        }

    }

    /**
     * Only ever changes from false to true, through updateFinishTestValue.
     */
    private var isFinishTest = false
    /**
     * Payload that tells a bind to refresh only the navigation buttons.
     */
    private val PAYLOAD_HIDE_BUTTON = "HIDE_BUTTON"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        return CardListHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_test_viewpager,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return questionList.size
    }

    /**
     * Only the first payload is checked; a non-empty list whose first item is not
     * PAYLOAD_HIDE_BUTTON does nothing, not even a full bind.
     */
    override fun onBindViewHolder(
        holder: TestAdapter.CardListHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isNotEmpty()) {
            if (payloads[0] is String) {
                if (payloads[0] == PAYLOAD_HIDE_BUTTON) {
                    // Passing true does not matter here, because isFinishTest is already set when
                    // this payload is sent, so all three navigation buttons are hidden.
                    holder.changeButtonVisibility(position, true)
                }
            }
        } else {
            // With no payload, the base class passes the call on to the two-argument
            // onBindViewHolder below.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        holder.bindCard(questionList[position], position)
    }

    /**
     * Reading this before any multiple-choice card has been bound throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: TestOptionAdapter

    /**
     * Only the references are replaced; the caller must send the notify calls itself, or cards
     * already on screen keep their old content.
     */
    fun updateList(
        questions: List<TestQuestion>,
        userQuestion: Map<String, UserTestQuestion>
    ) {
        questionList = questions
        userQuestionMap = userQuestion
    }

    fun getQuestion(position: Int): TestQuestion {
        return questionList[position]
    }

    fun getQuestionList(): List<TestQuestion> {
        return questionList
    }

    fun getUserQuestion(id: String): UserTestQuestion? {
        return userQuestionMap[id]
    }

    fun getUserQuestionMap(): Map<String, UserTestQuestion> {
        return userQuestionMap
    }


    /**
     * True only when the question at this position has a map entry with isSelectOption true; a
     * position outside questionList throws.
     */
    fun checkIfHasPickAnswer(position: Int): Boolean {
        val id = questionList[position].id
        userQuestionMap[id]?.let {
            return this@TestAdapter.userQuestionMap[id]?.isSelectOption ?: false
        }
        
        return false
        
    }

    /**
     * Example: 4 questions, of which 2 have isSelectOption true and 1 has no entry, gives 2.
     */
    fun getDoneCount(): Int {
        var doneCount = 0

        for (i in 0 until questionList.size) {
            if (checkIfHasPickAnswer(i)) {
                doneCount++
            }
        }

        return doneCount

    }

    /**
     * Calling it again does nothing. Bound cards get the payload path and hide their buttons
     * without rebinding their content; cards bound later read isFinishTest in
     * changeButtonVisibility.
     */
    fun updateFinishTestValue() {
        if (!this@TestAdapter.isFinishTest) {
            isFinishTest = true
            notifyItemRangeChanged(0, this@TestAdapter.questionList.size, PAYLOAD_HIDE_BUTTON)
        }
    }
}
