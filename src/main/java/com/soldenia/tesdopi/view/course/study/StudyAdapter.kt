/*
 * Shows one page per CardItemList, each page holding a nested vertical RecyclerView driven by a
 * StudyCardAdapter that is built when the page binds. The outer adapter keeps the card list and a
 * map of user activity keyed by card id, and reads both at bind time; updateList swaps them. Each
 * page holder acts as its StudyCardAdapter's listener. It toggles its own check-answer button and
 * passes practice events to the optional practice listener and all other events to the required
 * default listener. Pressing the check-answer button sends grading back to the inner adapter's
 * practiceCardHolder.
 */
package com.soldenia.tesdopi.view.course.study

import android.content.Context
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

class StudyAdapter(
    private val context: Context,
    private var cardLists: List<CardItemList>,
    private var userActivitiesMap: Map<String,GetUserActivitiesData>,
    private val hasCompetency: Boolean,
    private val isEnableFinishSection: Boolean,
    private val isSectionDone: Boolean,
    private val isCompetencyDone: Boolean,
    private val isEnableReport: Boolean,
    private val listenerDefault: StudyAdapterDefaultListener,
    private val listenerPractice: StudyAdapterPracticeListener?,
    private val vimeoClient: VimeoClient,
    private val fragmentManager: FragmentManager
) : RecyclerView.Adapter<StudyAdapter.CardListHolder>(){
    var enable = 0
    private val TAG: String = "StudyAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_study_viewpager, parent,false)

        return CardListHolder(view)
    }

    override fun getItemCount(): Int {
        return cardLists.size
    }

    /**
     * Only the final position passes true. With 5 cards, only position 4 marks its inner adapter
     * as last.
     */
    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        if (position == cardLists.size-1){
            holder.bindCard(cardLists[position], true)
        }else{
            holder.bindCard(cardLists[position], false)
        }
    }

    /**
     * Only the references are replaced and observers are not notified, so pages stay as they are
     * until something rebinds them.
     */
    fun updateList(questions: List<CardItemList>,userActivity: Map<String, GetUserActivitiesData>){
        this.cardLists = questions
        this.userActivitiesMap = userActivity
    }

    fun getCourseList() : List<CardItemList>{
        return cardLists
    }
    fun getCourseData(position: Int) : CardItemList{
        return cardLists[position]
    }
    /**
     * Returns null when no activity has been recorded for that card id.
     */
    fun getUserActivities(id: String) : GetUserActivitiesData?{
        return userActivitiesMap[id]
    }
    fun checkUserActivitiesSize() : Int{
        return userActivitiesMap.size
    }
    /**
     * This is the share of cards that have an activity entry. For example, 3 entries over 4 cards
     * gives 0.75. With an empty card list, the double division yields NaN or Infinity rather than
     * throwing.
     */
    fun getSectionProgress() : Double{
        return userActivitiesMap.size.toDouble()/cardLists.size
    }

    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view), StudyCardAdapter.MiddleManListener, View.OnClickListener{
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerViewLearnCard) as RecyclerView
        /**
         * A new adapter replaces this one on every bind. onClick reads the RecyclerView's current
         * adapter instead of this field.
         */
        private var adapter: StudyCardAdapter? = null
        init {
            // The click listener is set once per holder because holders are reused across
            // positions.
            itemView.findViewById<AppCompatButton>(R.id.btnCheckAnswer).setOnClickListener(this)
        }

        fun bindCard(item: CardItemList, isLast: Boolean) {

            // Check button is shown only when an option is selected but the question isn't done yet
            if(userActivitiesMap[item.id] != null && userActivitiesMap[item.id]!!.isSelectOption && !userActivitiesMap[item.id]!!.isQuestionDone){
                Utils.ensureVisibility(itemView.findViewById(R.id.btnCheckAnswer), true)
            }else{
                Utils.ensureVisibility(itemView.findViewById(R.id.btnCheckAnswer), false)
            }

            // A fresh inner adapter and layout manager are made on each bind. It receives this
            // card's activity, which is null if none is recorded, along with the shared section
            // flags.
            adapter = StudyCardAdapter(context, item, this, vimeoClient, fragmentManager,
                userActivitiesMap[item.id],hasCompetency,isEnableFinishSection,isSectionDone,isCompetencyDone,isEnableReport)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter

            // The last-card flag is applied after the adapter has been attached to the
            // RecyclerView.
            if (isLast) adapter?.isLast = true
        }

        /**
         * Selecting an option shows the check button right away, without waiting for a rebind.
         */
        override fun onOptionClicked(position: Int) {
            Utils.ensureVisibility(itemView.findViewById(R.id.btnCheckAnswer), true)
            listenerPractice?.onOptionClicked(position)
        }
        override fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean) {
            listenerPractice?.onCheckAnswer(questionType, matchOptionIndex, isCorrect)
        }

        override fun onNextClicked() {
            listenerPractice?.onNextClicked()
        }
        /**
         * Finish, video and report events go to the non-null default listener. Practice events are
         * dropped when listenerPractice is null.
         */
        override fun onFinishClicked(type: Int) {
            listenerDefault.onFinishClicked(type)
        }

        override fun onVideoClicked(mediaUrl: String, mediaId: String, mediaContainer: FrameLayout, mediaContainerBackground : View) {
            listenerDefault.onVideoClicked(mediaUrl, mediaId, mediaContainer, mediaContainerBackground)
        }

        override fun onReportClicked() {
            listenerDefault.onReportClicked()
        }

        /**
         * Submitting typed input also reveals the check button before forwarding.
         */
        override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
            Utils.ensureVisibility(itemView.findViewById(R.id.btnCheckAnswer), true)
            listenerPractice?.onUserInputSubmitted(callerId, input, isFirstTime)
        }
        override fun onClick(v: View?) {
            when (v?.id){
                R.id.btnCheckAnswer -> {
                    // The check button hides itself first. The next button appears only if its tag
                    // is "Show", and then grading runs. The cast depends on bindCard having
                    // installed a StudyCardAdapter.
                    Utils.ensureVisibility(itemView.findViewById(R.id.btnCheckAnswer), false)
                    if (itemView.findViewById<ImageButton>(R.id.btnNext).tag == "Show") Utils.ensureVisibility(itemView.findViewById(R.id.btnNext), true)
                    (recyclerView.adapter as StudyCardAdapter).practiceCardHolder.checkAnswer()

                }
            }
        }
    }
    /**
     * These are the callbacks every screen using this adapter must handle.
     */
    interface StudyAdapterDefaultListener {
        fun onVideoClicked(mediaUrl: String, mediaId: String, mediaContainer: FrameLayout, mediaContainerBackground: View)
        fun onFinishClicked(type: Int)
        fun onReportClicked()
    }
    /**
     * These are the practice-only callbacks; they may be absent, since the listener is nullable.
     */
    interface StudyAdapterPracticeListener {
        fun onOptionClicked(position: Int)
        fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean)
        fun onNextClicked()
        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
    }
}
