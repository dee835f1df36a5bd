/*
 * Runs a paged review session whose pages sit in a ViewPager2 and whose progress shows in a
 * TabLayout strip. onCreate builds the view model, and init subscribes to its streams for the
 * review id read from the intent. setUpTab attaches the tabs, then paints each tab as first,
 * middle or last, and as visited, default or selected. lastPagePosition is the shared cursor: the
 * page-change callback moves it, and both tab painting and answer saving read it. The adapter's
 * listener callbacks drive paging, answer popups, option saving and finishing.
 */
package com.soldenia.tesdopi.view.review

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.CorrectAnswerPopup
import com.soldenia.tesdopi.component.popup.IncorrectAnswerPopup
import com.soldenia.tesdopi.helper.CustomTabLayoutMediator
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserReview
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserActivitiesSelectedOptionData
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_study.*

class ReviewCardActivity : BaseActivity(), ReviewCardAdapter.LearnAdapterListener, View.OnClickListener {
    private val firestoreRepository = FirestoreRepository()

    // Read once, on first use, from the IntentUserReview extra; it is null when the extra is
    // missing or has no id.
    private val reviewId by lazy {
        (intent.extras?.getSerializable("INTENT_TAG_USER_REVIEW_DATA") as IntentUserReview?)?.reviewId
    }

    companion object {
        fun newInstance(): ReviewCardActivity = ReviewCardActivity()
    }

    // Must be assigned in onCreate before init runs, since init reads it straight away.
    lateinit var viewModel: ReviewCardViewModel

