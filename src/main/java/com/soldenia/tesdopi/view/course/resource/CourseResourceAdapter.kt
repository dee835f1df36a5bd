/*
 * Shows resource cards as pages, one page per CardItemList, and each page holds a nested vertical
 * RecyclerView backed by a CourseResourceCardAdapter built from that page's item. onBindViewHolder
 * tells the holder whether its position is the final one, so the jump button is hidden only there.
 * Clicks on that button go to the listener's onClickNext. The card lists and the user-activity map
 * are replaced together through updateList and read back through the getters, and updateList
 * itself calls no notify method.
 */
package com.soldenia.tesdopi.view.course.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.CardItemList
import com.soldenia.tesdopi.model.GetUserResourceActivitiesData

class CourseResourceAdapter(
    private val context: Context,
    private var cardLists: List<CardItemList>,
    private var userActivitiesMap: Map<String, GetUserResourceActivitiesData>,
    private val listener: CourseResourceAdapterListener
) : RecyclerView.Adapter<CourseResourceAdapter.CardListHolder>() {

    var enable = 0

    /**
     * The holder is its own click listener and registers it once in init, so rebinding a recycled
     * holder never stacks extra listeners on the button.
     */
    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private var adapterResource: CourseResourceCardAdapter? = null
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerViewResourceCard)

        init {
            itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).setOnClickListener(this)
        }

        fun bindCard(item: CardItemList, isLast: Boolean) {
            // A new inner adapter and layout manager are made on every bind, so a recycled page
            // shows only the newly bound item's cards and none from the page it showed before.
            adapterResource = CourseResourceCardAdapter(context, item)
            recyclerView.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapterResource
            // The last page has no "next" button
            if (isLast) {
                // Holders are recycled, so both branches are needed: a holder that hid the button
                // for the last page must show it again when it is reused for an earlier page.
                if (itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).visibility == View.VISIBLE) {
                    itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).visibility =
                        View.GONE
                }
            } else {
                if (itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).visibility == View.GONE) {
                    itemView.findViewById<AppCompatButton>(R.id.btnJumpPractice).visibility =
                        View.VISIBLE
                }
            }
        }

        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.btnJumpPractice -> listener.onClickNext()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        return CardListHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_resource_viewpager, parent, false))
    }

    override fun getItemCount(): Int {
        return cardLists.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        // With three lists, position 2 equals size - 1 and is bound with isLast true, while
        // positions 0 and 1 keep the button visible.
        if (position == cardLists.size - 1) {
            holder.bindCard(cardLists[position], true)
        } else {
            holder.bindCard(cardLists[position], false)
        }
    }

    /**
     * Both backing collections are swapped without notifying the RecyclerView, so the new size and
     * items appear only after a notify call refreshes the view.
     */
    fun updateList(questions: List<CardItemList>, userActivity: Map<String, GetUserResourceActivitiesData>) {
        cardLists = questions
        userActivitiesMap= userActivity
    }

    fun getCourseList(): List<CardItemList> = cardLists
    fun checkUserActivitiesSize(): Int = userActivitiesMap.size

    /**
     * Throws IndexOutOfBoundsException for a position outside cardLists.
     */
    fun getCourseData(position: Int): CardItemList = cardLists[position]
    /**
     * Returns null when the map has no entry for the id.
     */
    fun getUserActivities(id: String): GetUserResourceActivitiesData? = userActivitiesMap[id]

    interface CourseResourceAdapterListener {
        fun onClickNext()
    }
}
