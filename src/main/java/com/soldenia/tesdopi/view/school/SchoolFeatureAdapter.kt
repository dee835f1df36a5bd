/*
 * RecyclerView adapter that shows a fixed list of SchoolFeature entries as cards, each with an
 * icon and title, and runs the entry's action when its card is tapped.
 */
package com.soldenia.tesdopi.view.school

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.SchoolFeature

class SchoolFeatureAdapter(
    val context: Context,
    val list: List<SchoolFeature>
) : RecyclerView.Adapter<SchoolFeatureAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_school_feature, parent, false)
        )
    }

    /**
     * The click handler captures the position given at bind time and reads the entry from the list
     * only when the card is tapped.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.icon.setImageResource(list[position].icon)
        holder.title.text = list[position].title
        holder.card.setOnClickListener {
            list[position].action.invoke()
        }

    }

    /**
     * Views are looked up once per holder and reused on rebinding; all three ids must exist in
     * item_school_feature.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.card)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.textTitle)
    }

}
