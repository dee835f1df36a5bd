/*
 * Shows a list of level groups, and each row holds its own vertical inner list of that group's
 * resources, driven by a ResourceItemAdapter. The outer adapter is itself the listener for every
 * inner adapter, so premium and role checks and popup requests from inner rows pass through it to
 * the outer listener. The backing list can be swapped through updateList, which rebinds every row.
 */
package com.soldenia.tesdopi.view.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.ResourceDataByLevel

class ResourceItemGroupAdapter(private val context: Context, private var resourceGroups: List<ResourceDataByLevel>, private val listener: ResourceItemGroupAdapterListener) : RecyclerView.Adapter<ResourceItemGroupAdapter.CardListHolder>(), ResourceItemAdapter.ResourceItemAdapterListener {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_resource_item_viewpager, parent, false)

        return CardListHolder(v)
    }

    override fun getItemCount(): Int {
        return resourceGroups.size
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        // Each bind builds a fresh inner adapter, and this row's view is kept out of reuse for
        // other positions, so inner lists are never carried over between groups.
        holder.setIsRecyclable(false)
        holder.bindCard(resourceGroups[position])
    }

    inner class CardListHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindCard(item: ResourceDataByLevel) {

            // set inner recyclerview
            bindInnerRecycler(item)
        }

        private fun bindInnerRecycler(item: ResourceDataByLevel) {
            // The outer adapter is passed as the inner listener, which gives inner rows the
            // forwarding methods below without holding the outer listener directly.
            val adapter = ResourceItemAdapter(context, item.resourceList, this@ResourceItemGroupAdapter)
            // The !! fails at bind time with an exception if the inflated layout has no view with
            // this id.
            val recyclerViewInnerResourceItem = itemView.findViewById<RecyclerView>(R.id.recyclerViewResourceItem)!!
            recyclerViewInnerResourceItem.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerViewInnerResourceItem.adapter = adapter
        }
    }

    interface ResourceItemGroupAdapterListener {
        fun getUserPremiumStatus(): Boolean
        fun getUserRoleStatus(): Boolean
        fun showActivatePremiumPopup()
    }

    /**
     * These three overrides serve the inner adapters and answer with the outer listener's values,
     * so both levels report the same user status.
     */
    override fun getUserPremiumStatus(): Boolean = listener.getUserPremiumStatus()

    override fun getUserRoleStatus(): Boolean = listener.getUserRoleStatus()

    override fun showActivatePremiumPopup() {
        listener.showActivatePremiumPopup()
    }

    /**
     * Replaces the backing list and binds the rows again from it.
     */
    fun updateList(resourceGroupList: List<ResourceDataByLevel>) {
        resourceGroups = resourceGroupList
        // Every row is bound again, so every visible group rebuilds its inner adapter from the new
        // list.
        notifyDataSetChanged()
    }
}
