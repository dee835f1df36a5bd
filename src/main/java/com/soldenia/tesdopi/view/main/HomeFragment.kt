/*
 * Builds the home screen: a grid of four feature tiles, a horizontal list of the user's last
 * courses, a goal-setting card and a premium banner. onViewCreated runs the setup, and then
 * HomeViewModel drives the screen through three LiveData observers tied to the view lifecycle. The
 * user stream handles the account-status popup, coins, avatar and the role filter, or sends the
 * user to login when there is no user. The user-and-plan stream fills the premium banner, and the
 * last-course stream shows either the course list or a start-learning prompt. Taps go through
 * onFeatureClick and onClick to navigation actions, activities or popups.
 */
package com.soldenia.tesdopi.view.main

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.circleprogress.ArcProgressIndicator
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.component.popup.DisableSectionPopup
import com.soldenia.tesdopi.component.popup.DisableUserPopup
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CardHashMap
import com.soldenia.tesdopi.model.DisableSectionPopupData
import com.soldenia.tesdopi.model.HomeCard
import com.soldenia.tesdopi.model.HomeFeature
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.soldenia.tesdopi.view.goalsetting.GoalSettingActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity

class HomeFragment : BaseFragment(), View.OnClickListener, HomeFeatureAdapter.OnClickListener {

    companion object {
        fun newInstance() = HomeFragment()
    }

    /**
     * Assigned only in init, so any use before onViewCreated would throw an uninitialized-property
     * error.
     */
    private lateinit var viewModel: HomeViewModel

    /**
     * Starts at 0, so the first filter set in init uses role 0 until the user stream delivers the
     * real role.
     */
    private var userRole = 0

    /**
     * Stays empty until the first non-null user arrives, so an EXAM tap before then passes an
     * empty level id.
     */
    private var userLevelId = ""

    /**
     * Created lazily on the first inactive-status emission and kept, so later emissions reuse the
     * same popup and can dismiss it when the status returns to active.
     */
    private var disableUserPopup: DisableUserPopup? = null

    /**
     * Fixed tile data for the feature grid, each with English and Khmer title maps and an image
     * name. The key strings ALL_COURSE, EXAM, DIAGNOSE and REVIEW are the values onFeatureClick
     * matches on.
     */
    private val homeFeatures = listOf(
            HomeFeature(
                    CardHashMap(
                            "#ffffff",
                            hashMapOf("title" to "All Course"),
                            "feature_lesson",
                            "png",
                            false,
                            hashMapOf("title" to "មេរៀនទាំងអស់")
                    ),
                    "ALL_COURSE",
                    1,
                    1,
                    "FEATURE"
            ),
            HomeFeature(
                    CardHashMap(
                            "#ffffff",
                            hashMapOf("title" to "Exam Prep"),
                            "feature_exam",
                            "png",
                            false,
                            hashMapOf("title" to "ត្រៀមប្រឡង")
                    ),
                    "EXAM",
                    2,
                    1,
                    "FEATURE"
            ),
            HomeFeature(
                    CardHashMap(
                            "#ffffff",
                            hashMapOf("title" to "Diagnose Test"),
                            "feature_competency",
                            "png",
                            false,
                            hashMapOf("title" to "ធ្វើតេស្តសមត្ថភាព")
                    ),
                    "DIAGNOSE",
                    3,
                    1,
                    "FEATURE"
            ),
            HomeFeature(
                    CardHashMap(
                            "#ffffff",
                            hashMapOf("title" to "Review"),
                            "feature_review",
                            "png",
                            false,
                            hashMapOf("title" to "រំលឹកមេរៀនលេងៗ")
                    ),
                    "REVIEW",
                    4,
                    1,
                    "FEATURE"
            )
    )

    override fun getMainLayoutResourceId() = R.layout.fragment_home

