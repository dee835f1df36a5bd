/*
 * Hosts three child pages in a ViewPager2 with matching tabs, and keeps the user from the view
 * model's LiveData in a field. Each user emission refreshes the coin count and the avatar.
 * Callbacks from the lesson and report pages become navigation, which reads the user as last
 * received.
 */
package com.soldenia.tesdopi.view.mycourse

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.model.User
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The My-Course tab: the user's lessons, learning report and leaderboard as pages, and the way
 * to the school dashboard. The lessons and the report are those of the app's own school and
 * program.
 */
class MyCourseFragment : BaseFragment(), MyCourseLessonFragment.MyCourseLessonListener,
    MyCourseReportFragment.MyCourseReportListener {

    companion object {
        @JvmStatic
        fun newInstance() = MyCourseFragment()
    }

    /**
     * Assigned in onViewCreated, so it is available only once the view exists.
     */
    private lateinit var viewModel: MyCourseViewModel

    // A default User until the first emission.
    private var user = User()

    override fun getMainLayoutResourceId() = R.layout.fragment_my_course

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages get their callbacks as they attach, also when they are restored.
        childFragmentManager.addFragmentOnAttachListener { _, child ->
            (child as? MyCourseLessonFragment)?.setSeeAllClickListener(this)
            (child as? MyCourseReportFragment)?.setMasteryClickListener(this)
        }
        // super.onCreate is where saved child fragments are restored, so the attach listener has
        // to be registered before this call.
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(MyCourseViewModel::class.java)
        // Null emissions are skipped, so the last user received is kept.
        viewModel.getUser().observe(viewLifecycleOwner) { user ->
            if (user != null) {
                this.user = user
                updateUserCoin(user.totalCoin.toString())
                updateUserAvatar(user.avatar, user.isPremium)
            }
        }

        // This list sets both the page count and the tab labels. Its order must match the
        // positions in createFragment.
        val titles = listOf("Lessons", "Report", "Ranking")
        val viewPager2 = requireView().findViewById<ViewPager2>(R.id.viewPager2)
        // The adapter is built on childFragmentManager and the view's lifecycle, so the pages are
        // saved and restored along with this fragment's view.
        viewPager2.adapter = object : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle) {
            override fun getItemCount() = titles.size
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> MyCourseLessonFragment.newInstance()
                1 -> MyCourseReportFragment.newInstance()
                else -> MyCourseLeaderboardFragment.newInstance()
            }
        }
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tabs), viewPager2) { tab, position ->
            tab.text = titles[position]
        }.attach()

        requireView().findViewById<AppCompatButton>(R.id.btnSchool).setOnClickListener {
            // Navigates by destination id, with no arguments.
            findNavController().navigate(R.id.schoolFragment)
        }
    }

    override fun onStartLearningClickListener(level: String, levelId: String) {
        findNavController().navigate(MyCourseFragmentDirections.actionMyCourseFragmentToCourseSubjectFragment())
    }

    /**
     * The app's own school keys its courses by programId and levelId, so those ids fill the
     * code arguments. The user is the student, with no class.
     */
    override fun onSeeAllClickListener(level: String, levelId: String, subjectId: String) {
        // The role and ids come from the last user emission. Before the first emission, the values
        // of a default User() are sent.
        findNavController().navigate(
            MyCourseFragmentDirections.actionMyCourseFragmentToSchoolCourseFragment(
                "", level, levelId, "99HiRsM8TBL39khxNzVs", "9NtXvfW6UsHeIu7ves3I", subjectId, user.role, user.id, user.id
            )
        )
    }

    override fun onMasteryClickListener() {
        // The level label is a translated prefix followed by the grade as NumberHelper renders it
        // for the current language.
        val level = getString(R.string.HOM_SETTING_MAIN_text_nine) + NumberHelper.getTranslatedIndexNum(user.grade, LocaleHelper.getInstance().language)
        // The name argument puts the last name first, then the first name.
        findNavController().navigate(
            MyCourseFragmentDirections.actionMyCourseFragmentToStudyReportFragment(
                "", level, user.levelId, "99HiRsM8TBL39khxNzVs", "9NtXvfW6UsHeIu7ves3I", user.role,
                "${user.lastName} ${user.firstName}", user.id
            )
        )
    }
}
