/*
 * Shows review cards in a RecyclerView, one per ReviewActivityData, each with a title and content
 * in the language LocaleHelper reports and, when the card carries a question, a nested list of
 * answer options. onBindViewHolder passes each row to bindCard, which reads cardLists, converts
 * the question map into org.json objects through Gson and hands the options to a
 * ReviewCardPracticeOptionLearnAdapter. Picking an option calls back into the holder, which shows
 * the check button and stores the result on this adapter. Pressing check grades the options,
 * reports the stored result to the listener and reveals the solution text. updateList only swaps
 * the references, so rows already bound keep their content until they are bound again.
 */
package com.soldenia.tesdopi.view.review

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.soldenia.tesdopi.model.ReviewActivityData
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * The listener receives the check-answer and finish-lesson events raised by every holder;
 * userActivitiesMap is only read through getUserActivities.
 */
class ReviewCardAdapter(private val context: Context,
                        private var cardLists: List<ReviewActivityData>,
                        private var userActivitiesMap: Map<String, GetUserActivitiesData>,
                        private val listener: ReviewCardActivity
) : RecyclerView.Adapter<ReviewCardAdapter.CardListHolder>() {
    /**
     * isCorrection and choosePosition live on the adapter, not on each holder, so every option
     * click overwrites them for all cards.
     */
    var enable: Int = 0

    var isCorrection: Boolean = false
    var choosePosition: Int = -1

    interface LearnAdapterListener {
        fun onCheckAnswer(isCorrect: Boolean)
        fun onFinishLesson()
        fun onNextClicked()
        fun onOptionClicked(position: Int)
    }

    /**
     * Every row inflates the same layout, and viewType is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CardListHolder(
            inflater.inflate(
                R.layout.item_review_lesson_activity,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return cardLists.size
    }

    /**
     * Only the final index gets isLast set to true: with 5 cards, only position 4 is bound as the
     * last one and shows the finish button.
     */
    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        if (position == cardLists.size - 1) {
            holder.bindCard(position, true)
        } else {
            holder.bindCard(position, false)
        }
    }

    fun updateList(
        questions: List<ReviewActivityData>,
        userActivity: Map<String, GetUserActivitiesData>
    ) {
        this.cardLists = questions
        this.userActivitiesMap = userActivity
    }

    /**
     * Indexes cardLists directly, so a position outside 0 until getItemCount() throws.
     */
    fun getCourseData(position: Int): ReviewActivityData {
        return cardLists[position]
    }

    /**
     * Returns null when the id has no entry in the map.
     */
    fun getUserActivities(id: String): GetUserActivitiesData? {
        return this.userActivitiesMap[id]
    }

    /**
     * As an inner class the holder reads the adapter's cardLists and listener and writes its
     * isCorrection and choosePosition. It also acts as the nested option adapter's callback.
     */
    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        ReviewCardPracticeOptionLearnAdapter.PracticeActionListener {

        val locale: LocaleHelper = LocaleHelper.getInstance()
        private val reviewRecyclerViewChooseAnswer: RecyclerView = view.findViewById(R.id.reviewRecyclerViewChooseAnswer)
        private var adapter: ReviewCardPracticeOptionLearnAdapter? = null
        /**
         * Parsed "translate" object of the bound card's question; it supplies both the question
         * title and the solution text for the current language.
         */
        private var solutionData: JSONObject? = null
        /**
         * Set on each bind so that clicks handled later know whether this row is the final card.
         */
        private var isLastPosition: Boolean = false

        /**
         * Listeners are attached once per holder rather than on each bind, so recycling a holder
         * does not add more listeners.
         */
        init {
            itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer).setOnClickListener(this)
            itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            when(v?.id){
                // The button hides itself before grading, so the same card cannot be checked twice
                // through this button.
                R.id.btnCheckAnswer->{
                    itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer).visibility = View.GONE
                    (reviewRecyclerViewChooseAnswer.adapter as ReviewCardPracticeOptionLearnAdapter).checkAnswer()
                    // isCorrection is whatever the most recent onOptionClicked stored, from any
                    // card.
                    listener.onCheckAnswer(isCorrection)
                    // solutionData belongs to the card bound to this holder. org.json's
                    // getJSONObject throws when the language key is missing, and the fallback to
                    // "" covers only a null solutionData.
                    val solution = solutionData?.getJSONObject(locale.getLanguage())?.getString("solution") ?: ""

                    // The solution panel appears only for a non-empty solution; otherwise it stays
                    // collapsed.
                    if(solution.isNotEmpty()){
                        itemView.findViewById<LinearLayout>(R.id.layoutSolution).visibility = View.VISIBLE
                        itemView.findViewById<LoadingKatexView>(R.id.solutionValue).setText(solution)
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.layoutSolution).visibility = View.GONE
                    }

                    // On the last card, onOptionClicked hid the finish button, and checking the
                    // answer shows it again.
                    if(isLastPosition){
                        itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).visibility = View.VISIBLE
                    }
                }R.id.btnFinishLesson->{
                    listener.onFinishLesson()
                }
            }
        }

        fun bindCard(position: Int, isLast: Boolean) {
            isLastPosition = isLast
            // Holders are recycled, so the solution panel revealed for an earlier card is
            // collapsed before the new data is shown.
            itemView.findViewById<LinearLayout>(R.id.layoutSolution).visibility = View.GONE

            val data = cardLists[position]

            // The finish button's visibility follows isLast, and it is only written when it
            // differs from the target value.
            if (isLast) {
                if (itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).visibility == View.GONE)
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).visibility =
                        View.VISIBLE
            } else {
                if (itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).visibility == View.VISIBLE)
                    itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).visibility =
                        View.GONE

            }
            // translate is keyed by language code. A missing language or a missing key gives an
            // empty title or empty content.
            itemView.findViewById<TextView>(R.id.title).text =
                (data.translate[locale.getLanguage()])?.get("title") ?: ""
            itemView.findViewById<LoadingKatexView>(R.id.contentValue).setText((data.translate[locale.getLanguage()])?.get("content") ?: "")

            // A card with an empty question map hides the whole answer block, including the
            // question text and the coin area.
            if(data.question.isNotEmpty()){
                itemView.findViewById<LinearLayout>(R.id.layoutChooseAnswer).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvQuestion).visibility = View.VISIBLE
                itemView.findViewById<FrameLayout>(R.id.layoutCoin).visibility = View.VISIBLE
                itemView.findViewById<LoadingKatexView>(R.id.questionValue).visibility = View.VISIBLE
                // The Gson round trip turns the map's untyped values into JSONArray and JSONObject
                // instances, which the nested adapter and getJSONObject work with.
                val options = JSONArray(Gson().toJson(data.question["options"]))
                solutionData = JSONObject(Gson().toJson(data.question["translate"]))

                itemView.findViewById<LoadingKatexView>(R.id.questionValue).setText(solutionData?.getJSONObject(locale.getLanguage())?.getString("title") ?: "")
                // A fresh nested adapter is built on every bind, so option state from the card
                // this holder showed before is not reused.
                adapter = ReviewCardPracticeOptionLearnAdapter(context, options, this)
                reviewRecyclerViewChooseAnswer.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                reviewRecyclerViewChooseAnswer.adapter = adapter

            } else {
                itemView.findViewById<LinearLayout>(R.id.layoutChooseAnswer).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tvQuestion).visibility = View.GONE
                itemView.findViewById<FrameLayout>(R.id.layoutCoin).visibility = View.GONE
                itemView.findViewById<LoadingKatexView>(R.id.questionValue).visibility = View.GONE
            }

        }

        /**
         * Called by the nested adapter when an option is picked. It shows the check button,
         * records the pick on the adapter, and on the last card hides the finish button until the
         * answer is checked.
         */
        override fun onOptionClicked(position: Int, isCorrect: Boolean) {
            itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer).visibility = View.VISIBLE
            isCorrection = isCorrect;
            choosePosition= position;

            if(isLastPosition){
                itemView.findViewById<AppCompatButton>(R.id.btnFinishLesson).visibility = View.GONE
            }
        }

    }
}
