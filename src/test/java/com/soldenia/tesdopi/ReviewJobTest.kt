/*
 * Runs the lesson review and diagnostic flows under Robolectric, entering each through a
 * HomeFragment navigation action and the single subject card, then following each started activity
 * with TestSupport. setUp resets Firestore and signs in before every test and keeps the uid that
 * the userReviews paths use. A test that needs more seed data resets and signs in again, replacing
 * uid. Saved progress is checked by reading Firestore directly through doc and all. A later tap on
 * the hub card then shows that the hub passes that progress on to the next screen.
 */
package com.soldenia.tesdopi

import android.view.View
import android.widget.TextView
import androidx.navigation.NavDirections
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.model.IntentUserReview
import com.soldenia.tesdopi.view.course.test.TestActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseCourseFragment
import com.soldenia.tesdopi.view.diagnose.DiagnoseResultActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseTestActivity
import com.soldenia.tesdopi.view.main.HomeFragmentDirections
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.review.ReviewActivity
import com.soldenia.tesdopi.view.review.ReviewCourseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The diagnostic hub and lesson review, opened through HomeFragment's navigation actions
 * (seed: C1 with the diagnostic D1 "1 + 1", the review RV1 with one card RA1).
 */
@RunWith(RobolectricTestRunner::class)
class ReviewJobTest {
    /**
     * Replaced by the second signIn in aStartedReviewResumesAtItsLastCardAndAddsOnlyTheNewCard, so
     * paths built after it use the new user.
     */
    private lateinit var uid: String
    private val store get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        TestSupport.resetStore()
        uid = TestSupport.signIn()
    }

    /** Home, then [directions] from its graph, then the MATH subject card. */
    private fun openSubject(directions: NavDirections): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        // The controller is looked up from the activity and the nav host id, which needs setup()
        // to have created the nav host first.
        Navigation.findNavController(main, R.id.main_host_fragment).navigate(directions)
        TestSupport.idle()
        // single() requires exactly one subject card on the screen, so a second subject in the
        // seed would make it throw.
        main.fragment().requireView().all<View>(R.id.subjectCard).single().performClick()
        TestSupport.idle()
        return main
    }

    /**
     * Tab titles in tab order, e.g. a single level gives a one-element list.
     */
    private fun MainActivity.tabs() = fragment().requireView().findViewById<TabLayout>(R.id.tabs)
        .let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } }

    /**
     * single { it.isShown } throws unless exactly one card is visible, so cards that exist but are
     * not shown are skipped.
     */
    private fun MainActivity.shownCard() = fragment().requireView().all<View>(R.id.cardView).single { it.isShown }

    /**
     * Each document's data as a map; the !! needs every document in the collection to have data.
     */
    private fun all(path: String) = store.collection(path).get().result.documents.map { it.data!! }

    private fun ReviewActivity.page(): View {
        val pager = findViewById<ViewPager2>(R.id.viewPager2)
        // The ViewPager2's first child is its internal RecyclerView, and the holder at currentItem
        // is the page on screen.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        // The card list is laid out 100000 px tall so that all of its cards are bound.
        return page.findViewById<RecyclerView>(R.id.recyclerViewLearnCard).also { it.layout(0, 0, 1000, 100000) }
    }

    @Test
    fun reviewsALessonFromTheReviewHub() {
        // L7 goes in as the action's argument, and the tabs show the one level that matches it.
        val main = openSubject(HomeFragmentDirections.actionHomeFragmentToReviewFragment("L7"))
        assertTrue(main.fragment() is ReviewCourseFragment)
        assertEquals(listOf("ថ្នាក់ទី៧"), main.tabs())
        val card = main.shownCard()
        assertEquals("រំលឹកការបូក", card.findViewById<TextView>(R.id.tv_description).text.toString())
        card.performClick()
        val review = TestSupport.follow(main, ReviewActivity::class.java)
        assertEquals("បូក 0 មិនប្ដូរចំនួន",
            review.page().all<LoadingKatexView>(R.id.textContent).single().text.toString())
        // Firestore returns whole numbers as Long, so completedReview is compared with 1L, not 1.
        assertEquals(listOf(1L, "RV1", "L7", uid), doc("users/$uid/userReviews/RV1").let { r ->
            listOf(r["completedReview"], r["reviewId"], r["levelId"], r["userId"]) })
        assertEquals(listOf("RA1", "RV1", uid), all("users/$uid/userReviews/RV1/userReviewActivities").single()
            .let { listOf(it["activityId"], it["reviewId"], it["userId"]) })

        review.findViewById<View>(R.id.btnBack).performClick()
        TestSupport.idle()
        // lastReviewActivityId is checked after btnBack and the idle that follows it.
        assertEquals("RA1", doc("users/$uid/userReviews/RV1")["lastReviewActivityId"])
        // the hub now hands the saved progress on
        main.shownCard().performClick()
        // The hub passes an IntentUserReview under this key, where completedReview is an Int (1)
        // rather than the Long stored in Firestore.
        val again = shadowOf(main).nextStartedActivity.getSerializableExtra("INTENT_TAG_USER_REVIEW_DATA") as IntentUserReview
        assertEquals(listOf(true, "RA1", 1), listOf(again.isOldUserReview, again.lastReviewActivityId, again.completedReview))
    }

    @Test
    fun aStartedReviewResumesAtItsLastCardAndAddsOnlyTheNewCard() {
        // Adds a second card RA2 with rank 2 to RV1; the user review written below marks RA1 done,
        // RA2 last viewed and completedReview 1.
        TestSupport.resetStore(mapOf(
            "reviews/RV1/reviewActivities/RA2" to mapOf("rank" to 2, "status" to 1, "question" to emptyMap<String, Any>(),
                "translate" to mapOf("en" to mapOf("title" to "Order", "content" to "3 + 4 = 4 + 3", "video" to ""),
                    "km" to mapOf("title" to "Order", "content" to "3 + 4 = 4 + 3", "video" to "")))
        ))
        uid = TestSupport.signIn()
        store.document("users/$uid/userReviews/RV1").set(mapOf("id" to "RV1", "reviewId" to "RV1", "userId" to uid,
            "levelId" to "L7", "subjectId" to "MATH", "completedReview" to 1, "lastReviewActivityId" to "RA2"))
        store.document("users/$uid/userReviews/RV1/userReviewActivities/URA1").set(mapOf("id" to "URA1", "activityId" to "RA1",
            "reviewId" to "RV1", "userId" to uid))
        val main = openSubject(HomeFragmentDirections.actionHomeFragmentToReviewFragment("L7"))
        main.shownCard().performClick()
        val review = TestSupport.follow(main, ReviewActivity::class.java)
        // Position 1 is RA2, the card named by lastReviewActivityId.
        assertEquals(1, review.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
        // Both cards now have a user activity; comparing as a set ignores document ids and order.
        assertEquals(setOf("RA1", "RA2"), all("users/$uid/userReviews/RV1/userReviewActivities").map { it["activityId"] }.toSet())
        // the new card counts once: 2 of 2
        assertEquals(2L, doc("users/$uid/userReviews/RV1")["completedReview"])
    }

    private fun TestActivity.answer(option: Int) {
        // Only the outer page at position 0 is searched, so this answers the first question,
        // tapping its option list at position [option].
        val pager = findViewById<ViewPager2>(R.id.viewPager2)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<RecyclerView>(R.id.recyclerViewOption).findViewHolderForAdapterPosition(option)!!
            .itemView.findViewById<View>(R.id.frameLayout).performClick()
        TestSupport.idle()
    }

    @Test
    fun diagnosticHubTakesACoursesDiagnosticAndShowsItsScore() {
        val main = openSubject(HomeFragmentDirections.actionHomeFragmentToDiagnosticSubjectFragment("L7"))
        assertTrue(main.fragment() is DiagnoseCourseFragment)
        assertEquals(listOf("ថ្នាក់ទី៧"), main.tabs())
        val card = main.shownCard()
        assertEquals("ចំនួនគត់", card.findViewById<TextView>(R.id.textCardTitle).text.toString())
        // Before any attempt the score layout is hidden.
        assertEquals(View.GONE, card.findViewById<View>(R.id.layoutScore).visibility)

        // first time: the description, then the test, then its result
        card.performClick()
        val description = TestSupport.follow(main, DescriptionActivity::class.java)
        // btnTop inside layoutGuideOneCat on the description screen starts the test.
        description.findViewById<View>(R.id.layoutGuideOneCat).findViewById<View>(R.id.btnTop).performClick()
        TestSupport.idle()
        val test = TestSupport.follow(description, DiagnoseTestActivity::class.java)
        test.answer(0)
        test.findViewById<View>(R.id.btnFinishTest).performClick()
        TestSupport.idle()
        // Finishing the test opens another DescriptionActivity before the result.
        val calculating = TestSupport.follow(test, DescriptionActivity::class.java)
        // The calculating screen moves on to the result only after this 1.7 s of real time and the
        // idle that follows.
        Thread.sleep(1700)
        TestSupport.idle()
        val result = TestSupport.follow(calculating, DiagnoseResultActivity::class.java)
        // One right answer to the one question gives 1, which the hub later shows as 1/1.
        assertEquals("1", result.findViewById<TextView>(R.id.tvMyScore).text.toString())

        // the hub shows the score, and a done diagnostic opens its result
        TestSupport.idle()
        val scored = main.shownCard()
        assertEquals(View.VISIBLE, scored.findViewById<View>(R.id.layoutScore).visibility)
        assertEquals("1/1", scored.findViewById<TextView>(R.id.textScore).text.toString())
        // Once the diagnostic is scored, the card goes straight to its result without the
        // description.
        scored.performClick()
        TestSupport.follow(main, DiagnoseResultActivity::class.java)
    }
}
