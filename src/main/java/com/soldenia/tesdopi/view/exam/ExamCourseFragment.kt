/*
 * Shows the exam courses of one subject as a swipeable pager with one tab per level, using the
 * subject, level and role passed as navigation arguments. onViewCreated sets up the toolbar, the
 * user flags and the course queries in that order. queryCourses hands four filters to the view
 * model, then nests observers so exams are requested only after the level and semester data
 * arrive. The pager adapter gets this fragment as its listener and reads the premium and role
 * flags back through it, or asks it to show the premium popup.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.ExamCourseGroup
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ExamCourseFragment : Fragment(), ExamCourseGroupAdapter.ExamCourseGroupListener, ConfirmLeavePopup.OnPopupButtonClick {

    private lateinit var viewModel: ExamCourseViewModel

    /**
     * Index of the tab whose levelId matches the "levelId" argument; written by the tab mediator
     * callback and read right after attach.
     */
    private var userLevelPosition: Int = 0

    /**
     * Set only by showActivatePremiumPopup; the two popup callbacks dismiss it, so they require
     * that method to have run first or lateinit access throws.
     */
    private lateinit var activatePremiumPopup: ConfirmLeavePopup

    /**
     * Both flags stay false until the user LiveData first emits, so the adapter sees non-premium,
     * non-creator values before then.
     */
    private var isUserPremium: Boolean = false

    private var isContentCreator: Boolean = false

    companion object {
        /**
         * Creates the fragment with no arguments; getSafeArgs needs navigation arguments and
         * throws if they are missing.
         */
        fun newInstance(): ExamCourseFragment = ExamCourseFragment()
    }

    override fun getUserPremiumStatus(): Boolean {
        return isUserPremium
    }

    override fun getUserRoleStatus(): Boolean {
        return isContentCreator
    }

    /**
     * A new popup is built on each call and replaces the stored one, so the callbacks dismiss the
     * most recent popup.
     */
    override fun showActivatePremiumPopup() {
        val data = ConfirmLeavePopupData()
        data.btnCancelLabel = "បោះបង់"
        data.btnOkLabel = "ចូលជាសមាជិក"
        data.icon = R.drawable.ic_cat_head_premium
        data.title = "\u1780\u17d2\u179b\u17b6\u1799\u1787\u17b6\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798"
        data.subtitle = "\u1780\u1798\u17d2\u1798\u179c\u17b7\u1792\u17b8\u179f\u17b7\u1780\u17d2\u179f\u17b6\u1793\u17c1\u17c7 \u179f\u1798\u17d2\u179a\u17b6\u1794\u17cb\u178f\u17c2\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798\u1791\u17c1\u17d4 \n\u1785\u1784\u17cb\u1780\u17d2\u179b\u17b6\u1799\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798\u178a\u17c2\u179a\u17ac\u1791\u17c1?"

        activatePremiumPopup = ConfirmLeavePopup(requireContext(), data, this)
        activatePremiumPopup.show()
    }

    /**
     * Closes the popup before opening the payment screen as a new activity.
     */
    override fun onOkClicked() {
        activatePremiumPopup.dismiss()

        val intent = Intent(requireContext(), PaymentActivePlanActivity::class.java)
        startActivity(intent)
    }

    override fun onCancelClicked() {
        activatePremiumPopup.dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_exam_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model lasts as long as the fragment, not the
        // activity.
        viewModel = ViewModelProvider(this).get(ExamCourseViewModel::class.java)

        //Set up UI
        setUpToolbar()
        setUpUserInfo()
        setUpCourses()
    }

    /**
     * Rebuilds the map from the arguments on each call; an absent bundle leaves the map empty, and
     * any key other than levelId, subject or subjectId makes the !! throw.
     */
    private fun getSafeArgs(arg: String): String {
        val args: MutableMap<String, String> = HashMap()
        arguments?.let {
            val safeArgs = ExamCourseFragmentArgs.fromBundle(it)
            args["levelId"] = safeArgs.levelId
            args["subject"] = safeArgs.subject
            args["subjectId"] = safeArgs.subjectId
        }
        return args[arg]!!
    }

    /**
     * Falls back to role 0 when there are no arguments; the result goes into each role check on
     * the filters.
     */
    private fun getUserRole(): Int {
        arguments?.let {
            val safeArgs = ExamCourseFragmentArgs.fromBundle(it)
            return safeArgs.userRole
        } ?: return 0
    }

    private fun setUpToolbar() {
        val toolbar = requireView().findViewById<View>(R.id.includeToolbar).findViewById<MaterialToolbar>(R.id.htab_toolbar)
        toolbar.title = getSafeArgs("subject")
        toolbar.findViewById<MaterialToolbar>(R.id.htab_toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }
    }

    private fun setUpUserInfo() {
        viewModel.getUser().observe(viewLifecycleOwner, { user ->
            isUserPremium = user.isPremium
            // Any positive role counts as creator, e.g. role 2 gives true and role 0 gives false.
            isContentCreator = user.role > 0
        })
    }

    private fun setUpCourses() {
        queryCourses()
    }


    private fun queryCourses() {
        // The filters are set before any observer is registered below.
        viewModel.setLevelFilter(getLevelFilter())
        viewModel.setCourseFilter(getCourseFilter())
        viewModel.setUserCourseFilter(getUserCourseFilter())
        viewModel.setTestSemesterFilter(getTestSemesterFilter())

        viewModel.getLevelData().observe(viewLifecycleOwner, { testLevelPair ->

            viewModel.getTestSemesterData().observe(viewLifecycleOwner, { semesterData ->
                viewModel.getTestExams(testLevelPair.levelList, semesterData.semesterList).observe(viewLifecycleOwner, {
                    // An empty exam list leads to one of two placeholders, chosen by the current
                    // connection state.
                    if (it.isEmpty()) {
                        InternetConnectionHelper.hasInternetConnection().subscribe { isConnected ->
                            if (view == null) return@subscribe
                            // Placeholders are shown only while the pager has no adapter, so
                            // content already on screen is not replaced.
                            if (requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter == null) {
                                Utils.ensureVisibility(requireView().findViewById<ViewPager2>(R.id.viewPager2), false)

                                if (isConnected) {
                                    Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), false)
                                    Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), true)
                                } else {
                                    Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), false)
                                    Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), true)
                                }
                            }
                        }

                    } else {
                        // Hides both placeholders before showing the pager.
                        Utils.ensureVisibility(requireView().findViewById(R.id.no_internet_layout), false)
                        Utils.ensureVisibility(requireView().findViewById(R.id.coming_soon_layout), false)

                        Utils.ensureVisibility(requireView().findViewById(R.id.viewPager2), true)
                        // Each emission of the user exam map builds a new adapter and attaches the
                        // tabs again for the current exam list.
                        viewModel.getUserExamMap().observe(viewLifecycleOwner, { userExams ->
                            requireView().findViewById<ViewPager2>(R.id.viewPager2).orientation = ViewPager2.ORIENTATION_HORIZONTAL
                            requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter =
                                ExamCourseGroupAdapter(requireActivity(), it, userExams, semesterData.semesterMap, this)
                            setUpTabLayout(it, testLevelPair.levelMap)
                        })
                    }
                })
            })
        })
    }

    /**
     * Tab i shows the translated title of the level of topics[i], and the pager opens on the tab
     * whose level matches the argument.
     */
    fun setUpTabLayout(topics: List<ExamCourseGroup>, testLevelMap: Map<String, Level>) {
        val localeHelper = LocaleHelper.getInstance()
        val tabLayoutMediator = TabLayoutMediator(requireView().findViewById(R.id.tabs), requireView().findViewById(R.id.viewPager2)
        ) { tab: TabLayout.Tab, position: Int ->
            if (testLevelMap[topics[position].levelId] != null) {
                // A level with no translation entry for the current language gives empty text.
                // Tabs whose levelId is missing from testLevelMap keep empty text.
                tab.text = (testLevelMap.getValue(
                    topics[position].levelId
                ).translate[localeHelper.getLanguage()] as HashMap<String, *>?)?.get("title") as CharSequence?
                if (topics[position].levelId.equals(getSafeArgs("levelId"))) {
                    userLevelPosition = position
                }
            }
        }
        // attach runs the callback above for each page at once, so userLevelPosition is set before
        // the next line reads it; e.g. levelIds [a, b, c] with argument b give position 1. With no
        // match the last value, 0 at first, is kept.
        tabLayoutMediator.attach()
        // false jumps straight to the tab without a scroll animation.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(userLevelPosition, false)
    }

    /**
     * Levels are limited to one fixed school id, passed through the role check and sorted by rank.
     */
    private fun getLevelFilter(): QueryFilter {
        val queryFilter = QueryFilter()
        queryFilter.whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
        queryFilter.checkUserRole(getUserRole())
        queryFilter.orderBy("rank")
        return queryFilter
    }

    /**
     * Courses are limited to the subject from the arguments and sorted by rank.
     */
    private fun getCourseFilter(): QueryFilter {
        val queryFilter = QueryFilter()
        queryFilter.whereEqualTo("subjectId", getSafeArgs("subjectId"))
        queryFilter.checkUserRole(getUserRole())
        queryFilter.orderBy("rank")
        return queryFilter
    }

    private fun getUserCourseFilter(): QueryFilter {
        // An empty filter, so no conditions are added for user courses.
        return QueryFilter()
    }

    /**
     * Semesters get only the role check and rank order, with no field condition.
     */
    private fun getTestSemesterFilter(): QueryFilter {
        val queryFilter = QueryFilter()
        queryFilter.checkUserRole(getUserRole())
        queryFilter.orderBy("rank")
        return queryFilter
    }
}
