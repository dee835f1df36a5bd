package com.soldenia.tesdopi.view.course.core

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CourseGroup
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.QueryFilter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.fragment_course.view.*

class CourseFragment : Fragment() {

	companion object {
		fun newInstance() = CourseFragment()
	}

	lateinit var viewModel: CourseViewModel
	// -1 means the user has not selected a page yet, so the requested level decides the starting
	// tab.
	private var lastLevelPosition = -1
	private var tabLayoutMediator: TabLayoutMediator? = null
	val TAG = "COURSE_FM"

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_course, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Must run before setUpCourses, which reads viewModel.userId when it builds the
		// user-course filter.
		viewModel = ViewModelProvider(this).get(CourseViewModel::class.java)

		setUpToolbar()
		setUpTabListener()
		setUpCourses()
	}

	// Looks up a navigation argument by key; throws if the arguments are missing
	fun getSafeArgs(arg: String): String {
		val args = arguments?.let { CourseFragmentArgs.fromBundle(it) }

		return hashMapOf(
			"classId" to args?.classroomId,
			"levelId" to args?.levelId,
			"programId" to args?.programId,
			"schoolId" to args?.schoolId,
			"studentUid" to args?.studentUid,
			"subject" to args?.subject,
			"subjectId" to args?.subjectId,
			"userStudentId" to args?.userStudentId,
		)[arg]!!
	}

	private fun getUserRole(): Int {
		// With no arguments the role falls back to 0.
		return arguments?.let { CourseFragmentArgs.fromBundle(it).userRole } ?: 0
	}

	private fun setUpToolbar() {
		val toolbar = requireView().includeToolbar.findViewById<MaterialToolbar>(R.id.htab_toolbar)

		toolbar.title = getSafeArgs("subject")
		toolbar.setNavigationOnClickListener {
			findNavController().navigateUp()
		}
	}

	private fun setUpTabListener() {
		val viewPager2 = requireView().viewPager2
		viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
			override fun onPageSelected(position: Int) {
				// Kept so the pager can return to the same page after the adapter is rebuilt on a
				// later user-course emission.
				lastLevelPosition = position
			}
		})
	}

	private fun setUpCourses() {
		// Filters are set before the level data is observed, so the first query already uses them.
		viewModel.setLevelFilter(getLevelFilter())
		viewModel.setCourseFilter(getCourseFilter())
		viewModel.setUserCourseFilter(getUserCourseFilter())
		viewModel.getLevelData().observe(viewLifecycleOwner, { data ->

			// The same LiveData comes back on every call, so its observer from an earlier emission
			// is removed before the new one is added.
			val coursesData = viewModel.getCourses(data.levelList)
			coursesData.removeObservers(viewLifecycleOwner)
			coursesData.observe(viewLifecycleOwner, { courses ->
				Log.d(TAG, "viewModel.getCourses")

				if (courses.isEmpty()) {
					Log.d(TAG, "courses.isEmpty()")
					InternetConnectionHelper.hasInternetConnection()
						.subscribe({ online ->
							if (view?.tabs != null) {
								// Shows the empty state only when no tabs are already shown, so an
								// earlier non-empty result is not hidden.
								if (requireView().tabs.tabCount < 1) {
									Utils.ensureVisibility(requireView().viewPager2, false)

									if (online) {
										Utils.ensureVisibility(requireView().no_internet_layout, false)
										Utils.ensureVisibility(requireView().coming_soon_layout, true)
									} else {
										Utils.ensureVisibility(requireView().coming_soon_layout, false)
										Utils.ensureVisibility(requireView().no_internet_layout, true)
									}
								}
							}
						}, { error -> Log.e(TAG, "hasInternetConnection", error) })
				} else {
					Utils.ensureVisibility(requireView().coming_soon_layout, false)
					Utils.ensureVisibility(requireView().no_internet_layout, false)
					Utils.ensureVisibility(requireView().viewPager2, true)

					// Each emission replaces the adapter and attaches a new mediator, which clears
					// the selected page.
					val userCoursesData = viewModel.getUserCourses()
					userCoursesData.removeObservers(viewLifecycleOwner)
					userCoursesData.observe(viewLifecycleOwner, { userCourses ->
						Log.d(TAG, "viewModel.getUserCourses")
						requireView().viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
						requireView().viewPager2.adapter = CourseGroupAdapter(
							requireActivity(),
							courses,
							userCourses,
							getSafeArgs("schoolId"),
							getSafeArgs("classId"),
							getSafeArgs("studentUid"),
							getSafeArgs("userStudentId")
						)

						setUpTabLayout(courses, data.levelMap)
					})
				}

			})
		})
	}

	private fun getLevelFilter(): QueryFilter {
		val levelFilter = QueryFilter()
		levelFilter.whereEqualTo("schoolId", getSafeArgs("schoolId"))
		levelFilter.checkUserRole(getUserRole())
		levelFilter.orderBy("rank")
		return levelFilter
	}

	private fun getCourseFilter(): QueryFilter {
		val courseFilter = QueryFilter()
		courseFilter.whereEqualTo("programId", getSafeArgs("programId"))
		courseFilter.whereEqualTo("schoolId", getSafeArgs("schoolId"))
		courseFilter.whereEqualTo("subjectId", getSafeArgs("subjectId"))
		courseFilter.checkUserRole(getUserRole())
		courseFilter.orderBy("rank")
		return courseFilter
	}

	private fun getUserCourseFilter(): QueryFilter {
		val userCourseFilter = QueryFilter()
		userCourseFilter.whereEqualTo("schoolId", getSafeArgs("schoolId"))
		userCourseFilter.whereEqualTo("studentUid", viewModel.getUserId()!!)
		userCourseFilter.whereEqualTo("subjectId", getSafeArgs("subjectId"))
		return userCourseFilter
	}

	fun setUpTabLayout(topics: List<CourseGroup>, levels: Map<String, Level>) {
		var levelPosition = 0
		val currentLM = LocaleHelper.getInstance()
		tabLayoutMediator?.detach()
		val mediator = TabLayoutMediator(
			requireView().tabs,
			requireView().viewPager2
		) { tab, position ->

			if (levels[topics[position].id] != null) {
				// A level with no translation for the current language, like a tab with no
				// matching level, keeps an empty title.
				val levelLanguage = levels.getValue(topics[position].id)
					.translate[currentLM.getLanguage()]
				tab.text = levelLanguage?.get("title") as CharSequence?
				if (topics[position].id == getSafeArgs("levelId")) {
					levelPosition = position
				}
			}

		}

		// attach() calls the lambda for every tab right away, so the requested level is found by
		// this line.
		mediator.attach()
		tabLayoutMediator = mediator
		// The last selected tab wins over the requested level found while attaching
		if (lastLevelPosition != -1) {
			levelPosition = lastLevelPosition
		}
		// Jumps without animation so the user doesn't see the pager scroll on rebuild.
		requireView().viewPager2.setCurrentItem(levelPosition, false)
	}
}
