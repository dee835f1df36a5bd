/*
 * Shows a list of premium advantages, one row each, with a title in the current language. An image
 * switches between ic_check_true and ic_check_false according to isFree. A Space is shown only for
 * entries marked isChild. Each bind sets all three views, so a recycled row keeps nothing from the
 * advantage it showed before.
 */
package com.soldenia.tesdopi.view.payment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.PremiumAdvantage

class PaymentPremiumAdvantageAdapter(private val advantages: List<PremiumAdvantage>)
    : RecyclerView.Adapter<PaymentPremiumAdvantageAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val space = itemView.findViewById<Space>(R.id.space)!!
        val free = itemView.findViewById<ImageView>(R.id.imgFree)!!
        val title = itemView.findViewById<TextView>(R.id.tvTitle)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.item_payment_premium_advantage, parent, false)
        return ViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return advantages.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val localeHelper = LocaleHelper.getInstance()
        // If there is no translation for the current language, translation is null and the title
        // falls back to empty text.
        val translation = advantages[position].translate[localeHelper.getLanguage()] as HashMap<String, String>?
        val title = translation?.get("title") ?: ""
        holder.title.text = title

        // Both branches set the drawable, so a recycled row never keeps the previous advantage's
        // image.
        if (advantages[position].isFree) {
            holder.free.setImageResource(R.drawable.ic_check_true)
        } else {
            holder.free.setImageResource(R.drawable.ic_check_false)
        }

        // The Space's visibility follows isChild alone; it is set on every bind for the same
        // recycling reason.
        if (advantages[position].isChild) {
            Utils.ensureVisibility(holder.space, true)
        } else {
            Utils.ensureVisibility(holder.space, false)
        }
    }
}
