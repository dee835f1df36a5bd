package com.soldenia.tesdopi

import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.soldenia.tesdopi.view.resource.ResourceLibraryDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The resource library: categories, a category's resources by subject and level, a resource's pages. */
@RunWith(RobolectricTestRunner::class)
class ResourceJobTest {
    private lateinit var activity: MainActivity

    /** A second resource of the seed's category, subject and level, premium, with one page. */
    private val premiumResource = mapOf(
        "resources/RES2" to mapOf<String, Any?>(
            "categoryId" to "CAT1", "subjectId" to "MATH", "levelId" to "L7", "rank" to 2, "status" to 1,
            "isPremium" to true, "color" to "#FDB8F6",
            "translate" to mapOf("en" to mapOf("title" to "Exam tips"), "km" to mapOf("title" to "Exam tips"))
        ),
        "resources/RES2/resLibraries/LIB2" to mapOf<String, Any?>(
            "rank" to 1, "resourceId" to "RES2",
            "translate" to mapOf("en" to mapOf("title" to "Tips", "content" to "Read twice."),
                "km" to mapOf("title" to "Tips", "content" to "Read twice."))
        )
    )

    private fun views(root: View, id: Int): List<View> {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        return root.all(id)
    }

    private fun current() = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment!!

    /** Opens the Resource tab and taps the first category; returns the library rows shown, in order. */
    private fun openCategory(): List<View> {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.resourceFragment
        TestSupport.idle()
        val categories = current().requireView().findViewById<RecyclerView>(R.id.recyclerViewResource)
        assertEquals(1, categories.adapter!!.itemCount)
        views(categories, R.id.card).first().performClick()
        TestSupport.idle(500)
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.resourceSubjectFragment, nav.currentDestination!!.id)
        return views(current().requireView(), R.id.recyclerViewResourceLibrary).flatMap { views(it, R.id.card) }
    }

    @Test
    fun aCategoryShowsItsResourcesBySubjectAndLevelAsTheyChangeAndAPageOpensTheResourcesLibrary() {
        TestSupport.resetStore()
        TestSupport.signIn()
        val rows = openCategory()
        val subjects = current().requireView().findViewById<ViewPager2>(R.id.viewPager2)
        assertEquals(1, subjects.adapter!!.itemCount)
        assertEquals(1, rows.size)
        assertEquals("ការបូក", rows[0].findViewById<TextView>(R.id.textTitle).text.toString())
        fun shown() = views(current().requireView(), R.id.recyclerViewResourceItem).flatMap { views(it, R.id.tvTitle) }
            .map { (it as TextView).text.toString() }
        premiumResource.forEach { (path, fields) -> FirebaseFirestore.getInstance().document(path).set(fields) }
        TestSupport.idle(300)
        assertEquals(listOf("សង្ខេបគណិតវិទ្យា ថ្នាក់ទី៧", "Exam tips"), shown())
        FirebaseFirestore.getInstance().document("resources/RES2").update("status", 0)
        TestSupport.idle(300)
        assertEquals(listOf("សង្ខេបគណិតវិទ្យា ថ្នាក់ទី៧"), shown())
        // a resource of a new subject adds its tab; the subject has no title in the language, so the tab shows none
        FirebaseFirestore.getInstance().document("subjects/PHYS").set(mapOf("schoolId" to "9NtXvfW6UsHeIu7ves3I", "status" to 1,
            "rank" to 2, "code" to "PHYS", "translate" to mapOf("en" to mapOf("title" to "Physics"))))
        FirebaseFirestore.getInstance().document("resources/RES3").set(premiumResource.getValue("resources/RES2") +
            mapOf("subjectId" to "PHYS", "isPremium" to false))
        TestSupport.idle(300)
        val tabs = current().requireView().findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("គណិតវិទ្យា", ""), (0 until tabs.tabCount).map { "${tabs.getTabAt(it)!!.text ?: ""}" })
        rows[0].performClick()

        val detail = TestSupport.follow(activity, ResourceLibraryDetailActivity::class.java)
        assertEquals("សង្ខេបគណិតវិទ្យា ថ្នាក់ទី៧", detail.findViewById<MaterialToolbar>(R.id.toolbarResourceLibraryDetail).title.toString())
        val pages = detail.findViewById<ViewPager2>(R.id.viewPager2)
        assertEquals(1, pages.adapter!!.itemCount)
        assertEquals("ការបូក", views(pages, R.id.title).first().let { (it as TextView).text.toString() })
    }

    @Test
    fun premiumPagesSendAFreeUserToThePremiumPlansAndLetAPremiumUserIn() {
        TestSupport.resetStore(premiumResource)
        TestSupport.signIn(premium = false)
        var rows = openCategory()
        assertEquals(2, rows.size)
        rows[0].performClick()
        assertEquals(ResourceLibraryDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        rows[1].performClick()
        TestSupport.idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        TestSupport.follow(activity, PaymentActivePlanActivity::class.java)

        TestSupport.resetStore(premiumResource)
        TestSupport.signIn(premium = true)
        rows = openCategory()
        rows[1].performClick()
        TestSupport.idle()
        val detail = TestSupport.follow(activity, ResourceLibraryDetailActivity::class.java)
        assertEquals("Exam tips", detail.findViewById<MaterialToolbar>(R.id.toolbarResourceLibraryDetail).title.toString())
    }
}
