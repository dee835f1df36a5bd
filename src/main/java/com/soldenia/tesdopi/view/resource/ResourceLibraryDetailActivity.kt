/*
 * Shows one resource's library entries as horizontally paged cards, with a coloured, titled
 * toolbar and a row of progress-style tabs tied to the pages. onCreate gets the view model and
 * calls init, which reads the resource id and start position from the intent and observes two
 * LiveData sources. The resource detail fills the toolbar, and the library list builds the pager
 * adapter and then calls setUpTab. setUpTab styles the tabs and registers a page callback that
 * repaints them. lastPagePosition is the state these steps share: it starts as the intent's
 * position and is updated on every page change.
 */
package com.soldenia.tesdopi.view.resource

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.helper.CustomTabLayoutMediator
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils.ensureVisibility
import com.soldenia.tesdopi.helper.pageTransformer.DepthPageTransformer
import com.soldenia.tesdopi.model.ResourceItem
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout

class ResourceLibraryDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Index of the tab currently painted as selected. The tab strategy reads it to move the pager,
     * and the page callback reads it to know which tab to mark as visited.
     */
    var lastPagePosition: Int = 0

    private lateinit var viewModelList: ResourceLibraryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_library_detail)

        viewModelList = ViewModelProvider(this)[ResourceLibraryViewModel::class.java]
        init()
    }

    override fun onClick(v: View?) {
        // The !! throws if the click arrives with a null view. Only btnSave and btnShare get this
        // listener (see setUpToolbar), and both only show a toast.
        when (v!!.id) {
            R.id.btnShare -> {
                Toast.makeText(this, "Item Shared!", Toast.LENGTH_SHORT).show()
            }
            R.id.btnSave -> {
                Toast.makeText(this, "Item Saved!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun init() {
        val bundle = intent.extras
        // The !! throws when the activity was started without extras.
        val resourceId = bundle!!.getString("resourceId")
        // getInt returns 0 when "POSITION" is absent, so the first tab is then treated as the
        // starting one.
        lastPagePosition = bundle.getInt("POSITION")


        // A missing "resourceId" extra reaches the view model as the text "null", because toString
        // on a null String? returns that.
        val resourceDetail = viewModelList.getResourceById(resourceId.toString())
        // Each emission sets the title again and reapplies the toolbar colour and listeners.
        resourceDetail.observe(this, {
            setUpToolbarTitle(it)
            setUpToolbar(it.color)
        })

        val libraryList = viewModelList.getLibrary(resourceId.toString())
        // Each emission replaces the adapter and runs setUpTab again, which attaches another
        // mediator and registers another page callback.
        libraryList.observe(this, {
            findViewById<ViewPager2>(R.id.viewPager2).apply {
                orientation = ViewPager2.ORIENTATION_HORIZONTAL
                setPageTransformer(DepthPageTransformer())

                adapter = ResourceLibraryDetailAdapter(
                    this@ResourceLibraryDetailActivity,
                    it
                )
            }
            setUpTab()
        })

        // This runs in onCreate. LiveData only delivers once the owner is started, so this jump
        // happens before the list observer has set an adapter.
        findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(2, true)
    }

    private fun setUpTab() {
        // Holds tabs and viewPager together
        val mediator = CustomTabLayoutMediator(findViewById(R.id.tabs),
            findViewById(R.id.viewPager2),
            CustomTabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, _: Int ->
                tab.text = " "
                // Each time the mediator configures a tab, the pager is sent to lastPagePosition.
                // The text is a single space because the tab's look comes from the custom view set
                // below.
                findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(
                    lastPagePosition,
                    true
                )
            })

        mediator.setSmoothScroll(false)
        mediator.attach()

        // With 4 tabs, index 0 gets the left layout, index 3 gets the right layout, and indices 1
        // and 2 get the center layout. With 0 or 1 tab, the strip is hidden instead.
        if (findViewById<TabLayout>(R.id.tabs).tabCount > 1) {
            findViewById<TabLayout>(R.id.tabs).ensureVisibility(true)
            for (i in 0 until findViewById<TabLayout>(R.id.tabs).tabCount) {
                findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.let {

                    val tabView: RelativeLayout = if (i == 0) {
                        LayoutInflater.from(this).inflate(
                            R.layout.item_progress_tab_left,
                            findViewById<TabLayout>(R.id.tabs),
                            false
                        ) as RelativeLayout
                    } else if (i == findViewById<TabLayout>(R.id.tabs).tabCount - 1) {
                        LayoutInflater.from(this).inflate(
                            R.layout.item_progress_tab_right,
                            findViewById<TabLayout>(R.id.tabs),
                            false
                        ) as RelativeLayout
                    } else {
                        LayoutInflater.from(this).inflate(
                            R.layout.item_progress_tab_center,
                            findViewById<TabLayout>(R.id.tabs),
                            false
                        ) as RelativeLayout
                    }
                    it.customView = tabView
                }
            }
        } else {
            findViewById<TabLayout>(R.id.tabs).ensureVisibility(false)
        }


        // The casts expect TabLayout's first child to be the strip LinearLayout holding one tab
        // view per tab. getChildAt(0).parent resolves back to that tab view.
        val slidingTabStrip: LinearLayout = findViewById<TabLayout>(R.id.tabs).getChildAt(
            0
        ) as LinearLayout
        // Every tab is first reset to the default background, so only the tab painted next stands
        // out.
        for (i in 0 until findViewById<TabLayout>(R.id.tabs).tabCount) {
            ((slidingTabStrip.getChildAt(i) as LinearLayout).getChildAt(0).parent as LinearLayout)
                .setBackgroundResource(
                    R.drawable.bg_color_tab_default
                )
        }


        val slidingTabStrip1: LinearLayout = findViewById<TabLayout>(R.id.tabs).getChildAt(
            0
        ) as LinearLayout

        for (i in 0 until findViewById<TabLayout>(R.id.tabs).tabCount) {
            val itemTab: LinearLayout =
                (slidingTabStrip1.getChildAt(i) as LinearLayout).getChildAt(
                    0
                ).parent as LinearLayout
            // Only the tab at lastPagePosition gets a selected background, and its shape depends
            // on its edge. With 5 tabs and position 4, it gets the right shape. With a single tab,
            // index 0 matches the first branch and gets the left shape.
            if (i == lastPagePosition) {
                when (i) {
                    0 -> {
                        itemTab.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
                    }
                    findViewById<TabLayout>(R.id.tabs).tabCount - 1 -> {
                        itemTab.setBackgroundResource(
                            R.drawable.bg_color_tab_selected_right
                        )
                    }
                    else -> {
                        itemTab.setBackgroundResource(
                            R.drawable.bg_color_tab_selected_center
                        )
                    }
                }
            }
        }

        findViewById<ViewPager2>(R.id.viewPager2).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // The previous tab is painted as visited and then the new one as selected. If position
            // equals lastPagePosition, the same tab is painted twice and ends up selected.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                val linearLayout = findViewById<TabLayout>(R.id.tabs).getChildAt(
                    0
                ) as LinearLayout

                val preTab: LinearLayout =
                    linearLayout.getChildAt(lastPagePosition) as LinearLayout

                val nextTab: LinearLayout =
                    linearLayout.getChildAt(position) as LinearLayout


                val preTabLayout = preTab.getChildAt(0).parent as LinearLayout
                val nextTabLayout = nextTab.getChildAt(0).parent as LinearLayout

                when (lastPagePosition) {
                    0 -> {
                        preTabLayout.setBackgroundResource(R.drawable.bg_color_tab_visited_study_left)
                    }
                    findViewById<TabLayout>(R.id.tabs).tabCount - 1 -> {
                        preTabLayout.setBackgroundResource(
                            R.drawable.bg_color_tab_visited_study_right
                        )
                    }
                    else -> {
                        preTabLayout.setBackgroundResource(
                            R.drawable.bg_color_tab_visited_study_center
                        )
                    }
                }


                when (position) {
                    0 -> {
                        nextTabLayout.setBackgroundResource(R.drawable.bg_color_tab_selected_left)
                    }
                    findViewById<TabLayout>(R.id.tabs).tabCount - 1 -> {
                        nextTabLayout.setBackgroundResource(R.drawable.bg_color_tab_selected_right)
                    }
                    else -> {
                        nextTabLayout.setBackgroundResource(
                            R.drawable.bg_color_tab_selected_center
                        )
                    }
                }
                // This must come after the painting above, which reads the old value to find the
                // previous tab.
                lastPagePosition = position
            }
        })
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot read, such as one
     * without a leading '#' for hex. The navigation icon acts like the back button.
     */
    private fun setUpToolbar(color: String) {
        findViewById<MaterialToolbar>(R.id.toolbarResourceLibraryDetail).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<View>(R.id.includeToolbar).setBackgroundColor(Color.parseColor(color))
        findViewById<AppCompatToggleButton>(R.id.btnSave).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btnShare).setOnClickListener(this)
    }

    private fun setUpToolbarTitle(resource: ResourceItem) {
        // The title is looked up by the current language and then by the "title" key. Either !!
        // throws if that entry is missing, whereas the adapter falls back to an empty string.
        val translate =
            resource.translate[LocaleHelper.getInstance().getLanguage()]!!["title"]!!
        findViewById<MaterialToolbar>(R.id.toolbarResourceLibraryDetail).title =
            translate
    }
}
