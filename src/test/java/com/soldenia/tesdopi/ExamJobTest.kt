package com.soldenia.tesdopi

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.component.popup.ResultPopup
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.soldenia.tesdopi.view.exam.ExamAnswerSheetActivity
import com.soldenia.tesdopi.view.exam.ExamContainActivity
import com.soldenia.tesdopi.view.exam.ExamFirstTimeActivity
import com.soldenia.tesdopi.view.exam.ExamResultActivity
import com.soldenia.tesdopi.view.exam.ExamReviewAnswerActivity
import com.soldenia.tesdopi.view.exam.ExamTestCardActivity
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Exam practice: browse papers, take one, submit it and see the result, retake it. */
@RunWith(RobolectricTestRunner::class)
class ExamJobTest {

    private fun tr(title: String) = mapOf("en" to mapOf("title" to title), "km" to mapOf("title" to title))
    private fun option(title: String, correct: Boolean) = mapOf("isCorrect" to correct, "status" to 1, "translate" to tr(title))

    /** A third question of EX1: a LINK with an MCQ part (score 2) and an INPUT part (score 3). */
    private val linkQuestion = mapOf(
        "testExams/EX1/testQuestions/TQ3" to mapOf(
            "type" to "LINK", "isParent" to true, "questionId" to "TQ3", "testExamId" to "EX1", "rank" to 3,
            "score" to 5, "status" to 1, "translate" to tr("Two parts"),
            "questions" to listOf(mapOf("questionId" to "TQ3A"), mapOf("questionId" to "TQ3B"))
        ),
        "testExams/EX1/testQuestions/TQ3A" to mapOf(
            "type" to "MCQ", "isParent" to false, "questionId" to "TQ3A", "parentId" to "TQ3", "testExamId" to "EX1",
            "rank" to 1, "score" to 2, "status" to 1, "translate" to tr("2 x 3 = ?"),
            "options" to listOf(option("5", false), option("6", true))
        ),
        "testExams/EX1/testQuestions/TQ3B" to mapOf(
            "type" to "INPUT", "isParent" to false, "questionId" to "TQ3B", "parentId" to "TQ3", "testExamId" to "EX1",
            "rank" to 2, "score" to 3, "status" to 1, "translate" to tr("Capital of France?"),
            "options" to listOf(option("Paris", true))
        )
    )

    private val store get() = FirebaseFirestore.getInstance()
    private fun answers(uid: String) = store.collection("users/$uid/userTestExams/EX1/userTestQuestions").get().result
        .documents.associate { it.get("questionId") as String to it.data!! }

    /** Stores the user's record of EX1 and its answers (questionId -> answer fields), as the test screens write them. */
    private fun saveProgress(uid: String, exam: Map<String, Any?>, answers: Map<String, Map<String, Any?>>) {
        (mapOf("users/$uid/userTestExams/EX1" to mapOf("id" to "EX1", "testExamId" to "EX1", "userId" to uid,
            "levelId" to "L7", "subjectId" to "MATH", "topicId" to "T1") + exam) +
            answers.map { (q, fields) ->
                "users/$uid/userTestExams/EX1/userTestQuestions/U$q" to mapOf("id" to "U$q", "questionId" to q,
                    "testQuestionId" to q, "testExamId" to "EX1", "userId" to uid) + fields
            }).forEach { (path, fields) -> store.document(path).set(fields) }
        TestSupport.idle()
    }

    private fun mcq(index: Int, title: String, version: Int = 0, parent: Boolean = true) = mapOf(
        "type" to "MCQ", "isParent" to parent, "isParentDone" to parent, "isSelectOption" to true, "versionCount" to version,
        "selectOptionIndex" to index, "selectOption" to mapOf("translate" to tr(title))
    )

    private fun input(text: String, version: Int = 0, parent: Boolean = true) = mapOf(
        "type" to "INPUT", "isParent" to parent, "isParentDone" to parent, "isSelectOption" to true,
        "versionCount" to version, "inputOption" to text
    )

