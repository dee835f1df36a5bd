package com.soldenia.tesdopi.view.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.ResourceDataByLevel
import com.soldenia.tesdopi.model.ResourceDataBySubject
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ResourceSubjectAdapter(
    val context: Context,
    var data: List<ResourceDataBySubject>,
    val category: String,
    val categoryId: String,
    private val userLevelId: String,
    private val listener: ResourceSubjectAdapterListener
): RecyclerView.Adapter<ResourceSubjectAdapter.ViewHolder>(), ResourceItemGroupAdapter.ResourceItemGroupAdapterListener {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: LinearLayoutCompat = itemView.findViewById(R.id.card)
        val viewPager2: ViewPager2 = itemView.findViewById(R.id.viewPager2)
        val tabs : TabLayout = itemView.findViewById(R.id.tabs)
        var mediator: TabLayoutMediator? = null
    }

    interface ResourceSubjectAdapterListener{
        fun getUserPremiumStatus(): Boolean
        fun getUserRoleStatus(): Boolean
        fun showActivatePremiumPopup()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_resource_subject, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    private var userLevelPosition = 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled holder keeps its pager adapter, so the level list is swapped and the
        // tabs are set up again for the new list.
        if (holder.viewPager2.adapter != null){
            holder.mediator?.detach()
            (holder.viewPager2.adapter as ResourceItemGroupAdapter).updateList(data[position].levelList)
            setUpTabLayout(data[position].levelList, holder)
        } else {
            holder.viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // This adapter is passed as the listener and forwards each call to listener.
            holder.viewPager2.adapter = ResourceItemGroupAdapter(holder.viewPager2.context, data[position].levelList, this)
            setUpTabLayout(data[position].levelList, holder)
        }
    }

    fun updateList(data: List<ResourceDataBySubject>){
        this.data = data
        notifyDataSetChanged()
    }

    private fun setUpTabLayout(level: List<ResourceDataByLevel>, holder: ViewHolder){
        // attach() builds the tabs right away and runs this block for each one, so
        // userLevelPosition is set before setCurrentItem below.
        userLevelPosition = 0
        holder.mediator = TabLayoutMediator(holder.tabs, holder.viewPager2) { tab, pos ->
            tab.text = level[pos].level.toString()

            if (level[pos].level.id == userLevelId){
                // Shared by all rows but reset for each row; if no level here matches
                // userLevelId, 0 is kept.
                userLevelPosition = pos
            }
        }
        holder.mediator?.attach()

        // false jumps to the page without a scroll animation.
        holder.viewPager2.setCurrentItem(userLevelPosition, false)
    }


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
