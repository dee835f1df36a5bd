/*
 * Robolectric tests that open the main screen's My course tab, move through its lessons, report
 * and leaderboard pages, and check what each page shows and where its taps navigate. Each test
 * resets the store and signs in first, then writes the Firestore documents it needs before calling
 * openMyCourse, so the pages load that data. openMyCourse sets the shared activity field that
 * nav() and current() read. Each page fragment is fetched from MyCourseFragment's child manager by
 * its ViewPager2 tag, "f" plus the page index: f0 is the lessons page, f1 the report and f2 the
 * leaderboard. Row checks depend on row(), which lays a list out so that its view holders exist.
 */
package com.soldenia.tesdopi

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.helper.calendar.CalendarEventHelper
import com.soldenia.tesdopi.view.course.report.StudyReportDetailActivity
import com.soldenia.tesdopi.view.course.report.StudyReportDetailQuestionActivity
import com.soldenia.tesdopi.view.course.report.StudyReportFragment
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.mycourse.MyCourseFragment
import com.soldenia.tesdopi.view.mycourse.MyCourseLeaderboardFragment
import com.soldenia.tesdopi.view.mycourse.MyCourseLessonFragment
import com.soldenia.tesdopi.view.mycourse.MyCourseReportFragment
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate

/** The My course tab: my lessons, the leaderboard, the streak and mastery report, the study report. */
@RunWith(RobolectricTestRunner::class)
class MyCourseJobTest {
    /**
     * School and program ids written into every seeded course and user course, so the seeded data
     * shares one school and program.
     */
    private val school = "9NtXvfW6UsHeIu7ves3I"
    private val program = "99HiRsM8TBL39khxNzVs"
    /**
     * A getter, so the Firestore instance is looked up on each use instead of once when the test
     * object is built.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Only assigned by openMyCourse, so nav() and current() throw if they are called before it.
     */
    private lateinit var activity: MainActivity

