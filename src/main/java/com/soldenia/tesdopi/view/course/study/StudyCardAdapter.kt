/*
 * Binds the cards of one study section to a RecyclerView. Each entry of cardItems.cardList is
 * mapped to a numeric view type, inflated into a matching holder, and bound together with the list
 * id. The holders turn user actions into calls on MiddleManListener, which the hosting screen
 * implements. PracticeCardHolder keeps per-card answer state seeded from userActivityData and
 * builds a nested option list, and the adapter keeps the last bound practice holder so the host
 * can call checkAnswer on it. VideoCardHolder fetches video details through VimeoClient and hands
 * the HLS link to the listener on tap, while isLast and the finish flags decide which navigation
 * and finish buttons appear.
 */
package com.soldenia.tesdopi.view.course.study

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.test.InputBottomSheetDialog
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CardItemActivityTitle
import com.soldenia.tesdopi.model.CardItemContent
import com.soldenia.tesdopi.model.CardItemEnd
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.CardItemPractice
import com.soldenia.tesdopi.model.CardItemSectionTitle
import com.soldenia.tesdopi.model.CardItemVideo
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.vimeo.networking.VimeoClient
import com.vimeo.networking.callbacks.ModelCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.error.VimeoError

/**
 * The constructor flags are read only inside bind, not when the adapter is built, so the values
 * they have when a card binds decide what that card shows.
 */