    private inline fun <reified VM : ViewModel> viewModelFactory(crossinline f: () -> VM): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T = f() as T
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before init and setUpToolbar, because the synthetic viewPager2, tabs and
        // toolbar references resolve against this layout.
        setContentView(R.layout.activity_study)
        // ViewModelProvider keeps the instance per activity scope, so the factory builds it only
        // when none exists yet.
        viewModel = ViewModelProvider(
            this,
            ReviewCardOnCreateViewModelFactory()
        ).get(ReviewCardViewModel::class.java)
        init()
        setUpToolbar(toolbar)
    }

    // Index of the page currently shown. It is written by the page-change callback and read by tab
    // painting, onConfigureTab and updateSelectOption, so those rely on that callback being
    // registered.
    var lastPagePosition = 0

    // Starts as an empty User and is replaced on every emission of getUser.
    var user: User = User()

    override fun onNextClicked() {
        // Moves one page ahead without animation; ViewPager2 clamps the index to the adapter's
        // range.
        viewPager2.setCurrentItem(
            (viewPager2.currentItem + 1), false
        )
    }

    // Shows a popup labelled "+1" for a right answer and "+0" for a wrong one.
    override fun onCheckAnswer(isCorrect: Boolean) {
        if (isCorrect) {
            val popup = CorrectAnswerPopup(this, "+1")
            popup.show()
        } else {
            val popup = IncorrectAnswerPopup(this, "+0")
            popup.show()
        }
    }

    override fun onOptionClicked(position: Int) {
        updateSelectOption(position)
    }

    // finish removes this screen, so Back from the congratulation screen does not return to the
    // cards.
    override fun onFinishLesson() {
        startActivity(Intent(this, ReviewCongratulationActivity::class.java))
        finish()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    private fun init() {
        // Each emission sets the adapter's enable flag; emissions that arrive before the adapter
        // exists are dropped, not saved for later.
        viewModel.getUserSection("0zSuc5t8ctoar8Djjv7R", "Kfun8qzA6DdPs0YQBBvV").observe(this) {
            if (viewPager2.adapter != null) {
                val adapter = viewPager2.adapter as ReviewCardAdapter
                adapter.enable = it
            }
        }
        viewModel.getUser().observe(this) {
            user = it
        }
        // reviewId is dereferenced with !!, so an intent without the review extra makes this line
        // throw.
        viewModel.getReviewInfo(reviewId!!).observe(
            this,
            ReviewCardInitObserver(
                this,
                "0zSuc5t8ctoar8Djjv7R",
                "Kfun8qzA6DdPs0YQBBvV"
            )
        )

        viewPager2.setCurrentItem(2, true)
    }

    private fun setUpToolbar(view: View) {
        view.findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<AppCompatToggleButton>(R.id.btnSave).setOnClickListener(this)
    }

    // Requires the adapter to be set already, because checkIfUserActivitiesExist casts it for
    // every tab.
    fun setUpTab() {
        // attach the CustomTabLayoutMediator
        CustomTabLayoutMediator(
            tabs,
            viewPager2,
            (object : CustomTabLayoutMediator.TabConfigurationStrategy {
                // Runs once per tab during attach and jumps back to lastPagePosition each time, so
                // attaching does not move the user off the current page.
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    tab.text = " "
                    viewPager2.setCurrentItem(lastPagePosition, true)
                }
            })
        ).apply {
            setSmoothScroll(false)
            attach()
        }
        Utils.ensureVisibility(tabs, true)

        // tab widget view
        if (tabs.tabCount > 1) {
            for (i in 0 until tabs.tabCount) {
                val tab = tabs.getTabAt(i)!!
                tab.customView = when (i) {
                    0 -> LayoutInflater.from(this).inflate(
                        R.layout.item_progress_tab_left,
                        tabs,
                        false
                    ) as RelativeLayout
                    tabs.tabCount - 1 -> LayoutInflater.from(this).inflate(
                        R.layout.item_progress_tab_right,
                        tabs,
                        false
                    ) as RelativeLayout
                    else -> LayoutInflater.from(this).inflate(
                        R.layout.item_progress_tab_center, tabs,
                        false
                    ) as RelativeLayout
                }
            }
        } else {
            tabs.background = ContextCompat.getDrawable(
                this, R.drawable.bg_tab_layout_only_one
            )
        }

        // update progress tab ui
        val tabView = tabs.getChildAt(0) as LinearLayout
        for (i in 0 until tabs.tabCount) {
            val tabView2 = tabView.getChildAt(i) as LinearLayout
            // getChildAt(0).parent resolves back to tabView2 itself, so the background is set on
            // the tab's own view; it needs the tab view to have at least one child.
            val relativeLayout =
                tabView2.getChildAt(0).parent as LinearLayout
            // A page with saved user activities is drawn as visited, with its shape chosen by
            // position; any other page gets the default background.
            if (checkIfUserActivitiesExist(i)) {
                when (i) {
                    0 -> relativeLayout.setBackgroundResource(
                        R.drawable.bg_color_tab_visited_study_left
                    )
                    tabs.tabCount - 1 -> relativeLayout.setBackgroundResource(
                        R.drawable.bg_color_tab_visited_study_right
                    )
                    else -> relativeLayout.setBackgroundResource(
                        R.drawable.bg_color_tab_visited_study_center
                    )
                }
            } else {
                relativeLayout.setBackgroundResource(
                    R.drawable.bg_color_tab_default
                )
            }
        }
        // update startTab color when open
        val tabView3 = tabs.getChildAt(0) as LinearLayout
        for (i in 0 until tabs.tabCount) {
            val tabView4 = tabView3.getChildAt(i) as LinearLayout
            val relativeLayout =
                tabView4.getChildAt(0).parent as LinearLayout
            // Runs after the visited pass so that the current page's selected background
            // overwrites its visited or default one.
            if (i == lastPagePosition) {
                when (i) {
                    0 -> relativeLayout.setBackgroundResource(
                        R.drawable.bg_color_tab_selected_left
                    )
                    tabs.tabCount - 1 -> relativeLayout.setBackgroundResource(
                        R.drawable.bg_color_tab_selected_right
                    )
                    else -> relativeLayout.setBackgroundResource(
                        R.drawable.bg_color_tab_selected_center
                    )
                }
            }
        }

        // update tab ui while scrolling
        viewPager2.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // The old tab has to be repainted as visited before lastPagePosition is
                // overwritten at the end; reversing that order would repaint the new tab instead.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val tabView = tabs.getChildAt(0) as LinearLayout
                    val tabViewChild =
                        tabView.getChildAt(lastPagePosition) as LinearLayout
                    val tab = tabView.getChildAt(position) as LinearLayout

                    val tabRelativeLayoutChild = tabViewChild.getChildAt(0).parent as LinearLayout
                    val tabRelativeLayout = tab.getChildAt(0).parent as LinearLayout

                    tabRelativeLayoutChild.apply {
                        if (lastPagePosition == 0) {
                            setBackgroundResource(
                                R.drawable.bg_color_tab_visited_study_left
                            )
                        } else if (lastPagePosition == (tabs.tabCount - 1)) {
                            setBackgroundResource(
                                R.drawable.bg_color_tab_visited_study_right
                            )
                        } else {
                            setBackgroundResource(
                                R.drawable.bg_color_tab_visited_study_center
                            )
                        }
                    }
                    tabRelativeLayout.apply {
                        if (position == 0) {
                            setBackgroundResource(
                                R.drawable.bg_color_tab_selected_left
                            )
                        } else if (position == (tabs.tabCount - 1)) {
                            setBackgroundResource(
                                R.drawable.bg_color_tab_selected_right
                            )
                        } else {
                            setBackgroundResource(
                                R.drawable.bg_color_tab_selected_center
                            )
                        }
                    }
                    lastPagePosition = position
                }
            }
        )
    }

    // The answered card is taken from lastPagePosition rather than from position, which is the
    // option index stored as selectOptionIndex.
    private fun updateSelectOption(position: Int) {
        val data = UserActivitiesSelectedOptionData()
        val adapter = viewPager2.adapter as ReviewCardAdapter
        val courseData = adapter.getCourseData(lastPagePosition)
        val userActivities = (viewPager2.adapter as ReviewCardAdapter).getUserActivities(courseData.id)
        val userActivitiesId = userActivities?.id
        // With no user-activities record, or an empty id, a toast is shown and nothing is saved.
        if (userActivitiesId.isNullOrEmpty()) {
            Toast.makeText(
                this, resources.getString(R.string.something_went_wrong),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        data.apply {
            id = userActivitiesId
            selectOptionIndex = position
        }
        viewModel.addSelectedOptionUserCourses(data)
    }

    // Looks up the card at position and reports whether the adapter holds user activities for that
    // card's id.
    private fun checkIfUserActivitiesExist(position: Int): Boolean {
        val adapter = viewPager2.adapter as ReviewCardAdapter
        val courseData = adapter.getCourseData(position)
        val userActivities = (viewPager2.adapter as ReviewCardAdapter).getUserActivities(courseData.id)
        return userActivities != null
    }
}