    /**
     * The main host's NavController, whose currentDestination id the tests compare with the
     * expected destination.
     */
    private fun nav(): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment).navController

    /** Starts the app's main screen and taps the My course tab, then the page [page] of it. */
    private fun openMyCourse(page: Int = 0): MyCourseFragment {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is selected.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        // Setting selectedItemId acts like a tap on the My course item, so the bottom navigation's
        // own handler performs the navigation.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.myCourseFragment
        TestSupport.idle()
        val myCourse = current() as MyCourseFragment
        // getTabAt returns null for an index with no tab, and the !! then fails the test at that
        // point.
        myCourse.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(page)!!.select()
        TestSupport.idle(500)
        return myCourse
    }

    /**
     * The activity's primary navigation fragment is the NavHostFragment, and its child manager's
     * primary navigation fragment is the destination on screen.
     */
    private fun current() = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment!!

    /**
     * Builds a userCourses document for the given user and course at level L7; the report test
     * expects masteryScore 1 on course C1 to display as 50%.
     */
    private fun userCourse(uid: String, courseId: String, masteryScore: Int) = hashMapOf<String, Any>(
        "courseId" to courseId, "userId" to uid, "studentUid" to uid, "levelId" to "L7", "programId" to program,
        "schoolId" to school, "masteryScore" to masteryScore, "completedLearn" to 1
    )

    /**
     * Counts the adapter's items rather than the children on screen, so rows outside the visible
     * area still count.
     */
    private fun rows(root: View, id: Int) = root.findViewById<RecyclerView>(id).adapter!!.itemCount

    /**
     * RecyclerView creates view holders only during layout, and findViewHolderForAdapterPosition
     * returns null for any position it has not laid out.
     */
    private fun row(root: View, id: Int, position: Int): View {
        val list = root.findViewById<RecyclerView>(id)
        // Measuring with 0 specs and laying out in a 1000 by 4000 box binds the first rows, which
        // lets the lookup below find them.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * ViewPager2 holds its pages in an inner RecyclerView as its first child, so each page's view
     * is found through that list's view holders.
     */
    private fun page(pager: ViewPager2, position: Int) =
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun myLessonsListTheLevelsCoursesBySubjectAndLeadToAllCoursesAndToLearning() {
        TestSupport.resetStore()
        TestSupport.signIn()
        val lessons = openMyCourse().childFragmentManager.findFragmentByTag("f0") as MyCourseLessonFragment
        val root = lessons.requireView()
        // Nothing is seeded here, so the page shows the start-learning block and one subject row.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.lStartLearning).visibility)
        assertEquals(1, rows(root, R.id.rvCourseBySubject))

        // See all on the first subject row must open the school course list, with that row's
        // subject passed as the subjectId argument.
        row(root, R.id.rvCourseBySubject, 0).findViewById<View>(R.id.textSeeAll).performClick()
        TestSupport.idle()
        assertEquals(R.id.schoolCourseFragment, nav().currentDestination!!.id)
        assertEquals("MATH", current().requireArguments().getString("subjectId"))

        // After going back, the lessons page is looked up again from the current destination and
        // not taken from the earlier reference.
        nav().navigateUp()
        TestSupport.idle(500)
        val again = (current() as MyCourseFragment).childFragmentManager.findFragmentByTag("f0") as MyCourseLessonFragment
        again.requireView().findViewById<View>(R.id.btnStartLearning).performClick()
        TestSupport.idle()
        assertEquals(R.id.courseSubjectFragment, nav().currentDestination!!.id)
    }

    @Test
    fun myLessonsShowRecentCoursesInsteadOfStartLearning() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        // A COURSE entry in the user's userHomes is enough to hide the start-learning block and
        // fill the recent-course list with one row.
        db.collection("users").document(uid).collection("userHomes").document("H1").set(hashMapOf<String, Any>(
            "id" to "C1", "type" to "COURSE", "levelId" to "L7", "userId" to uid, "status" to 1, "subjectId" to "MATH",
            "totalLearn" to 1, "completedLearn" to 0, "card" to mapOf("color" to "#6BBAFF")
        ))
        val root = (openMyCourse().childFragmentManager.findFragmentByTag("f0") as MyCourseLessonFragment).requireView()
        assertEquals(View.GONE, root.findViewById<View>(R.id.lStartLearning).visibility)
        assertEquals(1, rows(root, R.id.rvRecentCourse))
    }

    /**
     * Writes documents B0, B1 and so on in argument order; entry i gets the names P$i and L$i,
     * which is why entry 0 is expected to display as "L0 P0".
     */
    private fun board(vararg entries: Pair<String, Int>) = entries.forEachIndexed { i, (userId, coins) ->
        db.collection("userLeaderboards").document("B$i").set(hashMapOf<String, Any>(
            "id" to "B$i", "userId" to userId, "firstName" to "P$i", "lastName" to "L$i", "avatar" to "avatar_type_one",
            "avatarType" to "png", "isPremium" to false, "totalCoin" to coins
        ))
    }

    /**
     * Maps each userId to its coins, with a missing totalCoin read as 0; if a userId appears
     * twice, the later document's value is kept.
     */
    private fun boardCoins() = db.collection("userLeaderboards").get().result!!.documents
        .associate { (it.get("userId") as String) to (it.getLong("totalCoin") ?: 0L).toInt() }

    @Test
    fun leaderboardShowsThePodiumAndTheRestAndKeepsTheUsersOwnEntryCurrent() {
        TestSupport.resetStore()
        // The profile holds 60 coins while the board entry written below holds 10, and the page is
        // expected to bring the board up to the profile's value.
        val uid = TestSupport.signIn(extra = mapOf("totalCoin" to 60))
        // Sorted after the rewrite this gives 100, 90, 60, 50, 40: u1 and u2 take the first two
        // podium places, the user takes third and u4 and u5 fill the two rows below.
        board("u1" to 100, "u2" to 90, uid to 10, "u4" to 50, "u5" to 40)
        val leaderboard = openMyCourse(2).childFragmentManager.findFragmentByTag("f2") as MyCourseLeaderboardFragment
        TestSupport.idle(200)
        val root = leaderboard.requireView()
        assertEquals("L0 P0", root.findViewById<TextView>(R.id.tvNameFirst).text.toString())
        assertEquals("90", root.findViewById<TextView>(R.id.tvCoinSecond).text.toString())
        // The user's stale 10 coins are rewritten with the profile's 60, which moves the user to third.
        assertEquals(60, boardCoins()[uid])
        assertEquals("Sok Dara (You)", root.findViewById<TextView>(R.id.tvNameThird).text.toString())
        // Only the entries below the podium are counted, which is two of the five here.
        assertEquals(2, rows(root, R.id.rvLeaderboard))
    }

    @Test
    fun aUserOffTheBoardTakesTheLastPlaceOnlyWithMoreCoinsThanIt() {
        TestSupport.resetStore()
        var uid = TestSupport.signIn(extra = mapOf("totalCoin" to 30))
        board("u1" to 100, "u2" to 50, "u3" to 20)
        openMyCourse(2)
        TestSupport.idle(200)
        // With 30 coins against a lowest entry of 20, u3 is replaced by the user, who keeps 30
        // coins.
        assertEquals(mapOf("u1" to 100, "u2" to 50, uid to 30), boardCoins())

        TestSupport.resetStore()
        uid = TestSupport.signIn(extra = mapOf("totalCoin" to 10))
        board("u1" to 100, "u2" to 50, "u3" to 20)
        openMyCourse(2)
        TestSupport.idle(200)
        // With 10 coins, fewer than u3's 20, the board stays exactly as it was seeded.
        assertEquals(mapOf("u1" to 100, "u2" to 50, "u3" to 20), boardCoins())
    }

    /**
     * Formats a month as "month-year" with no zero padding; March 2026, for example, gives
     * "3-2026".
     */
    private fun monthUid(date: LocalDate) = "${date.monthValue}-${date.year}"

    @Test
    fun reportDrawsTheStreakFromTheTracksAndTheMasteryOpensTheStudyReport() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        // Taking the first day of the current month keeps the seeded active days 1 to 3 inside the
        // month the track describes.
        val first = LocalDate.now().withDayOfMonth(1)
        db.collection("users").document(uid).collection("userTracks").document("T1").set(hashMapOf<String, Any>(
            "id" to "T1", "userId" to uid, "studentUid" to uid, "monthUid" to monthUid(first),
            "activeDates" to listOf(1, 2, 3), "lastUpdate" to com.google.firebase.Timestamp.now()
        ))
        db.collection("users").document(uid).collection("userCourses").document("UC1").set(userCourse(uid, "C1", 1))
        val report = openMyCourse(1).childFragmentManager.findFragmentByTag("f1") as MyCourseReportFragment
        TestSupport.idle(300)
        val root = report.requireView()
        // The three active dates give a day streak of 3.
        assertEquals("3", root.findViewById<TextView>(R.id.tvDayStreak).text.toString())
        val calendar = root.findViewById<MaterialCalendarView>(R.id.calendarView)
        // The calendar's decorator list is private, so it is read by reflection; the live list
        // object is kept, so the wait loop below sees decorators added to it later.
        @Suppress("UNCHECKED_CAST")
        val decorators = MaterialCalendarView::class.java.getDeclaredField("decorators")
            .apply { isAccessible = true }.get(calendar) as List<DayViewDecorator>
        // The helper decorates the calendar from a background coroutine that posts back to the main thread.
        for (i in 0 until 50) if (decorators.isEmpty()) TestSupport.idle()
        // Day 2 of the month, an active day, must be matched by at least one decorator.
        assertTrue(decorators.any { it.shouldDecorate(CalendarDay.from(first.plusDays(1))) })
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.groupMasteryProgress).visibility)
        // The seeded user course with masteryScore 1 fills the first mastery row with 50%.
        assertEquals("50%", row(root, R.id.rvSubjectMastery, 0).findViewById<TextView>(R.id.tvPercentage).text.toString())

        // Tapping the report's clickable area must open the study report destination.
        root.findViewById<View>(R.id.clickable).performClick()
        TestSupport.idle(300)
        assertEquals(R.id.studyReportFragment, nav().currentDestination!!.id)
    }

    @Test
    fun streaksCountConsecutiveDaysAndWeeksEndingAtTheLastActiveDay() {
        // March 2026: the 1st is a Sunday, so the 1st and the 2nd lie in different weeks.
        val run = CalendarEventHelper.getStreakDataFromDates(listOf("3-2026-01", "3-2026-02", "3-2026-03"))
        assertEquals(3, run.dayStreak)
        assertEquals(2, run.weekStreak)
        assertEquals(listOf(CalendarDay.from(LocalDate.of(2026, 3, 1))), run.datesIndependent)
        assertEquals(listOf(CalendarDay.from(LocalDate.of(2026, 3, 3))), run.datesLeft)

        // The last active day, the 19th, has no active neighbour, so both streaks are 1 even
        // though the 2nd and 3rd are consecutive.
        val broken = CalendarEventHelper.getStreakDataFromDates(listOf("2-2026-27", "3-2026-02", "3-2026-03", "3-2026-19"))
        assertEquals(1, broken.dayStreak)
        assertEquals(1, broken.weekStreak)
        // The 27th of February and the 19th of March are expected in datesCenter.
        assertEquals(listOf(CalendarDay.from(LocalDate.of(2026, 2, 27)), CalendarDay.from(LocalDate.of(2026, 3, 19))),
            broken.datesCenter)

        // The 27th of February, the 2nd and the 10th of March lie in three consecutive
        // Sunday-started weeks with no two days adjacent, which gives 3 weeks but a 1-day streak.
        val weeks = CalendarEventHelper.getStreakDataFromDates(listOf("2-2026-27", "3-2026-02", "3-2026-10"))
        assertEquals(3, weeks.weekStreak)
        assertEquals(1, weeks.dayStreak)

        // A single active date counts as one day and one week.
        val single = CalendarEventHelper.getStreakDataFromDates(listOf("3-2026-09"))
        assertEquals(1, single.dayStreak)
        assertEquals(1, single.weekStreak)
    }

    @Test
    fun masteryShowsFourSubjectsUntilShowMore() {
        // Seeds five subjects, each with one course at level L7 whose totalMastery is 4.
        TestSupport.resetStore((1..5).flatMap { i ->
            listOf(
                "subjects/S$i" to mapOf<String, Any?>("schoolId" to school, "status" to 1, "rank" to i + 1,
                    "translate" to mapOf("en" to mapOf("title" to "Subject $i"), "km" to mapOf("title" to "S$i"))),
                "courses/K$i" to mapOf<String, Any?>("id" to "K$i", "schoolId" to school, "programId" to program,
                    "levelId" to "L7", "subjectId" to "S$i", "status" to 1, "rank" to i + 1, "totalMastery" to 4, "color" to "#6BBAFF",
                    "translate" to mapOf("en" to mapOf("title" to "Course $i"), "km" to mapOf("title" to "K$i")))
            )
        }.toMap())
        TestSupport.signIn()
        val root = (openMyCourse(1).childFragmentManager.findFragmentByTag("f1") as MyCourseReportFragment).requireView()
        // The mastery list starts at four rows and shows the show-more button.
        assertEquals(4, rows(root, R.id.rvSubjectMastery))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.btnShowMore).visibility)
        root.findViewById<View>(R.id.btnShowMore).performClick()
        // The first tap expands the list to 6 rows and the second tap collapses it back to 4.
        assertEquals(6, rows(root, R.id.rvSubjectMastery))
        root.findViewById<View>(R.id.btnShowMore).performClick()
        assertEquals(4, rows(root, R.id.rvSubjectMastery))
    }

    @Test
    fun studyReportOpensARegisteredCourseItsCompetencyAnswersAndAnAnswerToReport() {
        // Seeds a Physics subject with its course C2, while the user is registered only in C1, so
        // the detail screen below is expected to show no Physics text.
        TestSupport.resetStore(mapOf(
            "subjects/PHYS" to mapOf("schoolId" to school, "status" to 1, "rank" to 2,
                "translate" to mapOf("en" to mapOf("title" to "Physics"), "km" to mapOf("title" to "Physics"))),
            "courses/C2" to mapOf("id" to "C2", "schoolId" to school, "programId" to program, "levelId" to "L7",
                "subjectId" to "PHYS", "status" to 1, "rank" to 2, "totalMastery" to 2, "color" to "#6BBAFF",
                "translate" to mapOf("en" to mapOf("title" to "Forces"), "km" to mapOf("title" to "Forces")))
        ))
        val uid = TestSupport.signIn()
        val user = db.collection("users").document(uid)
        user.collection("userCourses").document("UC1").set(userCourse(uid, "C1", 1))
        // One finished lesson section of C1 with a competency total score of 1.
        user.collection("userCourses").document("UC1").collection("userSections").document("US1").set(hashMapOf<String, Any>(
            "sectionId" to "S1", "courseId" to "C1", "type" to "LESSON", "userId" to uid, "isCompetencyDone" to true,
            "userCourseId" to "UC1", "competencyScore" to listOf(mapOf("totalScore" to 1))
        ))
        // Two competency answers: Q1 is marked correct and Q2 wrong, both selected, with ranks 2
        // and 3.
        listOf("Q1" to true, "Q2" to false).forEachIndexed { i, (q, correct) ->
            user.collection("userCourses").document("UC1").collection("userSections").document("US1")
                .collection("userActivities").document("UA$i").set(hashMapOf<String, Any>(
                    "activityId" to q, "questionId" to q, "courseId" to "C1", "sectionId" to "S1", "type" to "COMPETENCY",
                    "version" to 0, "userId" to uid, "rank" to i + 2, "isCorrectOption" to correct, "isSelectOption" to true,
                    "selectOptionIndex" to if (correct) 1 else 0, "userCourseId" to "UC1", "userSectionId" to "US1"
                ))
        }
        val report = openMyCourse(1).childFragmentManager.findFragmentByTag("f1") as MyCourseReportFragment
        report.requireView().findViewById<View>(R.id.clickable).performClick()
        TestSupport.idle(500)
        val studyReport = current() as StudyReportFragment
        val course = row(page(studyReport.requireView().findViewById(R.id.viewPager2), 0), R.id.recyclerview, 0)
        // One correct answer out of the two gives the score "1/2" on the first course row of the
        // pager's first page.
        assertEquals("1/2", course.findViewById<TextView>(R.id.tvScore).text.toString())
        studyReport.requireView().findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(1, false)
        TestSupport.idle(300)
        // Tapping the course row must start StudyReportDetailActivity, which follow picks up from
        // the activity.
        course.performClick()

        val detail = TestSupport.follow(activity, StudyReportDetailActivity::class.java)
        TestSupport.idle(300)
        assertFalse(detail.findViewById<TextView>(R.id.textSection).text.contains("Physics"))
        val competencies = row(detail.window.decorView, R.id.recyclerViewReport, 0)
        // The competency row shows the same 1-of-2 count, with one answer row for each seeded
        // activity.
        assertEquals("1/2", competencies.findViewById<TextView>(R.id.tvCompetencyNumber).text.toString())
        val answers = competencies.findViewById<RecyclerView>(R.id.recyclerViewCompetencyList)
        assertEquals(2, answers.adapter!!.itemCount)
        // Each answer's checkbox follows its isCorrectOption, so Q1 is checked and Q2 is not.
        assertTrue(row(competencies, R.id.recyclerViewCompetencyList, 0).findViewById<CheckBox>(R.id.checkbox).isChecked)
        assertFalse(row(competencies, R.id.recyclerViewCompetencyList, 1).findViewById<CheckBox>(R.id.checkbox).isChecked)
        row(competencies, R.id.recyclerViewCompetencyList, 1).performClick()

        val question = TestSupport.follow(detail, StudyReportDetailQuestionActivity::class.java)
        TestSupport.idle(300)
        val pager = question.findViewById<ViewPager2>(R.id.viewPager2)
        // Opening the second answer starts the question screen at pager position 1.
        assertEquals(1, pager.currentItem)
        page(pager, 1).findViewById<View>(R.id.btnReport).performClick()
        TestSupport.idle()
        // The report button opens a sheet tagged REPORT_PROBLEM; submitting its text must write
        // one reportProblems document for activity Q2.
        val sheet = question.supportFragmentManager.findFragmentByTag("REPORT_PROBLEM")!!.requireView()
        sheet.findViewById<EditText>(R.id.editReport).setText("The answer is wrong")
        sheet.findViewById<View>(R.id.btnSubmit).performClick()
        TestSupport.idle()
        val reports = db.collection("reportProblems").get().result!!.documents
        assertEquals(listOf("Q2"), reports.map { it.get("activityId") })
    }
}