    /**
     * init, setUpHeaders and setUpClickListeners all call requireView, so they can only run here,
     * once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
        setUpHeaders()
        setUpClickListeners()
    }

    private fun init() {
        setUpHomeFeature(homeFeatures)

        // Scoped to this fragment, so the same HomeViewModel survives view recreation within the
        // fragment's lifetime.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // The role is still the default 0 here. The observer below calls updateFilter with the
        // user's actual role once one arrives.
        viewModel.setFilter(getHomeFilter(userRole))

        viewModel.user.observe(viewLifecycleOwner, Observer { user ->
            if (user != null) {
                // Status 1 is an active account; anything else shows the disabled popup
                if (user.status.toString().toInt() != 1) {
                    // Reuses the stored popup or creates it and saves it in one step, and the
                    // isShowing check stops the same popup from being shown twice on repeated
                    // emissions.
                    val popup = disableUserPopup ?: DisableUserPopup(requireContext()).also { disableUserPopup = it }
                    if (!popup.isShowing)
                        popup.show()
                } else {
                    if (disableUserPopup?.isShowing == true) {
                        disableUserPopup?.dismiss()
                    }
                }

                updateUserCoin(user.totalCoin.toString())
            } else {
                // No user means no session. The app opens LoginActivity with the isRegister extra
                // set to true and finishes the host activity, and the return skips the coin,
                // avatar and filter updates below.
                val intent = Intent(context, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("isRegister", true)
                startActivity(intent)

                requireActivity().finish()
                return@Observer
            }

            updateUserCoin(user.totalCoin.toString())
            updateUserAvatar(user.avatar, user.isPremium)
            // Cached for onFeatureClick, which passes it to the exam-prep navigation action.
            userLevelId = user.levelId
            userRole = user.role
            viewModel.updateFilter(getHomeFilter(user.role))
        })

        with(viewModel) {
            // The safe call means no banner observer is attached when the view model returns null.
            // The emitted value is destructured into user and plan, so it must provide component1
            // and component2.
            getUserInfoAndActivePlan()?.observe(viewLifecycleOwner, Observer { (user, plan) ->
                setUpPremiumLayout(
                    isPremium = user.isPremium,
                    isTrial = user.isTrial,
                    plan = plan
                )
            })
        }

        // Each emission builds a new adapter for the course list and then picks between the list
        // and the start-learning prompt based on whether the list is empty.
        viewModel.getLastCourse().observe(viewLifecycleOwner, Observer { lastLessons ->
            setUpRecycler(lastLessons, requireView().findViewById(R.id.recyclerViewCourse))

            checkLearntCourse(lastLessons.isEmpty())
        })
    }

    /**
     * Returns a fresh QueryFilter each time, with checkUserRole applied for the given role, rather
     * than changing a shared instance.
     */
    private fun getHomeFilter(role: Int): QueryFilter {
        return QueryFilter().also {
            it.checkUserRole(role)
        }
    }

    private fun setUpHomeFeature(topSections: List<HomeFeature>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTopSection).apply {
            // Two columns with vertical scrolling turned off, so the four feature tiles lay out as
            // two rows that the grid itself never scrolls.
            layoutManager = object : GridLayoutManager(context, 2) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }

