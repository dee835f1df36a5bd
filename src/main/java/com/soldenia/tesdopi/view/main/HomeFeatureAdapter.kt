/*
 * Shows the home screen's feature shortcuts in a RecyclerView and reports taps through
 * OnClickListener. For each FEATURE item it sets the localized title, loads the icon with Glide
 * using a rank-based drawable as placeholder, removes the card's elevation and forwards the
 * feature string on click. Items of any other type have the reused holder's title, icon and click
 * listener cleared, so they appear blank and do nothing when tapped.
 */
package com.soldenia.tesdopi.view.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.HomeFeature

class HomeFeatureAdapter(
    val context: Context,
    private val features: List<HomeFeature>,
    private val listener: OnClickListener
) : RecyclerView.Adapter<HomeFeatureAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.card)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.textTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_top_section, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only FEATURE items are bound. Other types have the recycled holder's text, icon and
        // click listener cleared.
        if (features[position].type == "FEATURE") {
            // Placeholder icon chosen by the feature's rank
            val iconRes: Int = when (features[position].rank) {
                // Ranks 1 to 4 map to bundled icons. Any other rank yields -1, which is passed to
                // placeholder() unchanged.
                1 -> R.drawable.ic_feature_all_course
                2 -> R.drawable.ic_feature_exam
                3 -> R.drawable.ic_feature_competency_test
                4 -> R.drawable.ic_feature_review
                else -> -1
            }
            val localeHelper = LocaleHelper.getInstance()
            // Any language other than "en" uses the km text. A missing title key yields null,
            // which leaves the title empty.
            holder.title.text = if (localeHelper.language == "en") features[position].card.en["title"] as CharSequence? else features[position].card.km["title"] as CharSequence?
            val mediaPath = Utils.getIconPath(context, features[position].card.icon, features[position].card.iconType)
            if (mediaPath.isNotEmpty()) {
                Glide.with(context)
                    .load(mediaPath)
                    .placeholder(iconRes)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.icon)
            } else {
                // With no icon path, the pending load is cancelled and the image is removed, so a
                // recycled holder shows no old icon.
                Glide.with(context).clear(holder.icon)
                holder.icon.setImageDrawable(null)
            }
            holder.card.cardElevation = 0f
            holder.card.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Reads the item at the position captured when this holder was bound and hands
                    // its feature string to the owner.
                    listener.onFeatureClick(features[position].feature)
                }
            })
        } else {
            holder.title.text = null
            Glide.with(context).clear(holder.icon)
            holder.icon.setImageDrawable(null)
            holder.card.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return features.size
    }

    /**
     * Implemented by the owner of the list. It receives the feature string of the tapped FEATURE
     * item.
     */
    interface OnClickListener {
        fun onFeatureClick(feature: String)
    }
}
