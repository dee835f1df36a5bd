/*
 * Supplies the detail pager with one page per library entry, showing that entry's title and its
 * content in a LoadingKatexView. Both texts are looked up in the entry's translate map under the
 * current language and fall back to an empty string.
 */
package com.soldenia.tesdopi.view.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.ResourceLibraryList

class ResourceLibraryDetailAdapter(
    private val context: Context,
    private var cardLists: List<ResourceLibraryList>
) :
    RecyclerView.Adapter<ResourceLibraryDetailAdapter.CardListHolder>() {

    /**
     * This is overwritten on every bind, so it reflects the most recently bound page rather than
     * the one on screen.
     */
    var isLastPosition = false
    var enable = 0


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        return CardListHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_resource_library_detail, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return cardLists.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        // Only the final index counts as last. With 3 entries, position 2 passes true and
        // positions 0 and 1 pass false.
        if (position == cardLists.size - 1) {
            holder.bindCard(position, true)
        } else {
            holder.bindCard(position, false)
        }
    }

    inner class CardListHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        fun bindCard(position: Int, isLast: Boolean) {
            this@ResourceLibraryDetailAdapter.isLastPosition = isLast
            // A missing language or missing key shows an empty string instead of throwing.
            itemView.findViewById<TextView>(R.id.title).text =
                cardLists[position].translate[LocaleHelper.getInstance().getLanguage()]?.get("title") ?: ""
            itemView.findViewById<LoadingKatexView>(R.id.contentValue).text =
                cardLists[position].translate[LocaleHelper.getInstance().getLanguage()]?.get("content") ?: ""
        }
    }
}
