/*
 * Shows a numbered list of libraries that belong to one resource, with each title taken from the
 * translations for the current locale language. A single isPremium flag applies to every row, and
 * it controls both the premium icon and what a tap does. A tap shows the premium popup when the
 * library is premium and the user has neither premium status nor the role flag. Otherwise it opens
 * ResourceLibraryDetailActivity with the resource id and the tapped position.
 */
package com.soldenia.tesdopi.view.resource

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.ResourceLibrary
import java.util.HashMap

class ResourceLibraryAdapter(val context: Context, private val cards: List<ResourceLibrary>, private val resourceId: String, private val isPremium: Boolean, private val listener: ResourceLibraryAdapterListener) : RecyclerView.Adapter<ResourceLibraryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_resource_library, parent, false)

        return ViewHolder(v)

    }

    override fun getItemCount(): Int {

        return cards.size

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val localeHelper = LocaleHelper.getInstance()

        // The translations are looked up by the current language. When no entry exists for that
        // language, the result is null and the title falls back to an empty string.
        val translates = cards[position].translate[localeHelper.language] as HashMap<String, String>?

        val title: String = translates?.get("title") ?: ""


        // Ranks start at 1, so position 0 is shown as rank 1 in the language's number format,
        // followed by a dot.
        val numPosition = position + 1
        holder.rank.text = NumberHelper.getTranslatedIndexNumWithDot(numPosition, localeHelper.language)
        holder.library.text = title

        // Because the flag is per adapter, the icon is either shown on every row or hidden on
        // every row.
        Utils.ensureVisibility(holder.imgPremium, isPremium)

        // no divider after the last item
        Utils.ensureVisibility(holder.divider, position != cards.size - 1)

        holder.card.setOnClickListener{

            if  (isEnableShowPremiumPopup(isPremium)) {

                listener.showActivatePremiumPopup()

            } else {

                val newIntent = Intent(context, ResourceLibraryDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putString("resourceId", resourceId)
                // The position is captured when the row is bound, and the detail screen receives
                // it under the key "POSITION" together with the resourceId.
                bundle.putInt("POSITION", position)
                newIntent.putExtras(bundle)
                context.startActivity(newIntent)
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * All views are looked up once when the holder is created, and !! throws right away if the
         * layout is missing any of them.
         */
        val card = itemView.findViewById<CardView>(R.id.card)!!
        val library = itemView.findViewById<TextView>(R.id.textTitle)!!
        val rank = itemView.findViewById<TextView>(R.id.textRank)!!
        val imgPremium = itemView.findViewById<ImageView>(R.id.imagePremium)!!
        val divider = itemView.findViewById<View>(R.id.divider)!!

    }

    interface ResourceLibraryAdapterListener {

        fun getUserPremiumStatus(): Boolean
        fun getUserRoleStatus(): Boolean
        fun showActivatePremiumPopup()
    }

    /**
     * The popup is chosen only for a premium library whose user lacks both flags. For example,
     * isPremium true with premium false and role false shows the popup, while the same case with
     * role true opens the detail screen.
     */
    private fun isEnableShowPremiumPopup(isPremium: Boolean): Boolean = isPremium && !(listener.getUserPremiumStatus()) && !(listener.getUserRoleStatus())
}
