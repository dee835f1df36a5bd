/*
 * Shows leaderboard entries as rows in a RecyclerView. onCreateViewHolder inflates the item
 * layout, and onBindViewHolder passes the context, the entry and a displayed rank to
 * ViewHolder.bind, which looks up each child view and fills it. updateList replaces the whole
 * backing list and redraws every row.
 */
package com.soldenia.tesdopi.view.mycourse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.UserLeaderboard

class MyCourseLeaderboardAdapter (
    private val context: Context,
    private var list: List<UserLeaderboard>
) :
    RecyclerView.Adapter<MyCourseLeaderboardAdapter.ViewHolder> () {
        class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The display name is the last name, then the first name. The avatar is found at runtime
         * by treating item.avatar as a drawable resource name, and getIdentifier returns 0 when no
         * drawable has that name.
         */
        fun bind(context: Context ,item: UserLeaderboard, rank: Int) {
            val name = "${item.lastName} ${item.firstName}"
            val resourceId = context.resources.getIdentifier(item.avatar, "drawable", context.packageName)
            itemView.findViewById<TextView>(R.id.tvRank).apply {
                text = NumberHelper.getTranslatedIndexNumWithDot(rank, LocaleHelper.getInstance().language)
            }
            itemView.findViewById<ImageView>(R.id.imgAvatar).apply {
                setImageResource(resourceId)
            }
            // The text appearance is set in both branches because RecyclerView reuses holders. A
            // row recycled from the user's bold row would otherwise stay bold.
            if (item.isUser) {
                itemView.findViewById<TextView>(R.id.tvName).apply {
                    TextViewCompat.setTextAppearance(this, R.style.NotoSans_BoldTextViewText)
                    // The user's own row wraps the name in the mycourse_leaderboard_indicator
                    // string instead of showing it bare.
                    text = context.resources.getString(R.string.mycourse_leaderboard_indicator,name)
                }
            } else {
                itemView.findViewById<TextView>(R.id.tvName).apply {
                    TextViewCompat.setTextAppearance(this, R.style.NotoSans_RegularTextViewText)
                    text = name
                }
            }
            itemView.findViewById<TextView>(R.id.tvCoin).apply {
                text = item.totalCoin.toString()
            }
            // The premium badge is shown or hidden on every bind from isPremium, so a recycled row
            // does not keep the previous entry's badge state.
            itemView.findViewById<View>(R.id.imgProfilePremium).apply {
                Utils.ensureVisibility(this, item.isPremium)
            }

        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The shown rank is the position plus 4, so position 0 is labelled 4 and position 5 is
        // labelled 9.
        holder.bind(context ,list[position], (position+4))
    }


    override fun getItemCount(): Int {
        return list.size
    }

    // Function to update list items
    fun updateList(newList: List<UserLeaderboard>) {
        list = newList
        notifyDataSetChanged()
    }
}
