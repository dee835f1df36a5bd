/*
 * Shows a list of notification groups as rows, each with the group's title in the current language
 * above a nested vertical list of that group's notifications. onBindViewHolder passes the group at
 * each position to the holder, which sets the title and then builds a fresh inner list for the
 * group's notifications.
 */
package com.soldenia.tesdopi.view.notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.Notification
import com.soldenia.tesdopi.model.NotificationGroup

class NotificationGroupAdapter(
    private val context: Context,
    private var notifications: List<NotificationGroup>
) : RecyclerView.Adapter<NotificationGroupAdapter.CardListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification_group, parent, false)
        return CardListHolder(view)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        holder.bindCard(notifications[position])
    }

    /**
     * Inner class so it can reach the adapter's context for the nested list.
     */
    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView = itemView.findViewById(R.id.tvTitle)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)

        fun bindCard(item: NotificationGroup) {
            val lang = LocaleHelper.getInstance().language
            // The title map is keyed by language code, and each entry is a map whose "title" key
            // holds the text; a missing language or key leaves the title empty.
            val titleDynamic = item.title[lang] as HashMap<String, String>?
            title.text = titleDynamic?.let { it["title"] } ?: ""
            bindInnerRecycler(item.list)
        }

        private fun bindInnerRecycler(item: List<Notification>){
            // A new adapter and layout manager are set on every bind, so a recycled row never
            // keeps the previous group's notifications.
            val adapter = NotificationAdapter(context, item)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
        }
    }
}
