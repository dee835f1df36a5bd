/*
 * Lists resources, each row showing a localized title, a count of its libraries and a nested
 * vertical list of those libraries built with ResourceLibraryAdapter. The adapter sits between the
 * inner lists and the screen. It passes itself as the listener to every inner adapter and forwards
 * premium status, role status and popup requests to its own listener. All nested lists share one
 * view pool.
 */
package com.soldenia.tesdopi.view.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.model.ResourceWithLibraries

class ResourceItemAdapter(val context: Context,
                          private val resources: List<ResourceWithLibraries>,
                          private val listener: ResourceItemAdapterListener)
    : RecyclerView.Adapter<ResourceItemAdapter.ViewHolder>(),
                                ResourceLibraryAdapter.ResourceLibraryAdapterListener {

    /**
     * Every nested library list gets this pool through setRecycledViewPool, so library rows
     * scrolled out under one resource can be reused under another.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    interface ResourceItemAdapterListener {
        fun showActivatePremiumPopup()
        fun getUserPremiumStatus(): Boolean
        fun getUserRoleStatus(): Boolean
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)!!
        val tvResourceNumber = itemView.findViewById<TextView>(R.id.tvResourceNumber)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_resource_item,  parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val language = LocaleHelper.getInstance().getLanguage()
        val translate = (resources[position].resource.translate[language] as HashMap<*, *>?)
        val title = translate?.get("title")?.toString() ?: ""
        holder.apply {
            val resourceId = resources[position].resource.id
            val libraries = resources[position].libraryList
            // The count is the library list size, passed with the current language to NumberHelper
            // for display and then wrapped with a fixed label below.
            val numberOfLibrary = NumberHelper.getTranslatedIndexNum(libraries.size, language)
            val isPremium = resources[position].resource.isPremium

            this.tvTitle.text = title
            this.tvResourceNumber.text = "($numberOfLibrary ឯកសារ)"

            // Each bind gives the inner list a new layout manager and a new adapter built from
            // this resource's libraries, id and premium flag, so a recycled row does not keep
            // another resource's items.
            this.itemView.findViewById<RecyclerView>(R.id.recyclerViewResourceLibrary).apply {
                layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
                adapter = ResourceLibraryAdapter(this.context, libraries, resourceId, isPremium, this@ResourceItemAdapter)
                this.setRecycledViewPool(viewPool)
            }
        }
    }

    override fun getItemCount() = resources.size

    /**
     * These three overrides only delegate, which lets the inner library adapters reach the
     * screen's listener.
     */
    override fun getUserPremiumStatus(): Boolean {
        return listener.getUserPremiumStatus()
    }

    override fun getUserRoleStatus(): Boolean {
        return listener.getUserRoleStatus()
    }

    override fun showActivatePremiumPopup() {
        listener.showActivatePremiumPopup()
    }

}
