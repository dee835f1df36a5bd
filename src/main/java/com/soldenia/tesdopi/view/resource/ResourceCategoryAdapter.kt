/*
 * Shows resource categories as cards in a RecyclerView, each with a localized title, a background
 * color parsed from the category and an icon loaded with Glide. The fragment supplies the user's
 * level id and role. They are not displayed, but on a tap they go with the category's title, id
 * and color into the navigation action to the subject screen.
 */
package com.soldenia.tesdopi.view.resource

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.ResourceCategory

class ResourceCategoryAdapter(val context: Context,
                              private val userLevelId: String,
                              private val userRole: Int,
                              private val categories: List<ResourceCategory>): RecyclerView.Adapter<ResourceCategoryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per inflated row, and the !! makes a layout missing any of
         * these ids fail when the holder is created rather than at bind time.
         */
        val card = itemView.findViewById<CardView>(R.id.card)!!
        val icon = itemView.findViewById<ImageView>(R.id.imageIcon)!!
        val title = itemView.findViewById<TextView>(R.id.textTitle)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_resource_category,  parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val language = LocaleHelper.getInstance().getLanguage()
        // The translate map is keyed by language. A missing entry or missing title gives an empty
        // string, but an entry that is not a HashMap throws ClassCastException.
        val translate = categories[position].translate[language] as HashMap<*, *>?
        val title = translate?.get("title")?.toString() ?: ""
        holder.apply {
            this.title.text = title
            // Color.parseColor throws IllegalArgumentException for a string that is neither a
            // #RRGGBB or #AARRGGBB value nor a known color name.
            card.setCardBackgroundColor(Color.parseColor(categories[position].color))

            val path = Utils.getIconPath(context, categories[position].icon, categories[position].iconType)
            if (path.isNotEmpty()) {
                Glide.with(context)
                    .load(path)
                    .error(R.drawable.ic_notebook)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.icon)
            } else {
                // Rows are recycled, so clearing stops a Glide load started for an earlier
                // category from landing in this icon.
                Glide.with(context).clear(holder.icon)
                holder.icon.setImageDrawable(null)
            }

            card.setOnClickListener {
                val action = ResourceFragmentDirections.actionResourceFragmentToResourceSubjectFragment(title, categories[position].id, userLevelId, categories[position].color, userRole)
                it.findNavController().navigate(action)
            }
        }
    }
}