    private fun link() = mapOf("type" to "LINK", "isParent" to true, "isParentDone" to true, "versionCount" to 0)

    private fun click(view: View) {
        assertTrue("clicked a view that is not shown or not enabled", view.isShown && view.isEnabled)
        view.performClick()
        TestSupport.idle(500)
    }

    /** Home → Exam prep → the MATH subject: the paper list of ExamCourseFragment. */
    private fun openExamCourse(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle(1000)
        click(main.fragment().requireView().findViewById<RecyclerView>(R.id.recyclerViewTopSection)
            .findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.card))
        click(main.fragment().requireView().all<View>(R.id.subjectCard).first())
        return main
    }

    /** Taps the paper card titled [title] in the shown level tab; returns what it started (null if nothing). */
    private fun tapPaper(main: MainActivity, title: String): Intent? {
        val card = main.fragment().requireView().all<View>(R.id.cardView)
            .first { it.isShown && it.findViewById<TextView>(R.id.textCardTitle).text == title }
        click(card)
        return shadowOf(main).nextStartedActivity
    }

    /** What the paper list hands on for a new EX1. */
    private fun paperIntent() = IntentUserTestExam().apply {
        levelId = "L7"; subjectId = "MATH"; testExamId = "EX1"; topicId = "T1"
    }

    private fun <T : Activity> start(type: Class<T>, data: IntentUserTestExam): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("USER_TEST_EXAM_DATA", data)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        TestSupport.idle(500)
        return activity
    }

    private fun ExamTestCardActivity.page(position: Int): View {
        val pager = findViewById<ViewPager2>(R.id.viewPager2)
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun FragmentActivity.sheet(): View =
        (supportFragmentManager.findFragmentByTag("supportFragmentManager") as DialogFragment).requireView()

    /** Opens the MCQ sheet from [answerField], checks Submit waits for a choice, picks [index], submits. */
    private fun chooseOption(activity: FragmentActivity, answerField: View, index: Int) {
        click(answerField.findViewById(R.id.clickView))
        val sheet = activity.sheet()
        assertFalse(sheet.findViewById<View>(R.id.btnSubmit).isEnabled)
        click(sheet.findViewById<RecyclerView>(R.id.recyclerViewAnswer).findViewHolderForAdapterPosition(index)!!
            .itemView.findViewById(R.id.frameLayout))
        click(sheet.findViewById(R.id.btnSubmit))
    }

    /** Opens the INPUT sheet from [answerField], checks Submit waits for text, types [text], submits. */
    private fun typeAnswer(activity: FragmentActivity, answerField: View, text: String) {
        click(answerField.findViewById(R.id.clickView))
        val sheet = activity.sheet()
        assertFalse(sheet.findViewById<View>(R.id.btnSubmit).isEnabled)
        sheet.findViewById<EditText>(R.id.editAnswer).setText(text)
        click(sheet.findViewById(R.id.btnSubmit))
    }

    /** Finish → review → Submit → the result screen, as the user goes. */
    private fun finishAndSubmit(card: ExamTestCardActivity): ExamResultActivity {
        click(card.findViewById(R.id.btnFinishTest))
        val request = shadowOf(card).nextStartedActivity
        assertEquals(ExamReviewAnswerActivity::class.java.name, request.component!!.className)
        val review = Robolectric.buildActivity(ExamReviewAnswerActivity::class.java, request).setup().get()
        TestSupport.idle(500)
        click(review.findViewById(R.id.btnSubmit))
        assertTrue(review.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(review).resultCode)
        shadowOf(card).receiveResult(request, Activity.RESULT_OK, null)
        TestSupport.idle()
        return TestSupport.follow(card, ExamResultActivity::class.java)
    }

    @Test
    fun browsePapersByLevelAndOpenANewOne() {
        TestSupport.resetStore()
        TestSupport.signIn()
        val main = openExamCourse()
        assertEquals(1, main.fragment().requireView().findViewById<TabLayout>(R.id.tabs).tabCount)
        val intent = tapPaper(main, "ប្រឡងសាកល្បង ១")!!
        assertEquals(ExamContainActivity::class.java.name, intent.component!!.className)
        val contain = Robolectric.buildActivity(ExamContainActivity::class.java, intent).setup().get()
        TestSupport.idle(500)
        assertEquals("1) 6 + 6 = ?  2) 9 + 1 = ?", contain.findViewById<LoadingKatexView>(R.id.textContent).text)
        click(contain.findViewById(R.id.btnPreExam))
        assertEquals("LT1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPaperOpensTheScreenForHowFarTheUserGotAndLevelsAreTabs() {
        val exam = org.json.JSONObject(TestSupport.seed).getJSONObject("testExams/EX1")
        fun paper(id: String, title: String, level: String = "L7") = "testExams/$id" to
            (exam.toMap() + mapOf("levelId" to level, "translate" to mapOf("km" to mapOf("title" to title), "en" to mapOf("title" to title))))
        TestSupport.resetStore(mapOf(paper("EXS", "Started"), paper("EXD", "Done"), paper("EX8", "Grade 8 paper", "L8")))
        val uid = TestSupport.signIn()
        store.document("users/$uid/userTestExams/EXS").set(mapOf("id" to "EXS", "userId" to uid, "isTestDone" to false, "versionCount" to 2))
        store.document("users/$uid/userTestExams/EXD").set(mapOf("id" to "EXD", "userId" to uid, "isTestDone" to true, "testScore" to listOf(1)))
        val main = openExamCourse()
        assertEquals(2, main.fragment().requireView().findViewById<TabLayout>(R.id.tabs).tabCount)
        val started = tapPaper(main, "Started")!!
        assertEquals(ExamTestCardActivity::class.java.name, started.component!!.className)
        assertEquals(2, (started.getSerializableExtra("USER_TEST_EXAM_DATA") as IntentUserTestExam).versionCount)
        val done = tapPaper(main, "Done")!!
        assertEquals(ExamResultActivity::class.java.name, done.component!!.className)
        assertTrue(done.getBooleanExtra("INTENT_TAG_USER_TEST_EXAM_IS_FROM_COURSE", false))
    }

    private fun org.json.JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { get(it) }

    @Test
    fun aPremiumPaperIsBlockedForAFreeUserOnly() {
        val premiumPaper = mapOf("testExams/EX1" to org.json.JSONObject(TestSupport.seed).getJSONObject("testExams/EX1")
            .toMap() + ("isPremium" to true))
        for ((premium, role) in listOf(false to 0, true to 0, false to 1)) {
            TestSupport.resetStore(premiumPaper)
            TestSupport.signIn(premium, mapOf("role" to role))
            val main = openExamCourse()
            val started = tapPaper(main, "ប្រឡងសាកល្បង ១")
            if (!premium && role == 0) {
                assertNull(started)
                val popup = ShadowDialog.getLatestDialog()
                click(popup.findViewById(R.id.btnOk))
                assertEquals(PaymentActivePlanActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            } else {
                assertEquals(ExamContainActivity::class.java.name, started!!.component!!.className)
            }
        }
    }

    @Test
    fun takeAPaperThroughTheSheetsAndResumeWhereLeft() {
        TestSupport.resetStore(linkQuestion)
        val uid = TestSupport.signIn()
        val contain = start(ExamContainActivity::class.java, paperIntent())
        click(contain.findViewById(R.id.btnTest))
        val first = TestSupport.follow(contain, ExamFirstTimeActivity::class.java)
        click(first.findViewById(R.id.btnDoTest))
        var card = TestSupport.follow(first, ExamTestCardActivity::class.java)

        chooseOption(card, card.page(0), 1)
        assertEquals(mapOf("isSelectOption" to true, "selectOptionIndex" to 1L, "isParentDone" to true),
            answers(uid).getValue("TQ1").filterKeys { it in setOf("isSelectOption", "selectOptionIndex", "isParentDone") })
        assertEquals(1L, doc("users/$uid/userTestExams/EX1")["questionProgress"])
        click(card.page(0).findViewById(R.id.btnNext))
        assertEquals(1, card.findViewById<ViewPager2>(R.id.viewPager2).currentItem)

        // Leave on the second question and come back to it from the paper list.
        card.onBackPressed()
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel))
        assertEquals("TQ2", doc("users/$uid/userTestExams/EX1")["lastExamActivityId"])
        card = start(ExamTestCardActivity::class.java, paperIntent())
        assertEquals(1, card.findViewById<ViewPager2>(R.id.viewPager2).currentItem)

        typeAnswer(card, card.page(1), "10")
        assertEquals("10", answers(uid).getValue("TQ2")["inputOption"])
        click(card.page(1).findViewById(R.id.btnNext))
        val parts = card.page(2).findViewById<RecyclerView>(R.id.recyclerViewOption)
        chooseOption(card, parts.findViewHolderForAdapterPosition(0)!!.itemView, 1)
        assertEquals(View.GONE, card.findViewById<View>(R.id.btnFinishTest).visibility)
        typeAnswer(card, parts.findViewHolderForAdapterPosition(1)!!.itemView, "paris")
        assertEquals(true, answers(uid).getValue("TQ3")["isParentDone"])
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.btnFinishTest).visibility)
    }

    @Test
    fun answerSheetsOpenWhenTheSystemRecreatesThePaperClose() {
        TestSupport.resetStore()
        TestSupport.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamTestCardActivity::class.java)
            .putExtra("USER_TEST_EXAM_DATA", paperIntent())
        val screen = Robolectric.buildActivity(ExamTestCardActivity::class.java, intent).setup()
        TestSupport.idle(500)
        // the MCQ sheet of the first question, then the INPUT sheet of the second
        for (position in 0..1) {
            val card = screen.get()
            card.findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(position, false)
            TestSupport.idle()
            click(card.page(position).findViewById(R.id.clickView))
            assertTrue(card.supportFragmentManager.findFragmentByTag("supportFragmentManager")!!.isAdded)
            screen.recreate()
            TestSupport.idle(500)
            assertNull(screen.get().supportFragmentManager.findFragmentByTag("supportFragmentManager"))
        }
    }

    @Test
    fun submitAPaperAndSeeScoreGradeAndCoins() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        saveProgress(uid, mapOf("versionCount" to 0, "isTestDone" to false), mapOf("TQ1" to mcq(0, "12"), "TQ2" to input("10")))
        val result = finishAndSubmit(start(ExamTestCardActivity::class.java, paperIntent()))
        assertTrue(ShadowDialog.getLatestDialog() is ResultPopup)
        assertEquals("2", result.findViewById<TextView>(R.id.tvMyScore).text.toString())
        assertEquals("2", result.findViewById<TextView>(R.id.tvTotalScore).text.toString())
        assertEquals("A", result.findViewById<TextView>(R.id.tvMyGrade).text.toString())
        assertEquals("2", result.findViewById<TextView>(R.id.textCoinReceivedValue).text.toString())
        assertEquals(7L, doc("users/$uid")["totalCoin"])
        assertEquals(true, doc("users/$uid/userTestExams/EX1")["isTestDone"])
        val score = result.window.decorView.all<TextView>(R.id.scoreValue).first()
        val row = score.parent as ViewGroup
        assertEquals("I.", row.findViewById<TextView>(R.id.tvQuestionNumbers).text.toString())
        assertEquals("(1 points)", "${(row.getChildAt(row.indexOfChild(score) - 1) as TextView).text}${score.text}")
        click(result.findViewById(R.id.btnLearnTest))
        assertFalse(TestSupport.follow(result, ExamAnswerSheetActivity::class.java).isFinishing)
    }

    @Test
    fun theScoreAddsTheCorrectPartsOfMcqInputAndLinkQuestions() {
        TestSupport.resetStore(linkQuestion)
        val uid = TestSupport.signIn()
        // TQ1 wrong, TQ2 right, TQ3A wrong, TQ3B right in other letter case: scores 1 + 3, two coins.
        saveProgress(uid, mapOf("versionCount" to 0, "isTestDone" to false), mapOf(
            "TQ1" to mcq(1, "13"), "TQ2" to input("10"), "TQ3" to link(),
            "TQ3A" to mcq(0, "5", parent = false), "TQ3B" to input("PARIS", parent = false)
        ))
        finishAndSubmit(start(ExamTestCardActivity::class.java, paperIntent()))
        val exam = doc("users/$uid/userTestExams/EX1")
        assertEquals(listOf(4L), exam["testScore"])
        assertEquals(2L, exam["coin"])
        val marked = answers(uid)
        assertEquals(false, marked.getValue("TQ1")["isCorrectOption"])
        assertEquals(0L, marked.getValue("TQ2")["matchOptionIndex"])
        assertEquals(false, marked.getValue("TQ3A")["isCorrectOption"])
        assertEquals(0L, marked.getValue("TQ3B")["matchOptionIndex"])
    }

    @Test
    fun retakeRaisesTheVersionAndOpensThePaperEmpty() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        saveProgress(uid, mapOf("versionCount" to 0, "isTestDone" to true, "testScore" to listOf(2), "coin" to 2),
            mapOf("TQ1" to mcq(0, "12") + ("isCorrectOption" to true), "TQ2" to input("10") + ("matchOptionIndex" to 0)))
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamResultActivity::class.java)
            .putExtra("USER_TEST_EXAM_DATA", paperIntent()).putExtra("INTENT_TAG_USER_TEST_EXAM_IS_FROM_COURSE", true)
        val result = Robolectric.buildActivity(ExamResultActivity::class.java, intent).setup().get()
        TestSupport.idle(500)
        click(result.findViewById(R.id.btnRetakeTest))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk))
        val exam = doc("users/$uid/userTestExams/EX1")
        assertEquals(1L, exam["versionCount"])
        assertEquals(false, exam["isTestDone"])
        val card = TestSupport.follow(result, ExamTestCardActivity::class.java)
        assertEquals(View.GONE, card.page(0).findViewById<View>(R.id.groupAfterChoose).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.btnFinishTest).visibility)
    }

    @Test
    fun aLaterVersionKeepsEarlierScoresAndEarnsNoCoins() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        saveProgress(uid, mapOf("versionCount" to 1, "isTestDone" to false, "testScore" to listOf(2), "coin" to 2), mapOf(
            "TQ1" to mcq(1, "13", version = 1), "TQ2" to input("10", version = 1)
        ))
        // Resumed from the paper list, as the user goes back to an unfinished retake.
        val main = openExamCourse()
        val intent = tapPaper(main, "ប្រឡងសាកល្បង ១")!!
        val card = Robolectric.buildActivity(ExamTestCardActivity::class.java, intent).setup().get()
        TestSupport.idle(500)
        val result = finishAndSubmit(card)
        val exam = doc("users/$uid/userTestExams/EX1")
        assertEquals(listOf(2L, 1L), exam["testScore"])
        assertEquals(2L, exam["coin"])
        assertEquals(5L, doc("users/$uid")["totalCoin"])
        assertEquals("0", result.findViewById<TextView>(R.id.textCoinReceivedValue).text.toString())
        assertEquals("E", result.findViewById<TextView>(R.id.tvMyGrade).text.toString())
    }
}
