/*
 * Shows the sections of one course, taken from the launching intent, as a two-column grid under a
 * collapsing header tinted with the course colour and icon. onCreate gets the SectionViewModel,
 * then handleToolbar runs setUpSection, which starts the mastery score display and a chain of
 * nested LiveData observers. Each observer registers the next, so the adapter is built only after
 * subject map, sections, category, user-course id and user-course sections have all emitted. When
 * the section list is empty, an RxJava connectivity check picks a "coming soon" or "no internet"
 * view instead. A premium popup leads to the payment screen.
 */
package com.soldenia.tesdopi.view.course.core

import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.DpToPx
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.GridSpacingItemDecoration
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class SectionActivity : BaseActivity(), ConfirmLeavePopup.OnPopupButtonClick {

    /**
     * Set from the user LiveData in setUpSection and stays false until that first emits.
     */
    private var isUserPremium: Boolean = false
    private var isContentCreator: Boolean = false
    /**
     * Assigned only in showActivatePremiumPopup, so the OK and cancel callbacks that dismiss it
     * depend on that method having run first.
     */
    private lateinit var activatePremiumPopup: ConfirmLeavePopup
    companion object {
        /**
         * Returns an instance built with the no-argument constructor, with no intent attached.
         */
        fun newInstance(): SectionActivity {
            val fragment = SectionActivity()

            return fragment
        }
    }
    private lateinit var viewModel: SectionViewModel
    /**
     * Holds the connectivity subscriptions made in setUpSection so onDestroy can clear them.
     */
    private val disposables = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_section)
        // Must be assigned before handleToolbar, because setUpSection reads viewModel straight
        // away.
        viewModel = ViewModelProvider(this).get(SectionViewModel::class.java)

        handleToolbar()
        handleCollapsingScroll()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onOkClicked() {
        activatePremiumPopup.dismiss()
        startActivity(Intent(this,PaymentActivePlanActivity::class.java))
    }

    override fun onCancelClicked() {
        activatePremiumPopup.dismiss()
    }

    /**
     * Exposes the flags kept by the getUser observer; both read false before the user data
     * arrives.
     */
    val userPremiumStatus : Boolean get() = this.isUserPremium
    val userRoleStatus: Boolean get() = this.isContentCreator

    private fun setUpSection() {
        // The course data, colour and icon all come from intent extras put there by the screen
        // that starts this one.
        val course = intent.extras?.getSerializable("USER_COURSE_DATA") as IntentUserCourse
        // The colour falls back to "#FFFFFF" when the extra is absent, and the same value tints
        // both the header and the collapsed toolbar scrim.
        val courseColor = intent.extras?.getString("COLOR_COURSE", "#FFFFFF")
        val courseIcon = intent.extras?.getString("ICON_COURSE", "")
        val courseIconType = intent.extras?.getString("ICON_TYPE_COURSE", "")

        findViewById<MaterialToolbar>(R.id.toolbarSession).title = course.courseTitle
        findViewById<TextView>(R.id.tvSectionTitle).text = course.courseLevel
        findViewById<ConstraintLayout>(R.id.headerConstraintLayout).setBackgroundColor(Color.parseColor(courseColor))
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarSession).setContentScrimColor(Color.parseColor(courseColor))

        // The icon name and type default to empty strings, and an empty path from Utils skips
        // loading both header images.
        val iconPath: String = Utils.getIconPath(this, courseIcon!!, courseIconType!!)
        if(iconPath.isNotEmpty()) {
            Glide.with(this)
                .load(iconPath)
                .into(findViewById<ImageView>(R.id.imgHeaderLeft))
            Glide.with(this)
                .load(iconPath)
                .into(findViewById<ImageView>(R.id.imgHeaderRight))
        }
        //recycler adjust space
        val spaceDecoration = GridSpacingItemDecoration()
        val spanCount = 2
        // The 10 dp gap is turned into pixels for the current screen density before it is handed
        // to the decoration.
        val spacingInPixels = DpToPx(resources).dpToPx(10)
        val includeEdge = true

        findViewById<RecyclerView>(R.id.recyclerViewSection).addItemDecoration(spaceDecoration.GridSpacingItem(spanCount,
            spacingInPixels, includeEdge, true))

        val layoutManager = GridLayoutManager(this, 2)
        // Position 0 takes both columns as a full-width first row, and every later item takes one
        // column, so items 1 and 2 share the second row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (position) {
                    0 -> 2
                    else -> 1
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewSection).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerViewSection).overScrollMode = View.OVER_SCROLL_NEVER

        // Starts the score display on its own, apart from the section observer chain below.
        initMastering(course.courseId)

        viewModel.getUser().observe(this, Observer {
            this.isUserPremium = it.isPremium
            // Any role above zero counts as content creator; a role of 0 does not.
            this.isContentCreator = it.role > 0
        })
        // The nested callbacks close over each outer value, so the adapter gets the latest subject
        // map, sections and category that reached it.
        viewModel.getSubjectMap().observe(this, Observer { subjectMapValue ->
            viewModel.getSection(course.courseId).observe(this, Observer { sectionValue ->
                Log.d("SectionActivity123", "viewModel.getSection")

                viewModel.getCategory().observe(this, Observer { categoryValue ->
                    Log.d("SectionActivity123", "viewModel.getCategory")
                    viewModel.getUserCourseId(course.courseId, course.studentUid)
                        .observe(this, Observer { userCourseIdValue ->
                            Log.d("SectionActivity123", "viewModel.getUserCourseId")
                            Log.d("SectionActivity123", "userCourseId: $userCourseIdValue")

                            // The id is written onto the course before the adapter is built, so
                            // the adapter receives a course that already carries it.
                            course.userCourseId = userCourseIdValue
                            viewModel.getUserCourseSection(userCourseIdValue)
                                .observe(this, Observer { userCourseSectionValue ->
                                    Log.d("SectionActivity123", "viewModel.getUserCourseSection")

                                    // An empty section list means nothing to show, so the screen
                                    // shows a placeholder chosen by connectivity.
                                    if (sectionValue.isEmpty()) {
                                        val internetChecker = InternetConnectionHelper.hasInternetConnection()
                                        disposables.add(internetChecker.subscribe(Consumer { hasInternet ->
                                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSection)
                                            // The placeholders change only while no adapter is
                                            // set, so a grid that is already filled stays visible.
                                            if(recyclerView.adapter == null) {
                                                Utils.ensureVisibility(recyclerView, false)
                                                if (hasInternet) {
                                                    val noInternet = findViewById<View>(R.id.no_internet_layout)
                                                    Utils.ensureVisibility(noInternet, false)
                                                    val comingSoon = findViewById<View>(R.id.coming_soon_layout)
                                                    Utils.ensureVisibility(comingSoon, true)
                                                } else {
                                                    val comingSoon = findViewById<View>(R.id.coming_soon_layout)
                                                    Utils.ensureVisibility(comingSoon, false)
                                                    val noInternet = findViewById<View>(R.id.no_internet_layout)
                                                    Utils.ensureVisibility(noInternet, true)
                                                }
                                            }
                                        }))
                                    } else {
                                        // hide layout...
                                        val comingSoon = findViewById<View>(R.id.coming_soon_layout)
                                        Utils.ensureVisibility(comingSoon, false)
                                        val noInternet = findViewById<View>(R.id.no_internet_layout)
                                        Utils.ensureVisibility(noInternet, false)

                                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSection)
                                        Utils.ensureVisibility(recyclerView, true)

                                        Log.d("SectionActivity123", "setup SectionAdapter")
                                        // Built on each emission from the innermost observer,
                                        // which replaces any earlier adapter with one made from
                                        // the newest values.
                                        findViewById<RecyclerView>(R.id.recyclerViewSection).adapter = SectionAdapter(
                                            this,
                                            sectionValue,
                                            userCourseSectionValue,
                                            categoryValue,
                                            supportFragmentManager,
                                            course,
                                            subjectMapValue
                                        )
                                    }
                                })
                        })
                })
            })
        })
    }

    private fun initMastering(courseId: String) {

        // The total mastery is read first and the score observer is nested inside, so the text
        // always pairs a score with its maximum.
        viewModel.getTotalMastery(courseId)
            .observe(this, Observer { maxMasteryValue ->
                viewModel.getMasteryScore().observe(this, Observer {
                    // The "score/max" text is set before the zero check, so it still appears when
                    // the maximum is 0.
                    findViewById<TextView>(R.id.tvScore).text = "${resources.getString(R.string.SEC_title_score)} ${ it }/${ maxMasteryValue }"
                    // Skips the bar when the maximum is 0 so the percentage is not divided by
                    // zero, and the bar keeps its earlier value.
                    if(maxMasteryValue == 0){
                        return@Observer
                    }
                    // Integer division truncates: a score of 7 out of 20 gives 700 / 20 = 35.
                    val calcPercentage = (it * 100) / maxMasteryValue!!
                    // Scores from 1% to 5% are raised to 6 on the bar; for example, 3 out of 100
                    // gives 3, and the bar shows 6. A score of 0 stays 0.
                    if(calcPercentage in 1..5){
                        findViewById<ProgressBar>(R.id.masteryScoreBar).progress = 6
                    } else {
                        findViewById<ProgressBar>(R.id.masteryScoreBar).progress = calcPercentage
                    }
                })
            })
    }

    private fun handleToolbar(){
        findViewById<MaterialToolbar>(R.id.toolbarSession).setNavigationOnClickListener {
            onBackPressed()
        }
        // Section setup runs from here, after the navigation listener is attached, rather than
        // directly from onCreate.
        setUpSection()
    }

    private fun handleCollapsingScroll(){
        findViewById<AppBarLayout>(R.id.appBarSession).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // The scroll range is cached from the first callback, and isShow tracks whether the
            // title was last made visible.
            var scrollRange = -1
            var isShow = false
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout!!.totalScrollRange
                }
                // The sum equals scrollRange only when verticalOffset is 0, that is, when the app
                // bar is fully expanded, so the level title shows only then.
                if (scrollRange + verticalOffset == scrollRange) {
                    findViewById<TextView>(R.id.tvSectionTitle).visibility = View.VISIBLE
                    isShow = true
                } else if (isShow) {
                    findViewById<TextView>(R.id.tvSectionTitle).visibility = View.INVISIBLE
                    isShow = false
                }
            }
        })
    }

    fun showActivatePremiumPopup() {
        // The button labels and title are fixed strings, while the subtitle comes from string
        // resources.
        val data = ConfirmLeavePopupData()
        data.btnCancelLabel = "បោះបង់"
        data.btnOkLabel = "ចូលជាសមាជិក"
        data.icon = R.drawable.ic_cat_head_premium
        data.title = "\u1780\u17d2\u179b\u17b6\u1799\u1787\u17b6\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798"
        data.subtitle = getString(R.string.PAY_APL_premium_plan_description)
        // The activity passes itself as the click listener, so onOkClicked and onCancelClicked
        // handle the two buttons.
        this.activatePremiumPopup = ConfirmLeavePopup(this, data, this)
        activatePremiumPopup.show()
    }

}
