/*
 * Drives the competency and diagnostic tests of course C1 under Robolectric. The path runs from
 * SectionActivity through the section sheet or a ring, then the test pager, the
 * DescriptionActivity step and the result screens. setUp resets the store and signs in. Tests may
 * reseed activities or user progress, answer cards through extension helpers on TestActivity, then
 * read Firestore under users/uid to check scores, flags, mastery and coins. Screen changes go
 * through TestSupport.follow. Results from child screens are handed back with receiveResult, since
 * Robolectric does not deliver them between activities itself.
 */
package com.soldenia.tesdopi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.view.course.competency.CompetencyResultActivity
import com.soldenia.tesdopi.view.course.competency.CompetencyTestActivity
import com.soldenia.tesdopi.view.course.core.SectionActivity
import com.soldenia.tesdopi.view.course.test.TestActivity
import com.soldenia.tesdopi.view.course.test.TestQuestionListActivity
import com.soldenia.tesdopi.view.course.test.TestQuestionResultActivity
import com.soldenia.tesdopi.view.course.test.TestResultActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseResultActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Competency and diagnostic tests of course C1 (seed: S1 with Q1 MCQ "3 + 4" and Q2 INPUT "10", D1 with DQ1),
 * their results and solutions, the wrong-answer retake and the question list.
 */
@RunWith(RobolectricTestRunner::class)
class CompetencyJobTest {
    /**
     * Set in setUp and reassigned by tests that reset the store again, so every path built from it
     * points at the current user.
     */
    private lateinit var uid: String
    /**
     * The course page that tapRing and tapSheet search, so openSection must run before either.
     */
    private lateinit var section: SectionActivity

    @Before
    fun setUp() {
        TestSupport.resetStore()
        uid = TestSupport.signIn()
    }

    private fun openSection() {
        // Fills the course fields the section screen is opened with: id C1, its title, level and
        // level code.
        val course = IntentUserCourse().apply {
            courseId = "C1"; courseTitle = "Whole numbers"; courseLevel = "Grade 7"; levelId = "L7"; levelCode = "G7"
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java)
            .putExtra("USER_COURSE_DATA", course).putExtra("COLOR_COURSE", "#6BBAFF")
            .putExtra("ICON_COURSE", "").putExtra("ICON_TYPE_COURSE", "")
        section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        TestSupport.idle()
    }

