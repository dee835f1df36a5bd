package com.soldenia.tesdopi.helper

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

/**
 * Links a TabLayout to a ViewPager2 as Material's TabLayoutMediator does: one tab per page, each
 * configured by the strategy, with selection kept in step both ways. A tab click may move the
 * pager without smooth scrolling.
 */
class CustomTabLayoutMediator(
    private val tabLayout: TabLayout,
    private val viewPager: ViewPager2,
    private val tabConfigurationStrategy: TabConfigurationStrategy
) {
    fun interface TabConfigurationStrategy {
        fun onConfigureTab(tab: TabLayout.Tab, position: Int)
    }

    /**
     * Callers write it both as a property and with setSmoothScroll(); the JVM name keeps the two
     * apart.
     */
    @set:JvmName("setSmoothScrollValue")
    var isSmoothScroll = true

    fun setSmoothScroll(smoothScroll: Boolean) {
        isSmoothScroll = smoothScroll
    }

    private var attached = false

    fun attach() {
        check(!attached) { "CustomTabLayoutMediator is already attached" }
        val adapter = checkNotNull(viewPager.adapter) { "CustomTabLayoutMediator attached before ViewPager2 has an adapter" }
        attached = true

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabLayout.setScrollPosition(position, positionOffset, false)
            }

            override fun onPageSelected(position: Int) {
                if (tabLayout.selectedTabPosition != position && position < tabLayout.tabCount) {
                    tabLayout.selectTab(tabLayout.getTabAt(position))
                }
            }
        })
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.setCurrentItem(tab.position, isSmoothScroll)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The tabs are rebuilt whenever the number of pages may have changed.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = populateTabs()

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = populateTabs()

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = populateTabs()
        })
        populateTabs()
        tabLayout.setScrollPosition(viewPager.currentItem, 0f, true)
    }

    private fun populateTabs() {
        tabLayout.removeAllTabs()
        val count = viewPager.adapter?.itemCount ?: 0
        for (i in 0 until count) {
            val tab = tabLayout.newTab()
            tabConfigurationStrategy.onConfigureTab(tab, i)
            tabLayout.addTab(tab, false)
        }
        if (count > 0) {
            val current = minOf(viewPager.currentItem, tabLayout.tabCount - 1)
            if (current != tabLayout.selectedTabPosition) tabLayout.selectTab(tabLayout.getTabAt(current))
        }
    }
}
