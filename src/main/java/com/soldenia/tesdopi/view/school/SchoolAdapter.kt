/*
 * Lists schools as tappable cards and puts a contact placeholder card in the final list position.
 * getItemViewType picks the holder kind by position, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder passes the item to the typed bind. A tap on a school card stores
 * its position in selectedPosition before the listener is notified, so getSelectedSchool returns
 * the tapped school when called from that callback.
 */
package com.soldenia.tesdopi.view.school

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.School

/**
* There are two card layouts:
* one card for a school's logo + text,
* one placeholder card shown as the last item.
* */

class SchoolAdapter(val context: Context, private val schools:List<School>, val listener:SchoolAdapterListener) :
    RecyclerView.Adapter<SchoolAdapter.CardHolder<*>>() {

    companion object{
        const val CARD_SCHOOL = 1
        const val CARD_PLACEHOLDER = 2
    }
    internal var selectedPosition = 0
    /**
     * Only the last position becomes a placeholder, so the last list element is never shown as a
     * school. With 3 schools, positions 0 and 1 are school cards and position 2 is the
     * placeholder. With a single school, the only item is the placeholder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position){
            schools.size-1 -> CARD_PLACEHOLDER
            else -> CARD_SCHOOL
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder<*> {
        return when(viewType){
            CARD_SCHOOL -> SchoolCardHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_school, parent, false))
            CARD_PLACEHOLDER -> PlaceholderCardHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_school_placeholder, parent, false))
            else ->throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun getItemCount(): Int {
        return schools.size
    }

    /**
     * Indexes schools directly, so it throws IndexOutOfBoundsException when the list is empty.
     */
    fun getSelectedSchool():School{
        return schools[selectedPosition]
    }

    override fun onBindViewHolder(holder: CardHolder<*>, position: Int) {
        when(holder){
            is SchoolCardHolder ->{
                holder.bind(schools[position], position)
            }
            is PlaceholderCardHolder ->{
                // The placeholder ignores its item, so an empty string fills the String type
                // argument.
                holder.bind("", position)
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * The typed base lets onBindViewHolder dispatch on the concrete subclass and pass either a
     * School or a String.
     */
    abstract class CardHolder<T>(itemView:View): RecyclerView.ViewHolder(itemView){
        abstract fun bind(item:T, position: Int)
    }

    /** Holder holding a card view for school logo and text data*/
    inner class SchoolCardHolder(itemView:View): CardHolder<School>(itemView) {
        override fun bind(item: School, position: Int) {
            // translate holds one entry per language code. A missing entry or key leaves the title
            // and subtitle empty.
            val translate = (item.translate[LocaleHelper.getInstance().getLanguage()] as HashMap<String, String>?)
            val title = translate?.get("title") ?: ""
            val subtitle = translate?.get("subtitle") ?: ""
            itemView.findViewById<TextView>(R.id.textTitle).text = title
            itemView.findViewById<TextView>(R.id.textSubTitle).text = subtitle

            val icon = Utils.getIconPath(itemView.context, item.icon, item.iconType)
            // An empty icon path starts no load and clears the logo. A failed load shows ic_school_full_color.
            if(icon.isNotEmpty()){
                Glide.with(itemView.context)
                    .load(icon)
                    .error(R.drawable.ic_school_full_color)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemView.findViewById(R.id.imageLogo))
            } else {
                val logo = itemView.findViewById<ImageView>(R.id.imageLogo)
                // Clearing cancels any pending load from an earlier bind of this recycled view, so
                // an old logo cannot arrive later.
                Glide.with(itemView.context).clear(logo)
                logo.setImageDrawable(null)
            }
            itemView.findViewById<CardView>(R.id.card).setOnClickListener {
                // The position is read at tap time instead of using the bind-time position, so it
                // reflects the item's current place in the adapter.
                selectedPosition = bindingAdapterPosition
                listener.onSchoolClick()
            }
        }
    }

    /** Holder to display the placeholder card with a highlighted contact number */
    inner class PlaceholderCardHolder(itemView:View): CardHolder<String>(itemView) {
        override fun bind(item: String, position: Int) {
            val cliPhoneNum = SpannableString("ទំនាក់ទំនង 010000000")
            // Color the trailing 9-digit number
            cliPhoneNum.setSpan(ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.froly)),
                cliPhoneNum.length-9, cliPhoneNum.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.findViewById<TextView>(R.id.textSecond).text = cliPhoneNum
        }
    }


    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.card)
        val logo: ImageView = itemView.findViewById(R.id.imageLogo)
        val title: TextView = itemView.findViewById(R.id.textTitle)
        val subtitle: TextView = itemView.findViewById(R.id.textSubTitle)
    }

    /**
     * Called with no arguments after selectedPosition is updated. The receiver reads the choice
     * through getSelectedSchool.
     */
    interface SchoolAdapterListener{
        fun onSchoolClick()
    }

}