class StudyCardAdapter(private val context: Context,
                       private val cardItems: CardItemList,
                       private val listener: MiddleManListener,
                       private val vimeoClient: VimeoClient,
                       private val fragmentManager: FragmentManager,
                       private val userActivityData: GetUserActivitiesData?,
                       private val hasCompetency: Boolean,
                       private var isEnableFinishSection: Boolean,
                       private var isSectionDone: Boolean,
                       private val isCompetencyDone: Boolean,
                       private val isEnableReport: Boolean)
    : RecyclerView.Adapter<StudyCardAdapter.CardHolder<*>>() {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; each id
     * pairs one CardItem subclass with one layout and one holder class.
     */
    companion object {
        const val CARD_ACTIVITY_TITLE = 1
        const val CARD_CONTENT = 2
        const val CARD_SECTION_TITLE = 3
        const val CARD_PRACTICE = 4
        const val CARD_VIDEO = 5
        const val CARD_END = 6
    }

    /**
     * Read while binding: when true, practice cards hide both forward buttons and the end card may
     * show its finish button, so it must be set before the cards bind.
     */
    var isLast = false
    /**
     * Locale singleton whose language is the lookup key for the localized maps in the title,
     * content, section and practice holders.
     */
    val locale = LocaleHelper.getInstance()

    /**
     * Assigned in onBindViewHolder, so reading it before any practice card has bound throws
     * UninitializedPropertyAccessException; with several practice cards it holds the one bound
     * most recently.
     */
    lateinit var practiceCardHolder: PracticeCardHolder

    /**
     * Inflates with attachToRoot false so RecyclerView attaches the view itself while layout
     * params still come from parent; any view type not in the companion throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder<*> {
        return when (viewType) {
            CARD_ACTIVITY_TITLE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_study_card_activity_title, parent, false)
                ActivityTitleCardHolder(view)
            }
            CARD_CONTENT -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_study_card_content, parent, false)
                ContentCardHolder(view)
            }
            CARD_SECTION_TITLE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_study_card_section_title, parent, false)
                SectionTitleCardHolder(view)
            }
            CARD_PRACTICE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_study_card_practice, parent, false)
                PracticeCardHolder(view)
            }
            CARD_VIDEO -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_study_card_video, parent, false)
                VideoCardHolder(view)
            }
            CARD_END -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_study_card_end, parent, false)
                EndCardHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * The casts hold because getItemViewType chose the holder from the same item's class, so that
     * method and this when must be changed together whenever a card type is added.
     */
    override fun onBindViewHolder(holder: CardHolder<*>, position: Int) {
        val item = cardItems.cardList[position]

        when (holder) {
            is ActivityTitleCardHolder -> {
                (item as CardItemActivityTitle).let { holder.bind(it, cardItems.id) }
            }
            is ContentCardHolder -> {
                (item as CardItemContent).let { holder.bind(it, cardItems.id) }
            }
            is SectionTitleCardHolder -> {
                (item as CardItemSectionTitle).let { holder.bind(it, cardItems.id) }
            }
            is PracticeCardHolder -> {
                (item as CardItemPractice).let { holder.bind(it, cardItems.id) }
                // Kept so checkAnswer can be called on the practice card from outside the adapter.
                practiceCardHolder = holder
            }
            is VideoCardHolder -> {
                (item as CardItemVideo).let { holder.bind(it, cardItems.id) }
            }
            is EndCardHolder -> {
                (item as CardItemEnd).let { holder.bind(it, cardItems.id) }
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Dispatches on the item's runtime class; an item of any other class throws with its position
     * in the message, e.g. "Invalid type of data at item: 3".
     */
    override fun getItemViewType(position: Int): Int {
        return when (cardItems.cardList[position]) {
            is CardItemActivityTitle -> CARD_ACTIVITY_TITLE
            is CardItemContent -> CARD_CONTENT
            is CardItemSectionTitle -> CARD_SECTION_TITLE
            is CardItemPractice -> CARD_PRACTICE
            is CardItemVideo -> CARD_VIDEO
            is CardItemEnd -> CARD_END
            else -> throw IllegalArgumentException("Invalid type of data at item: $position")
        }
    }

    override fun getItemCount(): Int {
        return cardItems.cardList.size
    }

    /**
     * Base holder whose bind gets the typed item plus the list id; among the holders shown, only
     * the video holder uses the id, forwarding it as mediaId.
     */
    abstract class CardHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T, id: String)
    }

    interface MiddleManListener {
        fun onVideoClicked(mediaUrl: String, mediaId: String, mediaContainer: FrameLayout, mediaContainerBackground: View)
        fun onOptionClicked(position: Int)
        fun onNextClicked()
        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
        fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean)
        fun onFinishClicked(type: Int)
        fun onReportClicked()
    }

    inner class ActivityTitleCardHolder(itemView: View) : CardHolder<CardItemActivityTitle>(itemView) {
        override fun bind(item: CardItemActivityTitle, id: String) {
            // A language missing from activityTitle yields null, which leaves the TextView empty.
            itemView.findViewById<TextView>(R.id.textActivityTitle).text = item.activityTitle[locale.language]
        }
    }

    inner class ContentCardHolder(itemView: View) : CardHolder<CardItemContent>(itemView) {
        override fun bind(item: CardItemContent, id: String) {
            // The string template turns a missing translation into the literal text "null" rather
            // than an empty string.
            itemView.findViewById<LoadingKatexView>(R.id.textContent).text = "${item.contents[locale.language]}"
        }
    }

    inner class SectionTitleCardHolder(itemView: View) : CardHolder<CardItemSectionTitle>(itemView) {
        override fun bind(item: CardItemSectionTitle, id: String) {
            itemView.apply {
                // A number of 0 leaves both views as they were inflated, or as a previous bind of
                // this recycled holder left them; otherwise NumberHelper renders the number for
                // the current language.
                if (item.number != 0) {
                    findViewById<TextView>(R.id.textNumber).text = NumberHelper.getTranslatedIndexNum(item.number, locale.language)
                    findViewById<TextView>(R.id.textSectionTitle).text = item.sectionTitle
                }
            }
        }
    }

    inner class PracticeCardHolder(itemView: View) : CardHolder<CardItemPractice>(itemView),
        StudyPracticeOptionAdapter.PracticeActionListener, View.OnClickListener, InputBottomSheetDialog.UserInputBottomSheetDialogListener {

        /**
         * Nested list of answer options; it gets a fresh adapter on every bind through
         * bindInnerRecycler.
         */
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerViewOption)

        private var adapter: StudyPracticeOptionAdapter? = null

        /**
         * Set when saved activity marks the question done or when onCheckAnswer runs; it selects
         * the after-check layout and is passed to the option adapter.
         */
        private var hasCheckedAnswer = false

        /**
         * Index handed to the option adapter, with -1 meaning nothing selected; for INPUT
         * questions it holds the saved matchOptionIndex instead of a selected index.
         */
        private var optionIndex = -1
        private var questionType = ""
        private var matchOptionIndex = -1
        private var input = ""

        /**
         * True when saved activity shows an option was selected; it hides the jump button and
         * selects the resume layout.
         */
        private var hasAnswered = false
        private var isCorrectOption = false
        private var type = 0

        /**
         * All four buttons share this holder's onClick, which dispatches on view id; the listeners
         * are set once here because the views stay with the holder across rebinds.
         */
        init {
            itemView.apply {
                findViewById<ImageButton>(R.id.btnNext).setOnClickListener(this@PracticeCardHolder)
                findViewById<AppCompatButton>(R.id.btnJumpPractice).setOnClickListener(this@PracticeCardHolder)
                findViewById<AppCompatButton>(R.id.btnReport).setOnClickListener(this@PracticeCardHolder)
                findViewById<AppCompatButton>(R.id.btnReportSecond).setOnClickListener(this@PracticeCardHolder)
            }
        }

        /**
         * Order matters: texts and visibilities are set first, then saved state is restored into
         * the fields, then differentiateQuestionType reads textSolution and those fields to choose
         * the layout and build the option list.
         */
        override fun bind(item: CardItemPractice, id: String) {
            itemView.apply {
                if (item.question.isNotEmpty()) {
                    // The solution for the current language is read as a map under the "solution"
                    // key; a missing language or key gives an empty string, which later hides
                    // groupSolution.
                    findViewById<LoadingKatexView>(R.id.textSolution).text =
                        (item.solution[locale.language] as HashMap<String, String>?)?.get("solution") ?: ""

                    // The coin value gets a plus prefix, e.g. coin 5 shows "+5".
                    findViewById<View>(R.id.layoutCoinCount).findViewById<TextView>(R.id.textCoinValue).text = String.format("+%s", item.coin)
                    findViewById<LoadingKatexView>(R.id.textQuestionText).text = "${item.question[locale.language]}"

                    findViewById<AppCompatButton>(R.id.btnJumpPractice).text = resources.getString(R.string.COS_SEC_LEN_ACT_button_text_one)
                    Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnReportSecond), false)
                    Utils.ensureVisibility(findViewById<ConstraintLayout>(R.id.practiceLayout), true)
                    Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnReport), isEnableReport)
                } else {
                    findViewById<AppCompatButton>(R.id.btnJumpPractice).text = resources.getString(R.string.COS_SEC_LEN_ACT_button_text_five)
                    Utils.ensureVisibility(findViewById<ConstraintLayout>(R.id.practiceLayout), false)
                    Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnReportSecond), isEnableReport)
                }

                // check first time
                if (userActivityData == null) {
                    hasAnswered = false
                    optionIndex = -1
                    input = ""
                } else {
                    // A card counts as answered only when an option was selected, and the check
                    // result is restored only if isQuestionDone is also set; INPUT questions
                    // restore matchOptionIndex and the typed text, other types restore the
                    // selected index.
                    if (userActivityData.isSelectOption) {
                        hasAnswered = true
                        if (userActivityData.isQuestionDone) {
                            hasCheckedAnswer = true
                            isCorrectOption = userActivityData.isCorrectOption
                        }
                        if (item.type == "INPUT") {
                            optionIndex = userActivityData.matchOptionIndex
                            input = userActivityData.inputOption
                        } else {
                            optionIndex = userActivityData.selectOptionIndex
                            input = ""
                        }
                    } else {
                        // Nothing was selected yet, so no option or input is restored and the
                        // checked flag is cleared.
                        hasCheckedAnswer = false
                        optionIndex = -1
                        input = ""
                    }
                }

                // An answered card keeps only btnNext, an unanswered one only the jump button;
                // neither branch sets the other button visible.
                if (hasAnswered) {
                    Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnJumpPractice), false)
                } else {
                    Utils.ensureVisibility(findViewById<ImageButton>(R.id.btnNext), false)
                }

                // On the last card both forward buttons are hidden whatever the answer state, and
                // btnNext is tagged "NoShow".
                if (isLast) {
                    Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnJumpPractice), false)
                    Utils.ensureVisibility(findViewById<ImageButton>(R.id.btnNext), false)
                    findViewById<ImageButton>(R.id.btnNext).tag = "NoShow"
                }
                // Must run after the state above is restored, since it reads hasCheckedAnswer,
                // hasAnswered, optionIndex and input.
                differentiateQuestionType(item, this)
            }
        }

        /**
         * Choosing an option hides the jump button before the position is forwarded to the host.
         */
        override fun onOptionClicked(position: Int) {
            Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice), false)

            listener.onOptionClicked(position)
        }

        /**
         * Callback from the option adapter; records the result so a later rebind restores the
         * after-check layout, forwards it to the host, then shows the result. For INPUT the input
         * groups give way to one answer row, labelled by QuestionHelper.getOptionIndex(1, ...),
         * that holds the typed input with a correct or incorrect mark.
         */
        override fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean) {
            hasCheckedAnswer = true
            isCorrectOption = isCorrect
            listener.onCheckAnswer(questionType, matchOptionIndex, isCorrect)

            if (questionType == "INPUT") {
                itemView.apply {
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestion), false)
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupAfterInputAnswer), false)
                    Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<FrameLayout>(R.id.disableLayout), false)
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupUserInputAnswer), true)
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupAnswerList), true)
                    findViewById<TextView>(R.id.textAnswerList).text = this@StudyCardAdapter.context.resources.getString(R.string.COS_SEC_LEN_ACT_correct_answers)
                    findViewById<View>(R.id.layoutUserAnswer).findViewById<TextView>(R.id.textOption).text = QuestionHelper.getOptionIndex(1, locale.language)
                    findViewById<View>(R.id.layoutUserAnswer).findViewById<KatexView>(R.id.textOptionAnswer).text = input
                    if (isCorrect) {
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect), false)
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect), true)
                    } else {
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect), false)
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect), true)
                    }
                }
            } else {
                // Choice questions only relabel the answer list here.
                itemView.findViewById<TextView>(R.id.textAnswerList).text = context.resources.getString(R.string.COS_SEC_LEN_ACT_answers)
            }

            // groupSolution shows only when the solution text is non-empty, the same rule
            // differentiateQuestionType applies on rebind.
            if (itemView.findViewById<LoadingKatexView>(R.id.textSolution).text.isNullOrEmpty()) {
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupSolution), false)
            } else {
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupSolution), true)
            }
        }

        /**
         * Both forward buttons go to onNextClicked and both report buttons to onReportClicked;
         * clicks from any other id are ignored.
         */
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.btnNext, R.id.btnJumpPractice -> {
                    listener.onNextClicked()
                }

                R.id.btnReport, R.id.btnReportSecond -> {
                    listener.onReportClicked()
                }
            }
        }

        /**
         * Receives the text typed in InputBottomSheetDialog, shows it under the question and
         * stores it in input, so checkAnswer and the checked-answer row can use it, then forwards
         * it to the host.
         */
        override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
            Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice), false)
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageArrowDown), false)
            Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupAfterInputAnswer), true)
            itemView.findViewById<TextView>(R.id.textInputAnswer).text = input

            this.input = input

            listener.onUserInputSubmitted(callerId, input, isFirstTime)
        }

        /**
         * Picks one of three layouts: after check, with the result and solution; resume, where an
         * option was selected but not checked; or first visit. Within each, INPUT questions differ
         * from choice questions, e.g. a checked INPUT card hides the input field and shows the
         * typed answer with a mark, while a first-visit INPUT card shows the input field and down
         * arrow. It always ends by rebuilding the option list.
         */
        private fun differentiateQuestionType(item: CardItemPractice, itemView: View) {
            questionType = item.type
            if (hasCheckedAnswer) { // after check answer
                itemView.apply {
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupAnswerList), true)
                    if (findViewById<LoadingKatexView>(R.id.textSolution).text.isNullOrEmpty()) {
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupSolution), false)
                    } else {
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupSolution), true)
                    }
                    if (questionType == "INPUT") {
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestion), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAfterInputAnswer), false)
                        Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<FrameLayout>(R.id.disableLayout), false)
                        Utils.ensureVisibility(findViewById<ImageView>(R.id.imageArrowDown), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupUserInputAnswer), true)
                        // In the checked state the answer row's frame loses its background.
                        findViewById<View>(R.id.layoutUserAnswer).findViewById<FrameLayout>(R.id.frameLayout).background = null
                        findViewById<TextView>(R.id.textAnswerList).text = this@StudyCardAdapter.context.resources.getString(R.string.COS_SEC_LEN_ACT_correct_answers)
                        findViewById<View>(R.id.layoutUserAnswer).findViewById<TextView>(R.id.textOption).text = QuestionHelper.getOptionIndex(1, locale.language)
                        findViewById<View>(R.id.layoutUserAnswer).findViewById<KatexView>(R.id.textOptionAnswer).text = input
                        if (isCorrectOption) {
                            Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect), false)
                            Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect), true)
                        } else {
                            Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageCorrect), false)
                            Utils.ensureVisibility(findViewById<View>(R.id.layoutUserAnswer).findViewById<ImageView>(R.id.imageIncorrect), true)
                        }
                    } else {
                        findViewById<TextView>(R.id.textAnswerList).text = this@StudyCardAdapter.context.resources.getString(R.string.COS_SEC_LEN_ACT_answers)
                    }
                }
            } else if (hasAnswered) { // resume
                itemView.apply {
                    // Resume state: the checked-answer row and arrow are hidden; INPUT shows the
                    // saved text in the input area, and choice questions show the option list
                    // under its subtitle.
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupUserInputAnswer), false)
                    Utils.ensureVisibility(findViewById<ImageView>(R.id.imageArrowDown), false)
                    if (item.type == "INPUT") {
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAnswerList), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAfterInputAnswer), true)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestion), true)
                        findViewById<TextView>(R.id.textInputAnswer).text = input

                        // Tapping the answer area opens the input sheet with this holder as its
                        // listener; the current text is passed only while textInputAnswer is
                        // visible, otherwise null, and the holder's adapter position goes in as a
                        // string.
                        findViewById<View>(R.id.clickViewInputAnswer).setOnClickListener {
                            val inputAnswer = if (findViewById<TextView>(R.id.textInputAnswer).visibility == View.VISIBLE) {
                                findViewById<TextView>(R.id.textInputAnswer).text.toString()
                            } else {
                                null
                            }
                            InputBottomSheetDialog("", "", inputAnswer, "$bindingAdapterPosition", this@PracticeCardHolder)
                                .show(fragmentManager, "supportFragmentManager")
                        }
                    } else {
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAfterInputAnswer), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestion), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAnswerList), true)
                        findViewById<TextView>(R.id.textAnswerList).text = this@StudyCardAdapter.context.resources.getString(R.string.COS_SEC_LEN_ACT_sub_title_two)
                    }
                }
            } else { // first time or continue
                itemView.apply {
                    // First visit: neither the checked-answer row nor the submitted-input group is
                    // shown until the user acts.
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupUserInputAnswer), false)
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupAfterInputAnswer), false)
                    if (item.type == "INPUT") {
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAnswerList), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestion), true)
                        Utils.ensureVisibility(findViewById<ImageView>(R.id.imageArrowDown), true)
                        // Same tap handler as in the resume branch, so the submitted text returns
                        // through onUserInputSubmitted.
                        findViewById<View>(R.id.clickViewInputAnswer).setOnClickListener {
                            val inputAnswer = if (findViewById<TextView>(R.id.textInputAnswer).visibility == View.VISIBLE) {
                                findViewById<TextView>(R.id.textInputAnswer).text.toString()
                            } else {
                                null
                            }
                            InputBottomSheetDialog("", "", inputAnswer, "$bindingAdapterPosition", this@PracticeCardHolder)
                                .show(fragmentManager, "supportFragmentManager")
                        }
                    } else {
                        Utils.ensureVisibility(findViewById<ImageView>(R.id.imageArrowDown), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupInputQuestion), false)
                        Utils.ensureVisibility(findViewById<Group>(R.id.groupAnswerList), true)
                        findViewById<TextView>(R.id.textAnswerList).text = this@StudyCardAdapter.context.resources.getString(R.string.COS_SEC_LEN_ACT_sub_title_two)
                    }
                }
            }

            bindInnerRecycler(item)
        }

        /**
         * The new adapter gets the options with the current question type, restored optionIndex
         * and checked flag so it can draw the saved selection and result, which is why this runs
         * after those fields are set.
         */
        private fun bindInnerRecycler(item: CardItemPractice) {
            adapter = StudyPracticeOptionAdapter(context, item.options, this, questionType, optionIndex, hasCheckedAnswer)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
        }

        /**
         * Called from outside the holder, e.g. via practiceCardHolder; for INPUT it first shows
         * the answer list, then asks the option adapter to check using questionType and the typed
         * input. It does nothing if no adapter has been built yet.
         */
        fun checkAnswer() {
            if (questionType == "INPUT") {
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupAnswerList), true)
            }
            adapter?.checkAnswer(questionType, input)
        }
    }

    inner class VideoCardHolder(itemView: View) : CardHolder<CardItemVideo>(itemView) {
        /**
         * Holder-level reference to the locale singleton that shadows the adapter's locale.
         */
        val locale = LocaleHelper.getInstance()

        /**
         * Path of the request most recently started by bind, or null when the card has no video; a
         * callback compares against it to drop results for a request that is no longer current.
         */
        private var requestedVideoUrl: String? = null

        override fun bind(item: CardItemVideo, id: String) {
            itemView.apply {
                // No URL for the current language hides the video frame and clears the pending
                // path, so a late callback from an earlier request is ignored.
                if (item.mediaUrl[LocaleHelper.getInstance().language].isNullOrEmpty()) {
                    requestedVideoUrl = null
                    Utils.ensureVisibility(findViewById<FrameLayout>(R.id.videoLayout), false)
                } else {
                    Utils.ensureVisibility(findViewById<FrameLayout>(R.id.videoLayout), true)

                    // Builds the request path by prefixing "/videos/", e.g. a stored value "123"
                    // gives "/videos/123".
                    val getVideoUrl = "/videos/" + item.mediaUrl[LocaleHelper.getInstance().language]
                    requestedVideoUrl = getVideoUrl
                    vimeoClient.fetchNetworkContent(getVideoUrl, object : ModelCallback<Video>(Video::class.java) {
                        override fun success(videoDetail: Video?) {
                            // The holder may have been rebound to another video meanwhile.
                            if (requestedVideoUrl != getVideoUrl) return
                            // A null response becomes a duration of 0 before it is formatted by
                            // NumberHelper.
                            val videoDuration = videoDetail.let { video ->
                                video?.duration
                            } ?: 0
                            // duration
                            findViewById<TextView>(R.id.textVideoDuration).text = NumberHelper.getReadableVideoDuration(videoDuration)

                            // image thumbnail placeholder
                            val picturesSize = videoDetail?.pictures?.sizes
                            // Takes the first picture whose width is 640, 960, 1280 or 1920; with
                            // no match the link stays empty and Glide gets an empty string.
                            var thumbnailUrl = ""
                            for (picture in picturesSize.orEmpty()) {
                                if (picture.width == 640 ||
                                    picture.width == 960 ||
                                    picture.width == 1280 ||
                                    picture.width == 1920
                                ) {
                                    thumbnailUrl = picture.link
                                    break
                                }
                            }

                            Utils.ensureVisibility(findViewById<ImageView>(R.id.imagePlaceHolder), true)
                            // Glide runs only when Utils.isValidContextForGlide accepts the
                            // context; otherwise the image view keeps whatever it showed before.
                            if (Utils.isValidContextForGlide(itemView.context)) {
                                Glide.with(itemView.context)
                                    .load(thumbnailUrl)
                                    .placeholder(R.drawable.bg_placeholder_640x360_black)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(findViewById<ImageView>(R.id.imagePlaceHolder))
                            }

                            // Takes the link of the first file whose quality reads "hls"; with
                            // none, a tap passes an empty URL to the host.
                            var videoUrl = ""
                            for (files in videoDetail?.files.orEmpty()) {
                                if (files.quality.toString() == "hls") {
                                    videoUrl = files.link
                                    break
                                }
                            }

                            // click listener
                            findViewById<FrameLayout>(R.id.mediaContainer).setOnClickListener {
                                // Forwards the HLS link, the list id as mediaId, and this card's
                                // container and background views.
                                listener.onVideoClicked(videoUrl, id, findViewById(R.id.mediaContainer),
                                    findViewById(R.id.mediaContainerBackground))
                            }
                        }

                        // On failure a long toast with a fixed message appears; the frame stays
                        // visible and this request sets no click listener.
                        override fun failure(error: VimeoError?) {
                            Toast.makeText(itemView.context, "មានបញ្ហាក្នុងការទាញយកវីដេអូ!", Toast.LENGTH_LONG).show()
                        }
                    })
                }
            }
        }
    }

    inner class EndCardHolder(itemView: View) : CardHolder<CardItemEnd>(itemView), View.OnClickListener {
        /**
         * Value sent with onFinishClicked; it starts at 0, and bind sets it to 1 only for a done
         * section on the last card.
         */
        var type = 0

        init {
            itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).setOnClickListener(this)
        }

        /**
         * The button can show only when finishing is enabled and this is the last card. A done
         * section sets type 1 and shows the button only with competency, labelled see_report once
         * the competency is done. An unfinished section shows it labelled button_text_two, e.g.
         * enabled, last, done, competency not done gives type 1 and the button_text_four label.
         */
        override fun bind(item: CardItemEnd, id: String) {
            itemView.apply {
                if (isEnableFinishSection) {
                    if (isLast) {
                        if (isSectionDone) {
                            type = 1
                            if (hasCompetency) {
                                if (isCompetencyDone) {
                                    // see report
                                    findViewById<AppCompatButton>(R.id.btnFinishLesson).text = context.resources.getString(R.string.see_report)
                                } else {
                                    findViewById<AppCompatButton>(R.id.btnFinishLesson).text = context.resources.getString(R.string.COS_SEC_LEN_ACT_button_text_four)
                                }
                                Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnFinishLesson), true)
                            } else {
                                Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnFinishLesson), false)
                            }
                        } else {
                            findViewById<AppCompatButton>(R.id.btnFinishLesson).text = context.resources.getString(R.string.COS_SEC_LEN_ACT_button_text_two)
                            Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnFinishLesson), true)
                        }
                    } else {
                        Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnFinishLesson), false)
                    }
                } else {
                    Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnFinishLesson), false)
                }
            }
        }

        /**
         * Forwards type so the host can tell a done section from an unfinished one.
         */
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.btnFinishLesson -> {
                    listener.onFinishClicked(type)
                }
            }
        }
    }
}
