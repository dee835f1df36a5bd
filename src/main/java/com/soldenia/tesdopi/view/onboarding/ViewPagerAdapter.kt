/*
 * Adapter for a fixed three-page onboarding pager. Every page inflates the same item layout, and
 * binding makes one included section visible according to the page position.
 */
package com.soldenia.tesdopi.view.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R

class ViewPagerAdapter : RecyclerView.Adapter<PagerVH>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerVH {
        return PagerVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_onboarding,
                parent,
                false
            )
        )
    }

    /**
     * The page count is fixed at three, which matches the three include sections chosen in
     * onBindViewHolder.
     */
    override fun getItemCount(): Int { return 3 }

    override fun onBindViewHolder(holder: PagerVH, position: Int) {

        val itemView = holder.itemView
        // Position 0 reveals include_one and 1 reveals include_two. Any other position, in
        // practice 2, falls to else and reveals include_three.
        when(position){
            0 -> itemView.findViewById<View>(R.id.include_one).visibility = View.VISIBLE
            1 -> itemView.findViewById<View>(R.id.include_two).visibility = View.VISIBLE
            else -> itemView.findViewById<View>(R.id.include_three).visibility = View.VISIBLE
        }
    }
}