    /** Taps the section ring [ring] (lesson or diagnose) of the course page. */
    private fun tapRing(ring: Int) {
        val list = section.findViewById<RecyclerView>(R.id.recyclerViewSection)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(ring) != null }
            .findViewById<View>(ring).performClick()
        TestSupport.idle()
    }

    /** Taps [button] of the lesson's section sheet. */
    private fun tapSheet(button: Int) {
        tapRing(R.id.sectionLearnProgress)
        // The sheet is looked up by the tag string supportFragmentManager. The answer sheet below
        // is found under the same tag.
        val sheet = section.supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment
        sheet.requireView().findViewById<View>(button).performClick()
        TestSupport.idle()
    }

    /** Opens the lesson's competency test (or its result) from the section sheet's Test button. */
    private fun <T : Activity> openCompetency(type: Class<T>): T {
        // A fresh lesson opens CompetencyTestActivity from this button, and a finished one opens
        // CompetencyResultActivity, so callers pass the screen they expect.
        tapSheet(R.id.btnTest)
        return TestSupport.follow(section, type)
    }

    private fun TestActivity.card(position: Int): View {
        val pager = findViewById<ViewPager2>(R.id.viewPager2)
        // Jumps to the page without animation and idles, so its view holder is bound before
        // lookup. A ViewPager2's first child is its inner RecyclerView.
        pager.setCurrentItem(position, false)
        TestSupport.idle()
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun TestActivity.answer(position: Int, option: Int) {
        // option is the adapter position of the choice row to tap.
        card(position).findViewById<RecyclerView>(R.id.recyclerViewOption).click(option)
    }

    private fun TestActivity.answer(position: Int, input: String) {
        // INPUT questions are answered in a bottom sheet. Tapping the card's input area opens it,
        // the text goes into editAnswer, and Submit sends it.
        card(position).findViewById<View>(R.id.clickViewInputAnswer).performClick()
        TestSupport.idle()
        val sheet = supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment
        sheet.requireView().findViewById<EditText>(R.id.editAnswer).setText(input)
        sheet.requireView().findViewById<View>(R.id.btnSubmit).performClick()
        TestSupport.idle()
    }

    /**
     * frameLayout is the tappable view of option, list and report rows.
     * findViewHolderForAdapterPosition is null for rows not laid out, so the !! fails for those
     * positions.
     */
    private fun RecyclerView.click(position: Int, id: Int = R.id.frameLayout) {
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /** Finish → "calculating" description → the result screen [type]. */
    private fun <T : TestResultActivity> TestActivity.finishTo(type: Class<T>): T {
        findViewById<View>(R.id.btnFinishTest).performClick()
        TestSupport.idle()
        val description = TestSupport.follow(this, DescriptionActivity::class.java)
        // Waits 1700 ms of wall-clock time before idling. The result screen is followed only after
        // this pause.
        Thread.sleep(1700)
        TestSupport.idle()
        return TestSupport.follow(description, type)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun clickLatestDialog(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        TestSupport.idle()
    }

    private fun get(path: String): Map<String, Any?> {
        // The success listener fills map only when idle runs the callback. A missing document
        // yields an empty map rather than null.
        var map: Map<String, Any?> = emptyMap()
        FirebaseFirestore.getInstance().document(path).get().addOnSuccessListener { map = it.data ?: emptyMap() }
        TestSupport.idle()
        return map
    }

    /** The documents of collection [path], by id. */
    private fun all(path: String): Map<String, Map<String, Any?>> {
        // LinkedHashMap keeps the order in which the query returned the documents.
        val docs = LinkedHashMap<String, Map<String, Any?>>()
        FirebaseFirestore.getInstance().collection(path).get()
            .addOnSuccessListener { it.documents.forEach { d -> docs[d.id] = d.data!! } }
        TestSupport.idle()
        return docs
    }

    /** The single user course and its single user section. */
    private fun progress(): Triple<Map<String, Any?>, String, Map<String, Any?>> {
        // entries.single() needs exactly one user course and one user section. A second document
        // in either fails the test here.
        val (courseId, course) = all("users/$uid/userCourses").entries.single()
        val (sectionId, userSection) = all("users/$uid/userCourses/$courseId/userSections").entries.single()
        return Triple(course, "users/$uid/userCourses/$courseId/userSections/$sectionId", userSection)
    }

    /** The user's answers of the section at [sectionPath], by activity id. */
    private fun answers(sectionPath: String) =
        all("$sectionPath/userActivities").values.associateBy { it["activityId"] as String }

    /**
     * totalCoin comes back as a Long, so tests compare it with values such as 7L.
     */
    private fun coins() = get("users/$uid")["totalCoin"]

    @Test
    fun takesTheCompetencyTestFromTheSectionSheet() {
        openSection()
        val test = openCompetency(CompetencyTestActivity::class.java)
        val finish = test.findViewById<View>(R.id.btnFinishTest)
        // Option 1 is Q1's right answer. Finish stays gone until every question has an answer.
        test.answer(0, 1)
        assertEquals(View.GONE, finish.visibility)
        test.answer(1, "10")
        assertEquals(View.VISIBLE, finish.visibility)
        val result = test.finishTo(CompetencyResultActivity::class.java)
        // Both answers right gives a score of 2, lastCompetencyScore 2 and masteryScore 2. Coins
        // rise from the 5 the seeded user keeps when nothing is earned to 5 + 2 = 7.
        assertEquals("2", result.text(R.id.tvMyScore))
        val (course, _, userSection) = progress()
        assertEquals(true, userSection["isCompetencyDone"])
        assertEquals(2L, userSection["lastCompetencyScore"])
        assertEquals(2L, course["masteryScore"])
        assertEquals(7L, coins())
    }

    @Test
    fun scoresInputCaseInsensitivelyAgainstActiveOptionsOnly() {
        // Builds a COMPETENCY activity of S1 with an INPUT question. Each option pairs a title
        // with a status, and every option is marked correct.
        fun input(id: String, rank: Int, vararg options: Pair<String, Int>) = "courses/C1/sections/S1/activities/$id" to
            mapOf("id" to id, "type" to "COMPETENCY", "rank" to rank, "courseId" to "C1", "sectionId" to "S1",
                "question" to mapOf("questionType" to "INPUT", "translate" to mapOf("en" to mapOf("title" to "?")),
                    "options" to options.map { (title, status) ->
                        mapOf("isCorrect" to true, "status" to status, "translate" to mapOf("en" to mapOf("title" to title)))
                    }))
        // Q3 has only Seven, with status 1. Q4 has Seven with status 1 and eight with status 0, so
        // typing eight matches no active option.
        TestSupport.resetStore(mapOf(input("Q3", 4, "Seven" to 1), input("Q4", 5, "Seven" to 1, "eight" to 0)))
        uid = TestSupport.signIn()
        openSection()
        val test = openCompetency(CompetencyTestActivity::class.java)
        test.answer(0, 1)
        test.answer(1, "10")
        test.answer(2, "sEVEN")
        test.answer(3, "eight")
        val result = test.finishTo(CompetencyResultActivity::class.java)
        val (course, sectionPath, userSection) = progress()
        val answers = answers(sectionPath)
        // sEVEN matches Q3's option 0 despite case. eight matches no active option of Q4, so its
        // matchOptionIndex is -1. That gives a score of 3 of 4, and coins of 5 + 3 = 8.
        assertEquals(listOf(true, true, true, false), listOf("Q1", "Q2", "Q3", "Q4").map { answers[it]!!["isCorrectOption"] })
        assertEquals(0L, answers["Q3"]!!["matchOptionIndex"])
        assertEquals(-1L, answers["Q4"]!!["matchOptionIndex"])
        assertEquals(3L, userSection["lastCompetencyScore"])
        assertEquals(3L, course["masteryScore"])
        assertEquals(8L, coins())
        // 3 of 4 is 75 %: grade C
        assertEquals("C", result.text(R.id.tvMyGrade))
    }

    @Test
    fun resultShowsScoreGradeCoinsAndEachQuestionsSolution() {
        openSection()
        val test = openCompetency(CompetencyTestActivity::class.java)
        // Option 0 of Q1 is wrong. That gives 1 of 2 with grade E and +1 coin, and leaves the
        // retake button visible.
        test.answer(0, 0)
        test.answer(1, "10")
        val result = test.finishTo(CompetencyResultActivity::class.java)
        assertEquals(listOf("1", "2", "E", "+1"), listOf(R.id.tvMyScore, R.id.tvTotalScore, R.id.tvMyGrade,
            R.id.textCoinReceivedValue).map { result.text(it) })
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.btnRetakeTest).visibility)
        val report = result.findViewById<RecyclerView>(R.id.recyclerViewReport)

        report.click(0)
        val mcq = TestSupport.follow(result, TestQuestionResultActivity::class.java)
        val options = mcq.findViewById<RecyclerView>(R.id.recyclerViewOption)
        // Tells whether the mark view inside an option row is visible.
        fun shown(option: Int, mark: Int) = options.findViewHolderForAdapterPosition(option)!!.itemView
            .findViewById<View>(mark).visibility == View.VISIBLE
        // The chosen wrong option 0 carries the incorrect mark, and the right option 1 carries the
        // correct mark.
        assertTrue(shown(0, R.id.imageIncorrect) && shown(1, R.id.imageCorrect) && !shown(0, R.id.imageCorrect))
        assertEquals("3 + 4 = 7", mcq.findViewById<LoadingKatexView>(R.id.textSolution).text)

        report.click(1)
        val input = TestSupport.follow(result, TestQuestionResultActivity::class.java)
        assertEquals("10", input.text(R.id.textInputAnswer))
        assertEquals(View.VISIBLE, input.findViewById<View>(R.id.layoutUserAnswer).findViewById<View>(R.id.imageCorrect).visibility)

        // a done test opens its result from the section sheet
        val again = openCompetency(CompetencyResultActivity::class.java)
        assertEquals("1", again.text(R.id.tvMyScore))
    }

    @Test
    fun retakeResetsTheWrongAnswersAndAsksOnlyThose() {
        openSection()
        val test = openCompetency(CompetencyTestActivity::class.java)
        test.answer(0, 0)
        test.answer(1, "10")
        val result = test.finishTo(CompetencyResultActivity::class.java)
        // Retake first opens a DescriptionActivity. Its bottom button resets the wrong answers and
        // finishes with RESULT_OK.
        result.findViewById<View>(R.id.btnRetakeTest).performClick()
        TestSupport.idle()
        val description = TestSupport.follow(result, DescriptionActivity::class.java)
        description.findViewById<View>(R.id.btnCompetencyTestBottom).performClick()
        TestSupport.idle()
        assertEquals(Activity.RESULT_OK, shadowOf(description).resultCode)
        val (_, sectionPath, userSection) = progress()
        // Only Q1, the wrong answer, has isSelectOption cleared. The section is flagged isRetake
        // and is no longer done.
        assertEquals(listOf(false, true), answers(sectionPath).let { a -> listOf("Q1", "Q2").map { a[it]!!["isSelectOption"] } })
        assertEquals(false, userSection["isCompetencyDone"])
        assertEquals(true, userSection["isRetake"])

        // The description's result is handed back to the result screen by hand, which then opens
        // the test again.
        shadowOf(result).receiveResult(description.intent, Activity.RESULT_OK, null)
        TestSupport.idle()
        val retake = TestSupport.follow(result, CompetencyTestActivity::class.java)
        assertEquals(1, retake.findViewById<ViewPager2>(R.id.viewPager2).adapter!!.itemCount)
        retake.answer(0, 1)
        // Answering the one remaining question right brings the score to 2. The retake's 1 is
        // recorded in the first competencyScore entry's retakeScore.
        val second = retake.finishTo(CompetencyResultActivity::class.java)
        assertEquals("2", second.text(R.id.tvMyScore))
        val (course, _, done) = progress()
        assertEquals(true, done["isCompetencyDone"])
        assertEquals(2L, done["lastCompetencyScore"])
        assertEquals(listOf(1L), ((done["competencyScore"] as List<*>)[0] as Map<*, *>)["retakeScore"])
        // each question's coin and mastery point is earned once
        assertEquals(2L, course["masteryScore"])
        assertEquals(7L, coins())
    }

    /** User data of a lesson whose competency retake was started (Q1 wrong and reset, Q2 right) and left. */
    private fun seedInterruptedRetake() {
        // An idle follows the writes so their tasks have completed before openSection reads the
        // store.
        val db = FirebaseFirestore.getInstance()
        val sectionPath = "users/$uid/userCourses/UC1/userSections/US1"
        db.document("users/$uid/userCourses/UC1").set(hashMapOf("id" to "UC1", "courseId" to "C1", "studentUid" to uid,
            "userId" to uid, "masteryScore" to 1))
        db.document(sectionPath).set(hashMapOf("id" to "US1", "sectionId" to "S1", "type" to "LESSON",
            "userCourseId" to "UC1", "userId" to uid, "isRetake" to true, "isCompetencyDone" to false, "lastCompetencyScore" to 1,
            "competencyScore" to listOf(mapOf("firstScore" to 1, "retakeScore" to listOf<Int>(), "totalScore" to 1))))
        // forEachIndexed uses the list index as rank, so Q1 gets 0 and Q2 gets 1. Each answer
        // document's id is U followed by the question id.
        listOf("Q1" to false, "Q2" to true).forEachIndexed { rank, (id, right) ->
            db.document("$sectionPath/userActivities/U$id").set(hashMapOf("id" to "U$id", "activityId" to id,
                "type" to "COMPETENCY", "version" to 0, "userId" to uid, "rank" to rank, "isSelectOption" to right,
                "isCorrectOption" to right))
        }
        TestSupport.idle()
    }

    /** Taps the lesson sheet's Learn button; returns the section data it hands on. */
    private fun tapLearn(): IntentUserSection {
        tapSheet(R.id.btnLearn)
        // peekNextStartedActivity reads the Learn intent without removing it, so a later follow
        // from the section still finds it.
        return shadowOf(section).peekNextStartedActivity().getSerializableExtra("USER_SECTION") as IntentUserSection
    }

    @Test
    fun theLessonEndResumesAnInterruptedRetake() {
        seedInterruptedRetake()
        openSection()
        // the end of the lesson (LearnActivity.finishStudy) leads on to the test
        val lesson = tapLearn().apply { isOldUserSection = true }
        val end = Intent(section, DescriptionActivity::class.java).putExtra("FLOW_TYPE", 5).putExtra("USER_COINS", 6)
            .putExtra("USER_SECTION", lesson)
        val description = Robolectric.buildActivity(DescriptionActivity::class.java, end).setup().get()
        TestSupport.idle()
        description.findViewById<View>(R.id.btnCompetencyTestBottom).performClick()
        TestSupport.idle()
        val retake = TestSupport.follow(description, CompetencyTestActivity::class.java)
        // The resumed retake asks only Q1, the question reset in the seeded state.
        assertEquals(1, retake.findViewById<ViewPager2>(R.id.viewPager2).adapter!!.itemCount)
    }

    @Test
    fun theLessonsFirstTimeDescriptionLeadsToTheDiagnostic() {
        seedInterruptedRetake()
        openSection()
        tapLearn()
        val learnIntro = TestSupport.follow(section, DescriptionActivity::class.java)
        // The learn intro's bottom button opens a second description for the diagnostic, and that
        // screen's top button starts DiagnoseTestActivity.
        learnIntro.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnBottom).performClick()
        TestSupport.idle()
        val diagnoseIntro = TestSupport.follow(learnIntro, DescriptionActivity::class.java)
        diagnoseIntro.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnTop).performClick()
        TestSupport.idle()
        val test = TestSupport.follow(diagnoseIntro, DiagnoseTestActivity::class.java)
        // the lesson's competency retake does not make the diagnostic a retake
        assertEquals(1, test.findViewById<ViewPager2>(R.id.viewPager2).adapter!!.itemCount)
    }

    @Test
    fun laterAttemptsEarnNoCoinsOrMastery() {
        openSection()
        val db = FirebaseFirestore.getInstance()
        // The seeded progress already has retakeCount 1, full marks and mastery 2, so this attempt
        // counts as a later one.
        db.document("users/$uid/userCourses/UC1").set(hashMapOf("id" to "UC1", "courseId" to "C1",
            "studentUid" to uid, "userId" to uid, "masteryScore" to 2))
        db.document("users/$uid/userCourses/UC1/userSections/US1").set(hashMapOf("id" to "US1", "sectionId" to "S1",
            "type" to "LESSON", "userCourseId" to "UC1", "userId" to uid, "retakeCount" to 1, "lastCompetencyScore" to 2,
            "competencyScore" to listOf(mapOf("firstScore" to 2, "retakeScore" to listOf<Int>(), "totalScore" to 2))))
        TestSupport.idle()
        val test = openCompetency(CompetencyTestActivity::class.java)
        test.answer(0, 1)
        test.answer(1, "10")
        test.finishTo(CompetencyResultActivity::class.java)
        val (course, _, userSection) = progress()
        // The attempt adds a second competencyScore entry. masteryScore stays at 2 and coins stay
        // at 5.
        assertEquals(2, (userSection["competencyScore"] as List<*>).size)
        assertEquals(2L, course["masteryScore"])
        assertEquals(5L, coins())
    }

    @Test
    fun questionListJumpsToAQuestionAndLeavingKeepsTheResumePoint() {
        openSection()
        val test = openCompetency(CompetencyTestActivity::class.java)
        // Tapping row 1 of the question list finishes the list with a result. Delivering it to the
        // test moves the pager to item 1.
        test.findViewById<View>(R.id.btnShowList).performClick()
        TestSupport.idle()
        val list = TestSupport.follow(test, TestQuestionListActivity::class.java)
        list.findViewById<RecyclerView>(R.id.recyclerViewQuestionList).click(1)
        val shadowList = shadowOf(list)
        assertTrue(list.isFinishing)
        shadowOf(test).receiveResult(list.intent, shadowList.resultCode, shadowList.resultIntent)
        TestSupport.idle()
        assertEquals(1, test.findViewById<ViewPager2>(R.id.viewPager2).currentItem)

        // Back asks for confirmation, and Cancel finishes the test. Q2, the question on screen, is
        // saved as lastCompetencyActivityId, so reopening resumes at item 1.
        test.onBackPressed()
        clickLatestDialog(R.id.btnCancel)
        assertTrue(test.isFinishing)
        assertEquals("Q2", get(progress().second)["lastCompetencyActivityId"])
        val resumed = openCompetency(CompetencyTestActivity::class.java)
        assertEquals(1, resumed.findViewById<ViewPager2>(R.id.viewPager2).currentItem)

        // leaving from the question list closes the test
        resumed.findViewById<View>(R.id.btnShowList).performClick()
        TestSupport.idle()
        val list2 = TestSupport.follow(resumed, TestQuestionListActivity::class.java)
        list2.findViewById<View>(R.id.btnBack).performClick()
        TestSupport.idle()
        clickLatestDialog(R.id.btnCancel)
        // Leaving from the list this way returns result code 2, and passing that result to the
        // test finishes it.
        assertEquals(2, shadowOf(list2).resultCode)
        shadowOf(resumed).receiveResult(list2.intent, 2, null)
        TestSupport.idle()
        assertTrue(resumed.isFinishing)
    }

    @Test
    fun takesTheDiagnosticFromTheDiagnoseRing() {
        openSection()
        // The diagnose ring opens a description whose top button starts DiagnoseTestActivity,
        // where one question is answered.
        tapRing(R.id.sectionDiagnosticProgress)
        val description = TestSupport.follow(section, DescriptionActivity::class.java)
        description.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnTop).performClick()
        TestSupport.idle()
        val test = TestSupport.follow(description, DiagnoseTestActivity::class.java)
        test.answer(0, 0)
        val result = test.finishTo(DiagnoseResultActivity::class.java)
        assertEquals("1", result.text(R.id.tvMyScore))
        val (_, _, userSection) = progress()
        // One right answer gives isDiagnoseDone true, completedDiagnose and lastDiagnoseScore both
        // 1, and coins of 5 + 1 = 6.
        assertEquals(listOf(true, 1L, 1L), listOf("isDiagnoseDone", "completedDiagnose", "lastDiagnoseScore").map { userSection[it] })
        assertEquals(6L, coins())

        // on a fresh install the first-time description leads a done diagnostic to its result
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE).edit().clear().commit()
        tapRing(R.id.sectionDiagnosticProgress)
        val again = TestSupport.follow(section, DescriptionActivity::class.java)
        again.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnTop).performClick()
        TestSupport.idle()
        TestSupport.follow(again, DiagnoseResultActivity::class.java)
    }
}
