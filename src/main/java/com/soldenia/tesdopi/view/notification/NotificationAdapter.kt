/*
 * Binds Notification items to rows. The title and body come from the translate entry for the
 * current LocaleHelper language. The time is built from created by NumberHelper, and the icon is
 * loaded with Glide from the path returned by Utils.getIconPath. Tapping a row starts
 * NotificationDetailActivity with the item's path as the "NOTIFICATION_PATH" extra.
 */
package com.soldenia.tesdopi.view.notification

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.Notification

class NotificationAdapter(private val context: Context, private val notifications: List<Notification>) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val localeHelper = LocaleHelper.getInstance()
        // If there is no entry for the language, or no "title" or "body" key, the view shows an
        // empty string.
        val translation = notifications[position].translate[localeHelper.getLanguage()]
        holder.title.text = translation?.get("title") ?: ""
        holder.description.text = translation?.get("body") ?: ""
        holder.time.text = NumberHelper.getTranslatedElapseTimeString(notifications[position].created, localeHelper.getLanguage())

        val imgUrl = Utils.getIconPath(context, notifications[position].icon, notifications[position].iconType, "notifications%2F")
        // When the path is empty no load is started and any earlier image is cleared from the ImageView.
        if (imgUrl.isNotEmpty()) {
            Glide.with(context)
                .load(imgUrl)
                .error(R.drawable.ic_toolbar_notification_normal)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.icon)
        } else {
            Glide.with(context).clear(holder.icon)
            holder.icon.setImageDrawable(null)
        }

        holder.clickable.setOnClickListener {
            val i = Intent(context, NotificationDetailActivity::class.java)
            // The detail screen receives the document path, not the Notification object.
            i.putExtra("NOTIFICATION_PATH", notifications[position].path)
            context.startActivity(i)
        }
    }

    /**
     * The !! makes binding fail at once with an exception if item_notification lacks any of these
     * ids.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView>(R.id.imageIcon)!!
        val title = itemView.findViewById<TextView>(R.id.title)!!
        val description = itemView.findViewById<TextView>(R.id.description)!!
        val time = itemView.findViewById<TextView>(R.id.time)!!
        val clickable = itemView.findViewById<FrameLayout>(R.id.clickable)!!
    }
}
