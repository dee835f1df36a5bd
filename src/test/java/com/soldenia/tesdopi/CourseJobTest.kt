package com.soldenia.tesdopi

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.view.course.competency.CompetencyTestActivity
import com.soldenia.tesdopi.view.course.core.SectionActivity
import com.soldenia.tesdopi.view.course.learn.LearnActivity
import com.soldenia.tesdopi.view.course.resource.CourseResourceActivity
import com.soldenia.tesdopi.view.course.study.StudyActivity
import com.soldenia.tesdopi.view.course.study.StudyCardAdapter
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Courses: browse subjects and level tabs, open a course and its section gates, learn a lesson (seed C1/S1:
 * one LEARN card A1 with the MCQ "2 + 2" whose right option is the first), study the resource section R1,
 * report a problem from a card.
 */
@RunWith(RobolectricTestRunner::class)
class CourseJobTest {
    private lateinit var uid: String
    private lateinit var section: SectionActivity
    private lateinit var sectionScreen: ActivityController<SectionActivity>
    private val store get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        TestSupport.resetStore()
        uid = TestSupport.signIn()
    }

    private fun tr(title: String) = mapOf("en" to mapOf("title" to title), "km" to mapOf("title" to title))

    private fun openSection(): SectionActivity {
        val course = IntentUserCourse().apply {
            courseId = "C1"; courseTitle = "Whole numbers"; courseLevel = "Adding and counting"; levelId = "L7"; levelCode = "G7"
            programId = "99HiRsM8TBL39khxNzVs"; programCode = "TESDOPI"; schoolId = "9NtXvfW6UsHeIu7ves3I"
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java)
            .putExtra("USER_COURSE_DATA", course).putExtra("COLOR_COURSE", "#6BBAFF")
            .putExtra("ICON_COURSE", "").putExtra("ICON_TYPE_COURSE", "")
        sectionScreen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        section = sectionScreen.get()
        TestSupport.idle()
        return section
    }

    /** Taps the ring [ring] of the [index]-th section row that has one. */
    private fun tapRing(ring: Int, index: Int = 0) {
        val list = section.findViewById<RecyclerView>(R.id.recyclerViewSection)
        list.layout(0, 0, 1000, 100000)
        list.all<View>(ring)[index].performClick()
        TestSupport.idle()
    }

    private fun sheetButton(button: Int) {
        val sheet = section.supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment
        sheet.requireView().findViewById<View>(button).performClick()
        TestSupport.idle()
    }

    /** The lesson ring → sheet Learn → first-time description → the lesson. */
    private fun learn(): LearnActivity {
        tapRing(R.id.sectionLearnProgress)
        sheetButton(R.id.btnLearn)
        val description = TestSupport.follow(section, DescriptionActivity::class.java)
        description.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnTop).performClick()
        TestSupport.idle()
        return TestSupport.follow(description, LearnActivity::class.java)
    }

    /** The card of [viewType] on the page shown. */
    private fun StudyActivity.card(viewType: Int): View {
        val pager = findViewById<ViewPager2>(R.id.viewPager2)
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        val cards = page.findViewById<RecyclerView>(R.id.recyclerViewLearnCard)
        cards.layout(0, 0, 1000, 100000)
        val position = (0 until cards.adapter!!.itemCount).first { cards.adapter!!.getItemViewType(it) == viewType }
        return cards.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The page's Check button; the options report the result as they are laid out again. */
    private fun StudyActivity.check() {
        val pager = findViewById<ViewPager2>(R.id.viewPager2)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
            .findViewById<View>(R.id.btnCheckAnswer).performClick()
        TestSupport.idle()
        card(StudyCardAdapter.CARD_PRACTICE)
        TestSupport.idle()
    }

    private fun StudyActivity.answer(option: Int) {
        val options = card(StudyCardAdapter.CARD_PRACTICE).findViewById<RecyclerView>(R.id.recyclerViewOption)
        options.findViewHolderForAdapterPosition(option)!!.itemView.findViewById<View>(R.id.frameLayout).performClick()
        TestSupport.idle()
        check()
    }

    private fun all(path: String): Map<String, Map<String, Any?>> =
        store.collection(path).get().result.documents.associate { it.id to it.data!! }

    /** The user's single course, its single section (path, fields) and that section's activities. */
    private fun progress(): Triple<Map<String, Any?>, Pair<String, Map<String, Any?>>, List<Map<String, Any?>>> {
        val (courseId, course) = all("users/$uid/userCourses").entries.single()
        val (sectionId, userSection) = all("users/$uid/userCourses/$courseId/userSections").entries.single()
        val path = "users/$uid/userCourses/$courseId/userSections/$sectionId"
        return Triple(course, path to userSection, all("$path/userActivities").values.toList())
    }

    private fun coins() = doc("users/$uid")["totalCoin"]

    @Test
    fun browsesSubjectsThenLevelTabsAndOpensACourse() {
        TestSupport.resetStore(mapOf(
            "courses/C2" to mapOf("id" to "C2", "schoolId" to "9NtXvfW6UsHeIu7ves3I", "programId" to "99HiRsM8TBL39khxNzVs",
                "levelId" to "L8", "subjectId" to "MATH", "status" to 1, "rank" to 1, "comingSoon" to 1, "color" to "#FFD949",
                "totalLearn" to 2, "translate" to mapOf("en" to mapOf("title" to "Fractions"), "km" to mapOf("title" to "Fractions")))
        ))
        uid = TestSupport.signIn(extra = mapOf("levelId" to "L8"))
        store.document("users/$uid/userCourses/UC1").set(mapOf("id" to "UC1", "courseId" to "C1", "userId" to uid,
            "studentUid" to uid, "schoolId" to "9NtXvfW6UsHeIu7ves3I", "subjectId" to "MATH", "completedLearn" to 1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        main.findViewById<View>(R.id.btnStartLearning).performClick()
        TestSupport.idle()
        main.fragment().requireView().all<View>(R.id.subjectCard).single().performClick()
        TestSupport.idle()

        val view = main.fragment().requireView()
        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("ថ្នាក់ទី៧", "ថ្នាក់ទី៨"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = view.findViewById<ViewPager2>(R.id.viewPager2)
        assertEquals(1, pager.currentItem)
        fun shownCard() = view.all<View>(R.id.cardView).single { it.isShown }
        val soon = shownCard()
        assertEquals("Fractions", soon.findViewById<TextView>(R.id.textCardTitle).text.toString())
        assertEquals(View.VISIBLE, soon.findViewById<View>(R.id.layoutComingSoon).visibility)
        soon.performClick()
        assertNull(shadowOf(main).nextStartedActivity)

        pager.setCurrentItem(0, false)
        TestSupport.idle()
        // the user's courses change: the pager stays on the tab the user chose, and a level with no
        // translation for the language shows an empty title
        store.document("levels/L8").update("translate", mapOf("en" to mapOf("title" to "Grade 8")))
        store.document("users/$uid/userCourses/UC1").update("masteryScore", 0)
        TestSupport.idle()
        assertEquals(0, pager.currentItem)
        assertEquals("", "${tabs.getTabAt(1)!!.text ?: ""}")
        val card = shownCard()
        assertEquals(100, card.findViewById<ProgressBar>(R.id.progressBar).progress)
        card.performClick()
        val course = TestSupport.follow(main, SectionActivity::class.java)
        assertEquals("ចំនួនគត់", course.findViewById<Toolbar>(R.id.toolbarSession).title)
    }

    @Test
    fun courseShowsItsMasteryAndSectionRings() {
        store.document("users/$uid/userCourses/UC1").set(mapOf("id" to "UC1", "courseId" to "C1", "userId" to uid,
            "studentUid" to uid, "masteryScore" to 1))
        openSection()
        assertEquals("Adding and counting", section.findViewById<TextView>(R.id.tvSectionTitle).text.toString())
        assertTrue(section.findViewById<TextView>(R.id.tvScore).text.endsWith(" 1/2"))
        assertEquals(50, section.findViewById<ProgressBar>(R.id.masteryScoreBar).progress)
        val list = section.findViewById<RecyclerView>(R.id.recyclerViewSection)
        list.layout(0, 0, 1000, 100000)
        assertEquals(1, list.all<View>(R.id.sectionDiagnosticProgress).size)
        assertEquals("ការបូកលេខតូចៗ", list.all<TextView>(R.id.tvLearnTitle).single().text.toString())
        assertEquals("សេចក្ដីសង្ខេប", list.all<TextView>(R.id.tvResourceTitle).single().text.toString())
    }

    @Test
    fun learnsALessonAnswersItsPracticeAndFinishes() {
        openSection()
        val lesson = learn()
        val (course, userSection, activities) = progress()
        assertEquals(listOf("C1", 1L, uid), listOf(course["courseId"], course["completedLearn"], course["userId"]))
        assertEquals(listOf("S1", "LESSON", 1L), listOf(userSection.second["sectionId"], userSection.second["type"],
            userSection.second["completedLearn"]))
        assertEquals(listOf("A1", "LEARN"), activities.single().let { listOf(it["activityId"], it["type"]) })

        lesson.answer(0)
        assertEquals("+1", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textCoin).text.toString())
        assertEquals(6L, coins())
        val answer = progress().third.single()
        assertEquals(listOf(true, 0L, true, true), listOf(answer["isSelectOption"], answer["selectOptionIndex"],
            answer["isQuestionDone"], answer["isCorrectOption"]))

        lesson.card(StudyCardAdapter.CARD_END).findViewById<View>(R.id.btnFinishLesson).performClick()
        TestSupport.idle()
        assertTrue(lesson.isFinishing)
        val (_, done, _) = progress()
        assertEquals(true, done.second["isLearnDone"])
        assertEquals("A1", done.second["lastLearnActivityId"])
        // the lesson has a competency test: its description comes next
        val next = shadowOf(lesson).nextStartedActivity
        assertEquals(DescriptionActivity::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("FLOW_TYPE", 0))
    }

    /** A second LEARN card A2 of S1 whose practice is the INPUT question "Ten". */
    private val inputCard = "courses/C1/sections/S1/activities/A2" to mapOf("id" to "A2", "type" to "LEARN", "rank" to 2,
        "translate" to mapOf("en" to mapOf("title" to "Words", "content" to "10 is ten.", "video" to ""),
            "km" to mapOf("title" to "Words", "content" to "10 is ten.", "video" to "")),
        "question" to mapOf("questionType" to "INPUT",
            "translate" to mapOf("en" to mapOf("title" to "Write 10 in words", "hint" to "", "solution" to "Ten", "video" to ""),
                "km" to mapOf("title" to "Write 10 in words", "hint" to "", "solution" to "Ten", "video" to "")),
            "options" to listOf(mapOf("isCorrect" to true, "status" to 1, "translate" to tr("Ten")))))

    @Test
    fun theNextCardIsRecordedAndItsInputAnswerMustMatchExactly() {
        TestSupport.resetStore(mapOf(inputCard))
        uid = TestSupport.signIn()
        for (path in listOf("courses/C1", "courses/C1/sections/S1")) store.document(path).update("totalLearn", 2)
        openSection()
        val lesson = learn()
        lesson.answer(0)
        lesson.card(StudyCardAdapter.CARD_PRACTICE).findViewById<View>(R.id.btnNext).performClick()
        TestSupport.idle()
        assertEquals(1, lesson.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
        val (course, userSection, activities) = progress()
        assertEquals(setOf("A1", "A2"), activities.map { it["activityId"] }.toSet())
        // each card counts once: 2 of 2 on the course and the section, 100 % on the section's sheet
        assertEquals(listOf(2L, 2L), listOf(course["completedLearn"], userSection.second["completedLearn"]))
        tapRing(R.id.sectionLearnProgress)
        val lessonSheet = section.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        assertEquals("100%", lessonSheet.requireView().findViewById<TextView>(R.id.tvCompleteActivityNumber).text.toString())

        lesson.card(StudyCardAdapter.CARD_PRACTICE).findViewById<View>(R.id.clickViewInputAnswer).performClick()
        TestSupport.idle()
        val sheet = lesson.supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment
        // "ten" is not "Ten": wrong, the incorrect popup, no coin
        sheet.requireView().findViewById<EditText>(R.id.editAnswer).setText("ten")
        sheet.requireView().findViewById<View>(R.id.btnSubmit).performClick()
        TestSupport.idle()
        lesson.check()
        assertNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.textCoin))
        val answer = progress().third.single { it["activityId"] == "A2" }
        assertEquals(listOf("ten", false, -1L), listOf(answer["inputOption"], answer["isCorrectOption"], answer["matchOptionIndex"]))
        assertEquals(6L, coins())
    }

    @Test
    fun aLearnedLessonResumesAtItsLastCardAndItsEndOpensTheCompetencyTest() {
        TestSupport.resetStore(mapOf(inputCard))
        uid = TestSupport.signIn()
        val path = "users/$uid/userCourses/UC1/userSections/US1"
        store.document("users/$uid/userCourses/UC1").set(mapOf("id" to "UC1", "courseId" to "C1", "userId" to uid, "studentUid" to uid))
        store.document(path).set(mapOf("id" to "US1", "sectionId" to "S1", "type" to "LESSON", "userId" to uid,
            "userCourseId" to "UC1", "isLearnDone" to true, "lastLearnActivityId" to "A2"))
        for (a in listOf("A1", "A2")) store.document("$path/userActivities/U$a")
            .set(mapOf("id" to "U$a", "activityId" to a, "type" to "LEARN", "userId" to uid))
        openSection()
        val lesson = learn()
        assertEquals(1, lesson.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
        val end = lesson.card(StudyCardAdapter.CARD_END).findViewById<TextView>(R.id.btnFinishLesson)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.COS_SEC_LEN_ACT_button_text_four), end.text.toString())
        end.performClick()
        val test = shadowOf(lesson).nextStartedActivity
        assertEquals(CompetencyTestActivity::class.java.name, test.component!!.className)
        assertEquals(8, test.getIntExtra("FLOW_TYPE", 0))
        assertEquals(1, all("users/$uid/userCourses").size)
        assertEquals(2, all("$path/userActivities").size)
    }

    @Test
    fun studiesTheResourceSection() {
        TestSupport.resetStore(mapOf("courses/C1/sections/R1/activities/RA2" to mapOf("id" to "RA2", "type" to "RESOURCE",
            "rank" to 2, "question" to emptyMap<String, Any>(), "translate" to tr("Subtraction table"))))
        uid = TestSupport.signIn()
        store.document("courses/C1/sections/R1").update("totalResource", 2)
        openSection()
        tapRing(R.id.sectionResourceProgress)
        val resource = TestSupport.follow(section, CourseResourceActivity::class.java)
        val (course, userSection, activities) = progress()
        assertEquals("C1", course["courseId"])
        assertEquals(listOf("R1", "RESOURCE", 1L), listOf(userSection.second["sectionId"], userSection.second["type"],
            userSection.second["completedResource"]))
        assertEquals(listOf("RA1", "RESOURCE"), activities.single().let { listOf(it["activityId"], it["type"]) })
        // the second card counts once more: 2 of 2
        resource.findViewById<ViewPager2>(R.id.viewPager2).currentItem = 1
        TestSupport.idle()
        assertEquals(2L, doc(userSection.first)["completedResource"])
        resource.findViewById<View>(R.id.btnBack).performClick()
        TestSupport.idle()
        assertEquals("RA2", doc(userSection.first)["lastResourceActivityId"])
    }

    @Test
    fun reportsAProblemFromALessonCard() {
        openSection()
        val lesson = learn()
        lesson.card(StudyCardAdapter.CARD_PRACTICE).findViewById<View>(R.id.btnReport).performClick()
        TestSupport.idle()
        val sheet = lesson.supportFragmentManager.findFragmentByTag("REPORT_PROBLEM") as DialogFragment
        val submit = sheet.requireView().findViewById<View>(R.id.btnSubmit)
        val text = sheet.requireView().findViewById<EditText>(R.id.editReport)
        assertFalse(submit.isEnabled)
        text.setText("The answer should be 4")
        assertTrue(submit.isEnabled)
        submit.performClick()
        TestSupport.idle()
        val report = all("reportProblems").values.single()
        assertEquals(listOf("A1", "C1", "S1", "LEARN", uid, "The answer should be 4"),
            listOf("activityId", "courseId", "sectionId", "activityType", "userId", "feedback").map { report[it] })
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_problem_success), ShadowToast.getTextOfLatestToast())
        assertFalse(sheet.isAdded)
    }

    @Test
    fun sheetsOpenWhenTheSystemRecreatesTheScreenComeBackWithTheirSectionOrClose() {
        openSection()
        tapRing(R.id.sectionLearnProgress)
        section = sectionScreen.recreate().get()
        TestSupport.idle()
        val sheet = section.supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment
        assertEquals("ការបូកលេខតូចៗ", sheet.requireView().findViewById<TextView>(R.id.tvTitleActionSheet).text.toString())
        sheetButton(R.id.btnLearn)
        val description = TestSupport.follow(section, DescriptionActivity::class.java)
        description.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnTop).performClick()
        TestSupport.idle()
        val lessonScreen = TestSupport.launch(description, LearnActivity::class.java)
        val lesson = lessonScreen.get()
        lesson.card(StudyCardAdapter.CARD_PRACTICE).findViewById<View>(R.id.btnReport).performClick()
        TestSupport.idle()
        // the report sheet has nothing to hand its report to once recreated, so it closes
        val again = lessonScreen.recreate().get()
        TestSupport.idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("REPORT_PROBLEM"))
    }

    @Test
    fun sectionGatesShowTheirPopupsAndAnEarlierLessonUnlocksTheNext() {
        fun lesson(id: String, rank: Int, fields: Map<String, Any?>) = "courses/C1/sections/$id" to mapOf(
            "type" to "LESSON", "rank" to rank, "status" to 1, "isPremium" to false, "isLock" to false, "unlockId" to "",
            "levelId" to "L7", "subjectId" to "MATH", "totalLearn" to 1, "totalCompetency" to 0, "translate" to tr(id)) + fields
        TestSupport.resetStore(mapOf(
            lesson("S1", 1, mapOf("unlockId" to "S2", "totalCompetency" to 2)),
            lesson("S2", 2, mapOf("isLock" to true)),
            lesson("S3", 3, mapOf("status" to 0)),
            lesson("S4", 4, mapOf("isPremium" to true)),
            "courses/C1/sections/R2" to mapOf("type" to "RESOURCE", "rank" to 5, "status" to 1, "isPremium" to true,
                "categoryId" to "CAT1", "levelId" to "L7", "subjectId" to "MATH", "totalResource" to 1, "translate" to tr("R2")),
            // the course now opens with a lesson
            "courses/C1/sections/D1" to mapOf("type" to "DIAGNOSE", "rank" to 9, "status" to 1, "courseId" to "C1",
                "totalDiagnose" to 1, "translate" to tr("Placement test"))
        ))
        uid = TestSupport.signIn()
        openSection()
        fun popup(ring: Int, index: Int = 0): String {
            ShadowDialog.reset()
            tapRing(ring, index)
            assertNull(shadowOf(section).nextStartedActivity)
            return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle)!!.text.toString()
        }
        // no diagnostic before the first lesson: "this lesson has no test"
        assertEquals("\u1798\u17c1\u179a\u17c0\u1793\u1793\u17c1\u17c7\u1798\u17b7\u1793\u1798\u17b6\u1793\u178f\u17c1\u179f\u17d2\u178a\u1791\u17c1\u17d4",
            popup(R.id.sectionDiagnosticProgress))
        assertEquals("This lesson is locked. Finish the lesson before it first.", popup(R.id.sectionLearnProgress, 1))
        // not studiable yet: "this lesson can't be studied yet"
        assertEquals("\u1785\u17c6\u178e\u17bb\u1785\u1793\u17c1\u17c7\u1798\u17b7\u1793\u1791\u17b6\u1793\u17cb\u17a2\u17b6\u1785\u179a\u17c0\u1793\u1794\u17b6\u1793\u1791\u17c1\u17d4",
            popup(R.id.sectionLearnProgress, 2))
        // a premium lesson for a free user: the premium popup, whose OK opens the plans
        ShadowDialog.reset()
        tapRing(R.id.sectionLearnProgress, 3)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        TestSupport.idle()
        assertEquals(PaymentActivePlanActivity::class.java.name, shadowOf(section).nextStartedActivity.component!!.className)
        // a premium resource section shows its badge and gives a free user the premium popup
        assertEquals(View.VISIBLE, section.findViewById<View>(R.id.recyclerViewSection).all<View>(R.id.imagePremiumResource)[1].visibility)
        ShadowDialog.reset()
        tapRing(R.id.sectionResourceProgress, 1)
        assertNull(shadowOf(section).nextStartedActivity)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk))

        // progress on S1 that enables its child unlocks S2
        store.document("users/$uid/userCourses/UC1").set(mapOf("id" to "UC1", "courseId" to "C1", "userId" to uid, "studentUid" to uid))
        store.document("users/$uid/userCourses/UC1/userSections/US1").set(mapOf("id" to "US1", "sectionId" to "S1",
            "type" to "LESSON", "userId" to uid, "isEnableChild" to true))
        TestSupport.idle()
        tapRing(R.id.sectionLearnProgress, 1)
        val sheet = section.supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment
        assertEquals("S2", sheet.requireView().findViewById<TextView>(R.id.tvTitleActionSheet).text.toString())
    }
}