            adapter = HomeFeatureAdapter(requireContext(), topSections, this@HomeFragment)
        }
    }

    private fun setUpHeaders() {
        // The "See All" link is hidden here, although setUpClickListeners still attaches a toast
        // handler to it.
        with(requireView().findViewById<View>(R.id.layoutMyLessonHeader)) {
            findViewById<TextView>(R.id.textHeadTitle).text = resources.getString(R.string.HOM_title_two)
            Utils.ensureVisibility(findViewById<TextView>(R.id.textSeeAll), false)
        }

        setUpGoalSetting()
    }

    private fun setUpGoalSetting() {
        with(requireView().findViewById<View>(R.id.layoutGoalSetting)) {
            // The arc's range and progress are fixed values here and do not depend on any user
            // data.
            findViewById<ArcProgressIndicator>(R.id.arc_progressbar).maxProgress = 100.0
            findViewById<ArcProgressIndicator>(R.id.arc_progressbar).currentProgress = 50.0
        }
    }

    /**
     * Replaces the layout manager and adapter on every call, so each new last-course emission
     * rebuilds the horizontal list from scratch.
     */
    private fun setUpRecycler(source: List<HomeCard>, recyclerView: RecyclerView) {
        recyclerView.let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            it.adapter = HomeCardAdapter(requireContext(), source)
        }
    }

    private fun setUpPremiumLayout(isPremium: Boolean, isTrial: Boolean, plan: UserPlan) {
        Log.d("HomeFragment", "setUpPremiumLayout")

        // Trial is checked first, so a user flagged as both trial and premium gets the trial
        // banner, and plan is not read on this path.
        if (isTrial) {
            val duration = resources.getString(R.string.HOM_layout_premium_trial_end)

            Utils.ensureVisibility(requireView().findViewById(R.id.layoutBecomePremium), false)
            Utils.ensureVisibility(requireView().findViewById(R.id.layoutIsPremium), true)

            // The coloured span covers only the duration suffix, starting at the total length
            // minus the duration's length. For example, a 10-character prefix, one space and a
            // 6-character duration give length 17, so the span runs from 11 to 17.
            val titleText = SpannableString(resources.getString(R.string.HOM_layout_premium_trial) + " " + duration)
            titleText.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.smalt)),
                    (titleText.length - duration.length),
                    titleText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            //set span text to title
            requireView().findViewById<View>(R.id.layoutIsPremium)
                    .findViewById<TextView>(R.id.tvSectionTitle).text = titleText
            requireView().findViewById<View>(R.id.layoutIsPremium)
                    .findViewById<AppCompatButton>(R.id.btnMoreDetail).text = resources.getString(R.string.HOM_layout_premium_button_trial)

            Log.d("HomeFragment", "title text: " + titleText)
        } else {
            if (isPremium) {
                // The duration text comes from plan.duration, formatted for the current app
                // language through NumberHelper.
                val duration = NumberHelper.getTranslatedPremiumDuration(plan.duration, LocaleHelper.getInstance().getLanguage())

                Utils.ensureVisibility(requireView().findViewById(R.id.layoutBecomePremium), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.layoutIsPremium), true)

                val titleText = SpannableString(resources.getString(R.string.HOM_layout_premium_premium) + " " + duration)
                titleText.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.smalt)),
                        (titleText.length - duration.length),
                        titleText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                //set span text to title
                requireView().findViewById<View>(R.id.layoutIsPremium)
                        .findViewById<TextView>(R.id.tvSectionTitle).text = titleText
                requireView().findViewById<View>(R.id.layoutIsPremium)
                        .findViewById<AppCompatButton>(R.id.btnMoreDetail).text = resources.getString(R.string.HOM_layout_premium_button_premium)
            } else {
                // Neither trial nor premium: the become-premium layout is made visible and the
                // premium-status layout is hidden.
                Utils.ensureVisibility(requireView().findViewById(R.id.layoutIsPremium), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.layoutBecomePremium), true)
            }
        }
    }

    /**
     * Four views route to this fragment's onClick and dispatch there by id. The see-all text uses
     * its own lambda instead.
     */
    private fun setUpClickListeners() {
        with(requireView()) {
            findViewById<View>(R.id.layoutBecomePremium)
                    .findViewById<AppCompatButton>(R.id.btnBecomePremium).setOnClickListener(this@HomeFragment)
            findViewById<View>(R.id.layoutIsPremium)
                    .findViewById<AppCompatButton>(R.id.btnMoreDetail).setOnClickListener(this@HomeFragment)
            findViewById<View>(R.id.layoutGoalSetting).setOnClickListener(this@HomeFragment)
            findViewById<View>(R.id.layoutStartLearning)
                    .findViewById<AppCompatButton>(R.id.btnStartLearning).setOnClickListener(this@HomeFragment)
            findViewById<View>(R.id.layoutMyLessonHeader)
                    .findViewById<TextView>(R.id.textSeeAll).setOnClickListener {
                Toast.makeText(this@HomeFragment.context, "See All My Lessons!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Unmatched ids fall through to the empty else branch. The start-learning button resolves the
     * nav controller from the clicked view, but it reaches the same course-subject destination as
     * the ALL_COURSE tile.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layoutGoalSetting -> startActivity(Intent(context, GoalSettingActivity::class.java))
            R.id.btnStartLearning -> {
                val action = HomeFragmentDirections.actionHomeFragmentToCourseSubjectFragment()
                v.findNavController().navigate(action)
            }

            // Both banner buttons open the same payment activity, whichever of the premium or
            // trial layouts is showing.
            R.id.btnBecomePremium,
            R.id.btnMoreDetail -> startActivity(Intent(context, PaymentActivePlanActivity::class.java))
            else -> {}
        }
    }

    /**
     * Keeps the course list and the start-learning layout mutually exclusive, so exactly one of
     * them is visible after each last-course emission.
     */
    private fun checkLearntCourse(isEmpty: Boolean) {
        if (isEmpty) {
            Utils.ensureVisibility(requireView().findViewById<RecyclerView>(R.id.recyclerViewCourse), false)
            Utils.ensureVisibility(requireView().findViewById(R.id.layoutStartLearning), true)
        } else {
            Utils.ensureVisibility(requireView().findViewById<RecyclerView>(R.id.recyclerViewCourse), true)
            Utils.ensureVisibility(requireView().findViewById(R.id.layoutStartLearning), false)
        }
    }

    private fun showComingSoonPopup() {
        // A new popup is built on every call and is not stored, unlike disableUserPopup.
        DisableSectionPopup(requireContext(), DisableSectionPopupData().also {
            it.title = "នឹងមកដល់ឆាប់ៗ"
        }).show()
    }

    /**
     * Called by HomeFeatureAdapter with a tile's key. DIAGNOSE and REVIEW only show the
     * coming-soon popup, and any key not listed produces a toast.
     */
    override fun onFeatureClick(feature: String) {
        when (feature) {
            "ALL_COURSE" -> {
                val action = HomeFragmentDirections.actionHomeFragmentToCourseSubjectFragment()
                findNavController().navigate(action)
            }
            "EXAM" -> {
                //Navigate to Exam Page
                val action = HomeFragmentDirections.actionHomeFragmentToExamPrepFragment(userLevelId)
                findNavController().navigate(action)
            }
            "DIAGNOSE", "REVIEW" -> showComingSoonPopup()
            else -> Toast.makeText(context, "Feature Unavailable!", Toast.LENGTH_SHORT).show()
        }
    }
}
