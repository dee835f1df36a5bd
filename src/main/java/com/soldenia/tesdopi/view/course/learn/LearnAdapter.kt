/*
 * Shows a vertical list of study cards, one row per CardItemList. Each row holds a check-answer
 * button, a next button and a nested RecyclerView. Every time a row is bound, a new
 * LearnCardAdapter is built for that row's card. Which controls a row shows depends on the
 * user-activity record looked up by the card's id. Events from the nested adapter reach the row
 * holder, which forwards each one to the LearnAdapterListener passed in at construction.
 */
package com.soldenia.tesdopi.view.course.learn

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.GetUserActivitiesData
import com.vimeo.networking.VimeoClient

class LearnAdapter(
    private val context: Context,
    private var cardLists: List<CardItemList>,
    private var userActivitiesMap: Map<String, GetUserActivitiesData>,
    private val isSectionDone: Boolean,
    private val isCompetencyDone: Boolean,
    private val listener: LearnAdapterListener,
    private val vimeoClient: VimeoClient,
    private val fragmentManager: FragmentManager
) : RecyclerView.Adapter<LearnAdapter.CardListHolder>() {

    var enable = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_study_viewpager, parent, false)
        return CardListHolder(view)
    }

    override fun getItemCount(): Int = cardLists.size

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        // Only the final index is marked as last. With 5 cards, position 4 gets true and positions
        // 0 to 3 get false.
        if (position == cardLists.size.minus(1))
            holder.bindCard(cardLists[position], true)
        else
            holder.bindCard(cardLists[position], false)
    }

    /**
     * Stands between the nested LearnCardAdapter and the outer listener, and adjusts the row's
     * buttons as events pass through.
     */
    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view), LearnCardAdapter.MiddleManListener, View.OnClickListener {

        private var adapter: LearnCardAdapter? = null
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerViewLearnCard)

        init {
            itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer).setOnClickListener(this)
        }

        fun bindCard(item: CardItemList, isLast: Boolean) {
            // The check button is shown only when an activity record exists for the card, an
            // option has been selected and the question is not yet done. A card with no record
            // hides the button.
            if(userActivitiesMap[item.id] != null && userActivitiesMap[item.id]?.isSelectOption == true && userActivitiesMap[item.id]?.isQuestionDone != true){
                Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer),true)
            } else {
                Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer),false)
            }
            Log.d("LearnAdapter",true.toString())
            Log.d("LearnAdapter",cardLists.lastIndex.toString())
            // A new inner adapter is created on each bind, so nested state is not kept when a
            // recycled row is rebound. The activity record passed in may be null.
            adapter =
                LearnCardAdapter(
                    context,
                    item,
                    this,
                    vimeoClient,
                    fragmentManager,
                    userActivitiesMap[item.id],
                    true,
                    isSectionDone,
                    isCompetencyDone
                )
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapter

            // This runs after the adapter is created, so it marks the new instance. Non-last rows
            // keep LearnCardAdapter's own default.
            if (isLast)
                adapter?.isLast = true
        }

        /**
         * Selecting an option shows the check button before the event is forwarded, so the user
         * can then submit.
         */
        override fun onOptionClicked(position: Int) {
            Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer),true)
            listener.onOptionClicked(position)
        }

        override fun onNextClicked() {
            listener.onNextClicked()
        }

        override fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect:Boolean) {
            listener.onCheckAnswer(questionType, matchOptionIndex, isCorrect)
        }

        override fun onFinishLesson(type: Int) {
            listener.onFinishLesson(type)
        }

        override fun onVideoClicked(
            mediaUrl: String,
            mediaId: String,
            mediaContainer: FrameLayout,
            mediaContainerBackground: View
        ) {
            listener.onVideoClicked(mediaUrl,mediaId,mediaContainer,mediaContainerBackground)
        }

        override fun onReportClicked() {
            listener.onReportClicked()
        }

        /**
         * Text input shows the check button in the same way an option selection does.
         */
        override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
            Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer),true)
            listener.onUserInputSubmitted(callerId,input,isFirstTime)
        }

        /**
         * Hides the check button and shows the next button only when its tag equals "Show". It
         * then asks the nested card holder to grade the answer. The cast holds because bindCard
         * always attaches a LearnCardAdapter.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.btnCheckAnswer -> {
                    Utils.ensureVisibility(itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer),false)
                    val button: ImageButton = itemView.findViewById(R.id.btnNext)
                    if (button.tag == "Show") {
                        Utils.ensureVisibility(itemView.findViewById<ImageButton>(R.id.btnNext),true)
                    }
                    ((recyclerView.adapter) as LearnCardAdapter).practiceCardHolder
                        .checkAnswer()
                }
            }
        }

    }

    /**
     * Replaces both the card list and the activity map, but notifies no observers. Callers must
     * refresh the adapter before the rows show the new data.
     */
    fun updateList(
        questions: List<CardItemList>,
        userActivity: Map<String, GetUserActivitiesData>
    ) {
        this.cardLists = questions
        this.userActivitiesMap = userActivity
    }

    fun getCourseList() = cardLists

    /**
     * Throws for a position outside 0 until the list size.
     */
    fun getCourseData(position: Int) = cardLists[position]

    /**
     * Returns null when no activity is stored for the id.
     */
    fun getUserActivities(id: String) = userActivitiesMap[id]

    fun checkUserActivitiesSize() = userActivitiesMap.size

    /**
     * Receives every event the holders forward from the nested card adapters.
     */
    interface LearnAdapterListener {
        fun onVideoClicked(
            mediaUrl: String,
            mediaId: String,
            mediaContainer: FrameLayout,
            mediaContainerBackground: View
        )

        fun onReportClicked()
        fun onOptionClicked(position: Int)
        fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean)
        fun onNextClicked()
        fun onFinishLesson(type: Int)
        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
    }

}
