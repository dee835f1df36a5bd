/*
 * Shows a lesson as a RecyclerView of cards and sends the learner's actions back to a host
 * listener. getItemViewType maps each item's runtime class to one of six constants,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item back and
 * passes it, with the list id, to that holder's bind. The practice holder rebuilds answer state
 * from userActivityData and runs an inner option adapter. The video holder loads metadata through
 * VimeoClient, and the end holder reports finishing. The public isLast flag, together with the
 * section and competency flags, decides which buttons the practice and end cards show.
 */
package com.soldenia.tesdopi.view.course.learn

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
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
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
import com.soldenia.tesdopi.helper.Utils.ensureVisibility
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
 * Each constructor value is read by one kind of card. userActivityData holds saved progress for
 * the practice card, and null means none. vimeoClient serves the video card, and fragmentManager
 * hosts the input bottom sheet. The three section and competency flags are read only by
 * EndCardHolder.
 */
class LearnCardAdapter(
    private val context: Context,
    private val cardItems: CardItemList,
    private val listener: MiddleManListener,
    private val vimeoClient: VimeoClient,
    private val fragmentManager: FragmentManager,
    private val userActivityData: GetUserActivitiesData?,
    private var isEnableFinishSection: Boolean,
    private var isSectionDone: Boolean,
    private val isCompetencyDone: Boolean
) : RecyclerView.Adapter<LearnCardAdapter.CardHolder<*>>() {

    /**
     * bind gets the item plus cardItems.id. Of the holders here, only VideoCardHolder uses that
     * id: it forwards it to onVideoClicked.
     */
    abstract class CardHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T, id: String)
    }

    /**
     * These view-type constants link getItemViewType to onCreateViewHolder. A new card class needs
     * a constant, a branch in both methods and a holder, or the else branches throw.
     */
    companion object {
        const val CARD_ACTIVITY_TITLE = 1
        const val CARD_CONTENT = 2
        const val CARD_SECTION_TITLE = 3
        const val CARD_PRACTICE = 4
        const val CARD_VIDEO = 5
        const val CARD_END = 6
    }

    val locale = LocaleHelper.getInstance()
    /**
     * Read during bind by PracticeCardHolder and EndCardHolder, so it has to be set before the
     * cards bind to have any effect.
     */
    var isLast = false
    /**
     * Points at the most recently bound practice holder, so the host can reach it for checkAnswer.
     * With several practice cards it keeps only the last one bound. Reading it before any practice
     * card has bound throws UninitializedPropertyAccessException.
     */
    lateinit var practiceCardHolder: PracticeCardHolder

    /**
     * Inflates without attaching (false), which lets RecyclerView add the view itself. Example:
     * view type 5 gives a VideoCardHolder over item_study_card_video.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder<*> {
        val holder = when (viewType) {
            CARD_ACTIVITY_TITLE -> ActivityTitleCardHolder(
                LayoutInflater.from(context).inflate(R.layout.item_study_card_activity_title, parent, false)
            )

            CARD_CONTENT -> ContentCardHolder(
                LayoutInflater.from(context).inflate(R.layout.item_study_card_content, parent, false)
            )

            CARD_SECTION_TITLE -> SectionTitleCardHolder(
                LayoutInflater.from(context).inflate(R.layout.item_study_card_section_title, parent, false)
            )

            CARD_PRACTICE -> PracticeCardHolder(
                LayoutInflater.from(context).inflate(R.layout.item_study_card_practice, parent, false)
            )

            CARD_VIDEO -> VideoCardHolder(
                LayoutInflater.from(context).inflate(R.layout.item_study_card_video, parent, false)
            )

            CARD_END -> EndCardHolder(
                LayoutInflater.from(context).inflate(R.layout.item_study_card_end, parent, false)
            )

            else -> throw IllegalArgumentException("Invalid view type")
        }
        return holder
    }

    override fun onBindViewHolder(holder: CardHolder<*>, position: Int) {
        // The same cardList index was classified in getItemViewType. Because of that, the casts
        // below match the holder type unless the list changes between the two calls.
        val item = cardItems.cardList[position]
        when (holder) {
            is ActivityTitleCardHolder -> holder.bind(item as CardItemActivityTitle, cardItems.id)
            is ContentCardHolder -> holder.bind(item as CardItemContent, cardItems.id)
            is SectionTitleCardHolder -> holder.bind(item as CardItemSectionTitle, cardItems.id)

            is PracticeCardHolder -> {
                holder.bind(item as CardItemPractice, cardItems.id)
                // Stored after bind, so the reference always points at a holder whose state has
                // just been restored.
                practiceCardHolder = holder
            }

            is VideoCardHolder -> holder.bind(item as CardItemVideo, cardItems.id)
            is EndCardHolder -> holder.bind(item as CardItemEnd, cardItems.id)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Example: a CardItemVideo at position 3 returns CARD_VIDEO (5). An item of any other class
     * throws, and the message includes its position.
     */
    override fun getItemViewType(position: Int) =
        when (cardItems.cardList[position]) {
            is CardItemActivityTitle -> CARD_ACTIVITY_TITLE
            is CardItemContent -> CARD_CONTENT
            is CardItemSectionTitle -> CARD_SECTION_TITLE
            is CardItemPractice -> CARD_PRACTICE
            is CardItemVideo -> CARD_VIDEO
            is CardItemEnd -> CARD_END
            else -> throw IllegalArgumentException("Invalid type of data at item: $position")
        }

    override fun getItemCount(): Int = cardItems.cardList.size

    inner class ActivityTitleCardHolder(itemView: View) : CardHolder<CardItemActivityTitle>(itemView) {
        override fun bind(item: CardItemActivityTitle, id: String) {
            // Looks up the title map by the current language code. A missing entry sets null text.
            itemView.findViewById<TextView>(R.id.textActivityTitle)
                .text = item.activityTitle[locale.language]
        }
    }

    inner class ContentCardHolder(itemView: View) : CardHolder<CardItemContent>(itemView) {
        override fun bind(item: CardItemContent, id: String) {
            // toString on a missing language entry gives the text "null" rather than an empty
            // view.
            itemView.findViewById<LoadingKatexView>(R.id.textContent)
                .setText(item.contents[locale.language].toString())
        }
    }

    inner class SectionTitleCardHolder(itemView: View) : CardHolder<CardItemSectionTitle>(itemView) {
        override fun bind(item: CardItemSectionTitle, id: String) {
            // Section number 0 leaves both text views untouched. Any other number is converted by
            // NumberHelper for the current language before display.
            if (item.number != 0) {
                val translatedIndexNum =
                    NumberHelper.getTranslatedIndexNum(item.number, locale.language)
                itemView.findViewById<TextView>(R.id.textNumber).text = translatedIndexNum
                itemView.findViewById<TextView>(R.id.textSectionTitle).text = item.sectionTitle
            }
        }
    }

    inner class PracticeCardHolder(itemView: View) : CardHolder<CardItemPractice>(itemView),
        LearnPracticeOptionAdapter.PracticeActionListener, View.OnClickListener,
        InputBottomSheetDialog.UserInputBottomSheetDialogListener {

        /**
         * The inner list that LearnPracticeOptionAdapter fills with the question's options.
         * bindInnerRecycler replaces its adapter and layout manager on every bind.
         */
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerViewOption)
        private var adapter: LearnPracticeOptionAdapter? = null
        /**
         * optionIndex -1 and input "" mean nothing chosen or typed. hasAnswered and
         * hasCheckedAnswer pick which of the three display states differentiateQuestionType
         * builds.
         */
        private var type = 0
        private var optionIndex = -1
        private var questionType = ""
        private var matchOptionIndex = -1
        private var input = ""
        private var isCorrectOption = false
        private var hasAnswered = false
        private var hasCheckedAnswer = false

        /**
         * The click listeners are set once per holder. onClick below tells the three buttons apart
         * by view id.
         */
        init {
            itemView.findViewById<ImageButton>(R.id.btnNext).setOnClickListener(this)
            itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).setOnClickListener(this)
            itemView.findViewById<AppCompatButton>(R.id.btnReport).setOnClickListener(this)
        }

        /**
         * Order matters. The question and solution text are set first, then answer state is
         * restored from userActivityData, then the buttons are adjusted, and last
         * differentiateQuestionType builds the answer area. That step reads textSolution, and the
         * inner adapter reads the restored flags.
         */
        override fun bind(item: CardItemPractice, id: String) {
            if (item.question.isNotEmpty()) {
                // The language entry is cast to a string map, and null falls back to an empty map.
                // A missing "solution" key therefore leaves empty text, which later hides
                // groupSolution.
                val solution = item.solution[locale.language] as HashMap<String, String>? ?: HashMap()
                itemView.findViewById<LoadingKatexView>(R.id.textSolution)
                    .setText(solution["solution"] ?: "")

                // The coin value is prefixed with a plus sign. For example, coin 5 shows "+5".
                itemView.findViewById<View>(R.id.layoutCoinCount)
                    .findViewById<TextView>(R.id.textCoinValue).text = "+%s".format(item.coin)

                itemView.findViewById<LoadingKatexView>(R.id.textQuestionText)
                    .setText(item.question[locale.language].toString())

                itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).text =
                    itemView.resources.getString(R.string.COS_SEC_LEN_ACT_button_text_one)
                itemView.findViewById<ConstraintLayout>(R.id.practiceLayout).ensureVisibility(true)
            } else {
                itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).text =
                    itemView.resources.getString(R.string.COS_SEC_LEN_ACT_button_text_five)
                itemView.findViewById<ConstraintLayout>(R.id.practiceLayout).ensureVisibility(false)
            }

            // No saved progress, so the card starts untouched with no option and no input.
            if (userActivityData == null) {
                hasAnswered = false
                hasCheckedAnswer = false
                optionIndex = -1
                input = ""
            } else {
                // isSelectOption marks an answer as saved, and hasCheckedAnswer becomes true only
                // when isQuestionDone is also set. For an "INPUT" question, optionIndex comes from
                // matchOptionIndex and the typed text is restored. For other types, optionIndex is
                // the selected option and input stays empty.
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
                    hasCheckedAnswer = false
                    optionIndex = -1
                    input = ""
                }
            }

            // Once answered, the jump button is hidden. Before that, the next button is hidden
            // instead.
            if (hasAnswered) itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice)
                .ensureVisibility(false)
            else itemView.findViewById<ImageButton>(R.id.btnNext).ensureVisibility(false)

            // On the last card the jump button is hidden too. The next button gets the tag
            // "NoShow" instead of a visibility change.
            if (this@LearnCardAdapter.isLast) {
                itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice)
                    .ensureVisibility(false)
                itemView.findViewById<ImageButton>(R.id.btnNext).tag = "NoShow"
            }

            // Called last because it relies on the state flags and the solution text set above.
            differentiateQuestionType(item, itemView)
        }

        /**
         * Called by the inner option adapter. Picking an option hides the jump button before the
         * index is passed to the host.
         */
        override fun onOptionClicked(index: Int) {
            itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).ensureVisibility(false)
            listener.onOptionClicked(index)
        }

        /**
         * The checked flag is set first, so a later rebind of this holder through
         * differentiateQuestionType rebuilds the checked view. For "INPUT", the input widgets are
         * replaced by one answer row showing the stored input, labelled with option index 1 and
         * marked correct or incorrect by isCorrect. Other types only relabel the answer list
         * header.
         */
        override fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean) {
            hasCheckedAnswer = true
            listener.onCheckAnswer(questionType, matchOptionIndex, isCorrect)
            if (questionType == "INPUT") {
                itemView.findViewById<Group>(R.id.groupInputQuestion).ensureVisibility(false)
                itemView.findViewById<Group>(R.id.groupAfterInputAnswer).ensureVisibility(false)
                itemView.findViewById<View>(R.id.layoutUserAnswer)
                    .findViewById<FrameLayout>(R.id.disableLayout).ensureVisibility(false)

                itemView.findViewById<Group>(R.id.groupUserInputAnswer).ensureVisibility(true)

                itemView.findViewById<Group>(R.id.groupAnswerList).ensureVisibility(true)
                itemView.findViewById<TextView>(R.id.textAnswerList).text =
                    context.resources.getString(R.string.COS_SEC_LEN_ACT_correct_answers)

                itemView.findViewById<View>(R.id.layoutUserAnswer).findViewById<TextView>(R.id.textOption).text =
                    QuestionHelper.getOptionIndex(1, locale.language)
                itemView.findViewById<View>(R.id.layoutUserAnswer)
                    .findViewById<KatexView>(R.id.textOptionAnswer).setText(input)
                if (isCorrect) {
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<ImageView>(R.id.imageIncorrect).ensureVisibility(false)
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<ImageView>(R.id.imageCorrect).ensureVisibility(true)
                } else {
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<ImageView>(R.id.imageCorrect).ensureVisibility(false)
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<ImageView>(R.id.imageIncorrect).ensureVisibility(true)
                }
            } else {
                itemView.findViewById<TextView>(R.id.textAnswerList).text =
                    context.resources.getString(R.string.COS_SEC_LEN_ACT_answers)
            }

            // The solution group appears only when the solution text set in bind is non-empty.
            if (itemView.findViewById<LoadingKatexView>(R.id.textSolution).text.isNullOrEmpty())
                itemView.findViewById<Group>(R.id.groupSolution).ensureVisibility(false)
            else itemView.findViewById<Group>(R.id.groupSolution).ensureVisibility(true)
        }

        /**
         * The next and jump buttons both move on through onNextClicked. A null view or an unknown
         * id does nothing.
         */
        override fun onClick(clickedView: View?) {
            when (clickedView?.id) {
                R.id.btnNext,
                R.id.btnJumpPractice -> listener.onNextClicked()

                R.id.btnReport -> {
                    listener.onReportClicked()
                }
            }
        }

        /**
         * Receives text from the InputBottomSheetDialog that this holder opened. The text is
         * shown, stored in the input field for checkAnswer and later rebinds, and then forwarded
         * to the host with the same callerId.
         */
        override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
            itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).ensureVisibility(false)
            itemView.findViewById<ImageView>(R.id.imageArrowDown).ensureVisibility(false)

            itemView.findViewById<Group>(R.id.groupAfterInputAnswer).ensureVisibility(true)
            itemView.findViewById<TextView>(R.id.textInputAnswer).text = input
            this.input = input

            listener.onUserInputSubmitted(callerId, input, isFirstTime)
        }

        /**
         * Builds one of three layouts. A checked answer shows the results and solution. An answer
         * that isn't checked yet shows the saved input, or for option types the answer list. An
         * untouched card shows the input prompt with an arrow, or the option list. questionType is
         * stored here, before bindInnerRecycler reads it.
         */
        private fun differentiateQuestionType(data: CardItemPractice, itemView: View) {
            questionType = data.type
            if (hasCheckedAnswer) {
                itemView.findViewById<Group>(R.id.groupAnswerList).ensureVisibility(true)
                if (itemView.findViewById<LoadingKatexView>(R.id.textSolution).text.isNullOrEmpty())
                    itemView.findViewById<Group>(R.id.groupSolution).ensureVisibility(false)
                else itemView.findViewById<Group>(R.id.groupSolution).ensureVisibility(true)

                // These steps match the "INPUT" branch of onCheckAnswer, so a rebound checked card
                // looks the same as one checked live. They also hide the arrow and clear the
                // answer row's frame background.
                if (questionType == "INPUT") {
                    itemView.findViewById<Group>(R.id.groupInputQuestion).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupAfterInputAnswer).ensureVisibility(false)
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<FrameLayout>(R.id.disableLayout).ensureVisibility(false)
                    itemView.findViewById<ImageView>(R.id.imageArrowDown).ensureVisibility(false)

                    itemView.findViewById<Group>(R.id.groupUserInputAnswer).ensureVisibility(true)
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<FrameLayout>(R.id.frameLayout).background = null
                    itemView.findViewById<TextView>(R.id.textAnswerList).text =
                        context.resources.getString(R.string.COS_SEC_LEN_ACT_correct_answers)

                    itemView.findViewById<View>(R.id.layoutUserAnswer).findViewById<TextView>(R.id.textOption).text =
                        QuestionHelper.getOptionIndex(1, locale.language)
                    itemView.findViewById<View>(R.id.layoutUserAnswer)
                        .findViewById<KatexView>(R.id.textOptionAnswer).setText(input)
                    if (isCorrectOption) {
                        itemView.findViewById<View>(R.id.layoutUserAnswer)
                            .findViewById<ImageView>(R.id.imageIncorrect).ensureVisibility(false)
                        itemView.findViewById<View>(R.id.layoutUserAnswer)
                            .findViewById<ImageView>(R.id.imageCorrect).ensureVisibility(true)
                    } else {
                        itemView.findViewById<View>(R.id.layoutUserAnswer)
                            .findViewById<ImageView>(R.id.imageCorrect).ensureVisibility(false)
                        itemView.findViewById<View>(R.id.layoutUserAnswer)
                            .findViewById<ImageView>(R.id.imageIncorrect).ensureVisibility(true)
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.textAnswerList).text =
                        context.resources.getString(R.string.COS_SEC_LEN_ACT_answers)
                }
            } else if (hasAnswered) {
                // Answered but not checked. For "INPUT", the typed answer is shown in
                // groupAfterInputAnswer, and tapping it reopens the bottom sheet for editing.
                itemView.findViewById<Group>(R.id.groupUserInputAnswer).ensureVisibility(false)
                itemView.findViewById<ImageView>(R.id.imageArrowDown).ensureVisibility(false)
                if (data.type == "INPUT") {
                    itemView.findViewById<Group>(R.id.groupAnswerList).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupAfterInputAnswer).ensureVisibility(true)
                    itemView.findViewById<Group>(R.id.groupInputQuestion).ensureVisibility(true)
                    itemView.findViewById<TextView>(R.id.textInputAnswer).text = input
                    // Tapping the answer area opens the bottom sheet. bindingAdapterPosition is
                    // sent as a string callerId, and this holder receives the result through
                    // onUserInputSubmitted.
                    itemView.findViewById<View>(R.id.clickViewInputAnswer)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // This local input shadows the holder's input field. It is
                                // pre-filled only while the answer text view is visible; otherwise
                                // null is passed.
                                var input: String? = null
                                if (itemView.findViewById<TextView>(R.id.textInputAnswer).isVisible)
                                    input =
                                        itemView.findViewById<TextView>(R.id.textInputAnswer).text.toString()

                                InputBottomSheetDialog(
                                    "",
                                    "",
                                    input,
                                    bindingAdapterPosition.toString(),
                                    this@PracticeCardHolder
                                ).show(fragmentManager, "supportFragmentManager")
                            }
                        })
                } else {
                    itemView.findViewById<Group>(R.id.groupAfterInputAnswer).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupInputQuestion).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupAnswerList).ensureVisibility(true)
                    itemView.findViewById<TextView>(R.id.textAnswerList).text =
                        context.resources.getString(R.string.COS_SEC_LEN_ACT_sub_title_two)
                }
            } else {
                // Nothing answered yet. For "INPUT", the empty input prompt and arrow are shown,
                // with the same bottom-sheet click handling as the answered case.
                itemView.findViewById<Group>(R.id.groupUserInputAnswer).ensureVisibility(false)
                itemView.findViewById<Group>(R.id.groupAfterInputAnswer).ensureVisibility(false)
                if (data.type == "INPUT") {
                    itemView.findViewById<Group>(R.id.groupAnswerList).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupInputQuestion).ensureVisibility(true)
                    itemView.findViewById<ImageView>(R.id.imageArrowDown).ensureVisibility(true)
                    itemView.findViewById<View>(R.id.clickViewInputAnswer)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                var input: String? = null
                                if (itemView.findViewById<TextView>(R.id.textInputAnswer).isVisible)
                                    input =
                                        itemView.findViewById<TextView>(R.id.textInputAnswer).text.toString()

                                InputBottomSheetDialog(
                                    "",
                                    "",
                                    input,
                                    bindingAdapterPosition.toString(),
                                    this@PracticeCardHolder
                                ).show(fragmentManager, "supportFragmentManager")
                            }
                        })
                } else {
                    itemView.findViewById<ImageView>(R.id.imageArrowDown).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupInputQuestion).ensureVisibility(false)
                    itemView.findViewById<Group>(R.id.groupAnswerList).ensureVisibility(true)
                    itemView.findViewById<TextView>(R.id.textAnswerList).text =
                        context.resources.getString(R.string.COS_SEC_LEN_ACT_sub_title_two)
                }
            }
            // The inner list is built on every branch, after questionType is known.
            bindInnerRecycler(data)
        }

        /**
         * A fresh option adapter is created on each bind. It receives the restored optionIndex and
         * hasCheckedAnswer, so the inner list shows the saved selection and checked state for
         * whichever item the holder now holds.
         */
        private fun bindInnerRecycler(data: CardItemPractice) {
            adapter = LearnPracticeOptionAdapter(
                context,
                data.options,
                this,
                questionType,
                optionIndex,
                hasCheckedAnswer
            )
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapter
        }

        /**
         * Called from outside, for example through practiceCardHolder. For "INPUT" it first shows
         * groupAnswerList, then passes the question type and current input to the option adapter.
         * Before the first bind the adapter is null and the call does nothing.
         */
        fun checkAnswer() {
            if (questionType == "INPUT") itemView.findViewById<Group>(R.id.groupAnswerList)
                .ensureVisibility(true)
            adapter?.checkAnswer(questionType, input)
        }
    }

    inner class VideoCardHolder(itemView: View) : CardHolder<CardItemVideo>(itemView) {
        val locale = LocaleHelper.getInstance()
        /**
         * Holds the URI of the current item's fetch. null means no video is bound, so any callback
         * still pending is ignored.
         */
        private var boundUri: String? = null
        override fun bind(item: CardItemVideo, id: String) {

            // A missing or empty URL for the current language hides the video frame and skips the
            // network fetch.
            if (item.mediaUrl[LocaleHelper.getInstance().language].isNullOrEmpty()) {
                itemView.findViewById<FrameLayout>(R.id.videoLayout).ensureVisibility(false)
                boundUri = null
            } else {
                itemView.findViewById<FrameLayout>(R.id.videoLayout).ensureVisibility(true)
                // The language entry is appended to "/videos/". For example, "12345" becomes
                // "/videos/12345".
                val uri = "/videos/" + item.mediaUrl[LocaleHelper.getInstance().language] as String
                boundUri = uri
                // The previous item's click handler is removed, so a tap before this fetch
                // succeeds does nothing.
                itemView.findViewById<FrameLayout>(R.id.mediaContainer).setOnClickListener(null)
                vimeoClient.fetchNetworkContent(
                    uri,
                    object : ModelCallback<Video>(Video::class.java) {
                        override fun success(video: Video?) {
                            // Protects against recycling. If the holder was rebound to another
                            // item before this response arrived, boundUri no longer matches, and
                            // the late result won't overwrite the new card.
                            if (boundUri != uri) return
                            // A null video or missing duration shows a duration of 0.
                            itemView.findViewById<TextView>(R.id.textVideoDuration).text =
                                NumberHelper.getReadableVideoDuration(video?.duration ?: 0)
                            // First thumbnail in one of the supported widths
                            val vimeoUrl = video?.pictures?.sizes?.firstOrNull {
                                // Takes the first thumbnail whose width is one of these four. For
                                // example, sizes 295, 640 and 1280 give the 640 link. If none
                                // match, Glide gets an empty string and keeps the placeholder.
                                when (it.width) {
                                    640, 960, 1280, 1920 -> true
                                    else -> false
                                }
                            }?.link ?: ""
                            itemView.findViewById<ImageView>(R.id.imagePlaceHolder)
                                .ensureVisibility(true)
                            Glide.with(itemView.context)
                                .load(vimeoUrl)
                                .placeholder(R.drawable.bg_placeholder_640x360_black)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(itemView.findViewById<ImageView>(R.id.imagePlaceHolder))

                            // Picks the first file whose quality string is "hls". Without one, an
                            // empty URL is passed to onVideoClicked.
                            val videoUrl =
                                video?.files?.find { it.quality.toString() == "hls" }?.link ?: ""
                            // The handler hands the host the stream URL, the list id and both
                            // container views.
                            itemView.findViewById<FrameLayout>(R.id.mediaContainer)
                                .setOnClickListener {
                                    listener.onVideoClicked(
                                        videoUrl,
                                        id,
                                        itemView.findViewById(R.id.mediaContainer),
                                        itemView.findViewById(R.id.mediaContainerBackground)
                                    )
                                }
                        }

                        // A failed fetch shows a long Toast with a fixed message.
                        override fun failure(error: VimeoError?) {
                            Toast.makeText(
                                itemView.context,
                                "មានបញ្ហាក្នុងការទាញយកវីដេអូ!",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                )
            }
        }
    }

    inner class EndCardHolder(itemView: View) : CardHolder<CardItemEnd>(itemView), View.OnClickListener {
        /**
         * The value passed to onFinishLesson. It starts at 0 and is set to 1 only when the last
         * card's section is done.
         */
        var type = 0
        init {
            itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).setOnClickListener(this@EndCardHolder)
        }

        /**
         * Four cases. When not last, the button is hidden. When last and the section is done, type
         * becomes 1 and the label is see_report if the competency is also done, otherwise
         * text_four. When last, not done and finishing is enabled, the button is made visible.
         * Otherwise the button stays shown but is disabled.
         */
        override fun bind(item: CardItemEnd, id: String) {
            if (isLast) {
                if (isSectionDone) {
                    type = 1
                    if (isCompetencyDone) itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).text =
                        itemView.context.resources.getString(R.string.see_report)
                    else itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).text =
                        itemView.context.resources.getString(R.string.COS_SEC_LEN_ACT_button_text_four)
                } else if (isEnableFinishSection) itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson)
                    .ensureVisibility(true)
                else {
                    // Removing the click listener and the state animator makes taps do nothing.
                    // The gray text and tinted rounded background make the button look disabled.
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson)
                        .setOnClickListener(null)
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson)
                        .stateListAnimator = null
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson)
                        .setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_500))
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson)
                        .background = ContextCompat.getDrawable(itemView.context, R.drawable.bg_corner_radius_30dp)
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).background.setTint(
                        ContextCompat.getColor(itemView.context, R.color.gray_300)
                    )
                }
            } else {
                itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).ensureVisibility(false)
            }
        }

        /**
         * The id check keeps the handler tied to btnFinishLesson. The current type is sent to the
         * host.
         */
        override fun onClick(clickedView: View?) {
            when (clickedView?.id) {
                R.id.btnFinishLesson -> {
                    this@LearnCardAdapter.listener.onFinishLesson(type)
                }
            }
        }
    }

    /**
     * The host's side of every card action. Practice callbacks pass through PracticeCardHolder,
     * onVideoClicked comes from VideoCardHolder, and onFinishLesson comes from EndCardHolder.
     */
    interface MiddleManListener {
        fun onFinishLesson(type: Int)

        fun onVideoClicked(
            mediaUrl: String,
            id: String,
            mediaContainer: FrameLayout,
            mediaContainerBackground: View
        )

        fun onOptionClicked(index: Int)

        fun onNextClicked()

        /**
         * For "INPUT" questions, PracticeCardHolder changes its own views after making this call.
         */
        fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean)

        fun onReportClicked()

        /**
         * callerId is the card's adapter position as a string, taken when the bottom sheet opened.
         */
        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
    }
}
