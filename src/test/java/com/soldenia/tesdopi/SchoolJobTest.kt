package com.soldenia.tesdopi

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.component.bottomsheet.school.StudentLoginBottomSheetDialog
import com.soldenia.tesdopi.component.bottomsheet.school.SwitchStudentBottomSheetDialog
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.view.course.core.SectionActivity
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.school.SchoolCourseFragment
import com.soldenia.tesdopi.view.school.SchoolFragment
import com.soldenia.tesdopi.view.school.SchoolLoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * School accounts: link a student through the school API replacement, the school dashboard and its
 * feature gates, the program's courses, switching the active student.
 */
@RunWith(RobolectricTestRunner::class)
class SchoolJobTest {
    private val alreadyLinked = "ប្អូនបានប្រើគណនីនេះដើម្បីចូលរៀនរួចម្តងហើយ។ " +
            "សូមទៅកន្លែងប្តូរគណនី ដើម្បីប្តូរប្រើគណនីថ្មី។"
    private val db get() = FirebaseFirestore.getInstance()

    private lateinit var apiUrl: String
    private lateinit var uid: String
    private lateinit var activity: MainActivity
    private lateinit var screen: ActivityController<MainActivity>

    /** The partner school's program: a subject and a grade-7 course of class 7A (school-api.json). */
    private val program = mapOf<String, Map<String, Any?>>(
        "subjects/PSCI" to mapOf(
            "schoolId" to "PARTNER1", "status" to 1, "rank" to 1, "code" to "SCI", "color" to "#FB9EF1",
            "icon" to "", "iconType" to "", "translate" to mapOf("en" to mapOf("title" to "Science"),
                "km" to mapOf("title" to "វិទ្យាសាស្ត្រ"))
        ),
        "courses/PC1" to mapOf(
            "id" to "PC1", "schoolId" to "PARTNER1", "programId" to "program-general", "programCode" to "GEN",
            "levelId" to "level-7", "levelCode" to "7", "subjectId" to "PSCI", "status" to 1, "rank" to 1,
            "comingSoon" to 0, "isPremium" to false, "color" to "#6BBAFF", "icon" to "", "iconType" to "",
            "totalLearn" to 1, "totalMastery" to 1, "translate" to mapOf(
                "en" to mapOf("title" to "Plants", "subtitle" to "Grade 7"),
                "km" to mapOf("title" to "រុក្ខជាតិ", "subtitle" to "ថ្នាក់ទី៧"))
        )
    )

    @Before
    fun setUp() {
        apiUrl = StandInServer.start() + "/school"
    }

    @After
    fun tearDown() {
        System.setProperty("tesdopi.schoolApiUrl", apiUrl)
        System.clearProperty("tesdopi.schoolApiData")
    }

    /** A linked student [id] of this user (school SCH1), as the app writes it. */
    private fun addStudent(id: String, studentUid: String, first: String, last: String) {
        db.document("users/$uid/userStudents/$id").set(hashMapOf<String, Any>(
            "id" to id, "userId" to uid, "studentUid" to studentUid, "schoolId" to "PARTNER1",
            "schoolIdUi" to "SCH1", "firstName" to first, "lastName" to last, "activeClassId" to "class-7a",
            "created" to Timestamp.now()
        ))
        TestSupport.idle()
    }

    /** Seed + the school program; a signed-in user whose linked students are [students], the first active. */
    private fun userWith(vararg students: Array<String>, extra: Map<String, Map<String, Any?>> = emptyMap()) {
        TestSupport.resetStore(program + extra)
        uid = TestSupport.signIn(extra = mapOf("activeStudentId" to (students.firstOrNull()?.get(0) ?: "")))
        students.forEach { addStudent(it[0], it[1], it[2], it[3]) }
    }

    /** The school API answers from the test data, where Sokha and Nary have paid (stubs/ holds only unpaid students). */
    private fun paidStudents() = System.setProperty("tesdopi.schoolApiData", "src/test/resources/school-api-paid.json")

    private val sokha = arrayOf("US1", "student-uuid-1001", "Sokha", "Chan")
    private val dara = arrayOf("US2", "student-uuid-1002", "Dara", "Kim")

    private fun nav(): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment).navController

    private fun current() = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment!!

    private fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Main screen, My course tab, then its school button: the dashboard or, with no active student, the login. */
    private fun openSchool() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = screen.get()
        TestSupport.idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.myCourseFragment
        TestSupport.idle()
        activity.findViewById<View>(R.id.btnSchool).performClick()
        TestSupport.idle(500)
    }

    /** The dashboard once the school API has named the active student [name]. */
    private fun dashboard(name: String): View {
        waitFor { (current() as? SchoolFragment)?.view?.let { text(it, R.id.textStudentName) == name } == true }
        TestSupport.idle(500)
        return current().requireView()
    }

    private fun feature(root: View, position: Int) {
        row(root.findViewById(R.id.recyclerViewFeature), position).findViewById<View>(R.id.card).performClick()
        TestSupport.idle()
    }

    /** Taps the first school of the login list and returns its id/passcode sheet. */
    private fun loginSheet(): StudentLoginBottomSheetDialog {
        val login = current() as SchoolLoginFragment
        row(login.requireView().findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.card).performClick()
        TestSupport.idle()
        return activity.supportFragmentManager.findFragmentByTag("StudentLogin") as StudentLoginBottomSheetDialog
    }

    /** Types [id] and [passcode], submits, and returns the message the sheet shows. */
    private fun submit(sheet: StudentLoginBottomSheetDialog, id: String, passcode: String): String {
        val root = sheet.requireView()
        root.findViewById<AppCompatEditText>(R.id.editId).setText(id)
        root.findViewById<AppCompatEditText>(R.id.editPasscode).setText(passcode)
        root.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { root.findViewById<View>(R.id.textErrorMsg).visibility == View.VISIBLE }
        return text(root, R.id.textErrorMsg)
    }

    @Test
    fun linksAStudentWithIdAndPasscodeAndShowsItsDashboard() {
        userWith()
        openSchool()
        // Back from the login returns to My course, not to the school screen that sent the user there
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.idle(500)
        assertEquals(R.id.myCourseFragment, nav().currentDestination!!.id)
        activity.findViewById<View>(R.id.btnSchool).performClick()
        TestSupport.idle(500)
        val sheet = loginSheet()
        val root = sheet.requireView()
        root.findViewById<AppCompatEditText>(R.id.editId).setText("S1001")
        assertEquals(false, root.findViewById<View>(R.id.btnSubmit).isEnabled)
        root.findViewById<AppCompatEditText>(R.id.editPasscode).setText("246810")
        assertEquals(true, root.findViewById<View>(R.id.btnSubmit).isEnabled)
        root.findViewById<View>(R.id.btnSubmit).performClick()

        assertEquals(activity.getString(R.string.school_error_banner_unpaid), text(dashboard("Chan Sokha"), R.id.tvHeaderMessage))
        val students = db.collection("users").document(uid).collection("userStudents").get().result.documents
        assertEquals(1, students.size)
        val student = students[0]
        assertEquals(student.id, db.collection("users").document(uid).get().result.get("activeStudentId"))
        assertEquals(listOf("student-uuid-1001", "PARTNER1", "SCH1", "class-7a", uid), listOf("studentUid", "schoolId",
            "schoolIdUi", "activeClassId", "userId").map { student.get(it) })
        assertEquals(listOf("7A"), student.reference.collection("studentClassrooms").get().result.documents
            .map { it.get("className") })
        val owners = db.collection("userStudentOwners").get().result.documents
        assertEquals(listOf("student-uuid-1001" to uid), owners.map { it.get("studentUid") to it.get("userId") })
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.idle(500)
        assertEquals(R.id.myCourseFragment, nav().currentDestination!!.id)
    }

    @Test
    fun loginRefusesAWrongPasscodeALinkedOrOwnedStudentAndAFailedRequest() {
        userWith(sokha, extra = mapOf("userStudentOwners/O2" to mapOf("studentUid" to "student-uuid-1002",
            "userId" to "another-user", "phoneNumber" to "012345678", "firstName" to "Vuthy", "lastName" to "Lim")))
        openSchool()
        dashboard("Chan Sokha").findViewById<View>(R.id.btnAddStudent).performClick()
        TestSupport.idle()
        val sheet = loginSheet()

        assertTrue(submit(sheet, "S1001", "000000").startsWith("Student ID ឬ Passcode នេះមិនត្រឹមត្រូវទេ!"))
        assertEquals(alreadyLinked, submit(sheet, "S1001", "246810"))
        assertTrue(submit(sheet, "S1002", "135790").contains("0123XX678"))
        db.document("userStudentOwners/O2").update("userId", uid)
        TestSupport.idle()
        assertEquals(alreadyLinked, submit(sheet, "S1002", "135790"))
        // A school API that answers with an HTTP error status, then one that can't be reached
        System.setProperty("tesdopi.schoolApiUrl", "$apiUrl/retired")
        assertEquals("មានបញ្ហាបច្ចេកទេស! សូមព្យាយាមម្ដងទៀត!", submit(sheet, "S1002", "135790"))
        System.setProperty("tesdopi.schoolApiUrl", "http://127.0.0.1:1/school")
        assertEquals("មានបញ្ហាបច្ចេកទេស! សូមព្យាយាមម្ដងទៀត!", submit(sheet, "S1002", "135790"))

        assertEquals(1, db.collection("userStudentOwners").get().result.size())
        assertEquals(1, db.collection("users").document(uid).collection("userStudents").get().result.size())
        assertTrue(current() is SchoolLoginFragment)
    }

    @Test
    fun dashboardShowsTheStudentsClassRecentAndSubjectCoursesAndOpensScores() {
        paidStudents()
        userWith(sokha)
        db.document("users/$uid/userStudents/US1/recentCourses/PC1").set(hashMapOf<String, Any>(
            "id" to "PC1", "classId" to "class-7a", "userId" to uid, "created" to Timestamp.now()))
        openSchool()
        val root = dashboard("Chan Sokha")

        assertEquals("សាលាសាកល្បង", text(root, R.id.textSchoolName))
        assertEquals(View.GONE, root.findViewById<View>(R.id.tvHeaderMessage).visibility)
        assertEquals("7A", root.findViewById<AppCompatSpinner>(R.id.spinner).selectedItem.toString())
        assertEquals(1, root.findViewById<RecyclerView>(R.id.rvRecentCourse).adapter!!.itemCount)
        assertEquals(1, root.findViewById<RecyclerView>(R.id.rvCourseBySubject).adapter!!.itemCount)

        feature(root, 1)
        assertEquals(R.id.studyReportFragment, nav().currentDestination!!.id)
        assertEquals("student-uuid-1001", nav().currentBackStackEntry!!.arguments!!.get("studentUid"))
    }

    @Test
    fun programCoursesOpenBySubjectTabAndStartTheCourseForTheClassAndStudent() {
        paidStudents()
        userWith(sokha)
        openSchool()
        feature(dashboard("Chan Sokha"), 0)
        TestSupport.idle(500)

        val courses = current() as SchoolCourseFragment
        val root = courses.requireView()
        assertEquals("វិទ្យាសាស្ត្រ", root.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
        val page = row(root.findViewById<ViewPager2>(R.id.viewPager2).getChildAt(0) as RecyclerView, 0)
        row(page.findViewById(R.id.recyclerViewCourse), 0).findViewById<View>(R.id.cardView).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        val data = intent.getSerializableExtra("USER_COURSE_DATA") as IntentUserCourse
        assertEquals(listOf("PC1", "class-7a", "US1", "student-uuid-1001", "PARTNER1"),
            listOf(data.courseId, data.classId, data.userStudentId, data.studentUid, data.schoolId))
    }

    @Test
    fun switchingStudentMakesTheTappedAccountActive() {
        userWith(sokha, dara)
        openSchool()
        dashboard("Chan Sokha").findViewById<View>(R.id.btnSwitchStudent).performClick()
        TestSupport.idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("Switch Student") as SwitchStudentBottomSheetDialog
        val accounts = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerViewAccount)
        assertEquals(2, accounts.adapter!!.itemCount)
        // Picking a row confirms at once; the sheet's confirm button is not offered.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.btnConfirm).visibility)
        row(accounts, 1).findViewById<View>(R.id.radioButton).performClick()
        TestSupport.idle()

        assertEquals("US2", db.collection("users").document(uid).get().result.get("activeStudentId"))
        dashboard("Kim Dara")
    }

    @Test
    fun sheetsOpenWhenTheSystemRecreatesTheScreenClose() {
        userWith(sokha, dara)
        openSchool()
        dashboard("Chan Sokha").findViewById<View>(R.id.btnSwitchStudent).performClick()
        TestSupport.idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Switch Student")!!.isAdded)
        activity = screen.recreate().get()
        TestSupport.idle(500)
        assertNull(activity.supportFragmentManager.findFragmentByTag("Switch Student"))

        userWith()
        openSchool()
        loginSheet()
        activity = screen.recreate().get()
        TestSupport.idle(500)
        assertNull(activity.supportFragmentManager.findFragmentByTag("StudentLogin"))
    }

    @Test
    fun featuresFollowTheRoleAndTheStudentsPaymentAndClassStatus() {
        userWith(dara, arrayOf("US3", "student-uuid-1003", "Nary", "Pich"), arrayOf("US4", "staff-uuid-1004", "Sophea", "Meas"),
            extra = mapOf("levels/PL7" to mapOf("schoolId" to "PARTNER1", "status" to 1, "rank" to 1, "grade" to 7,
                "code" to "G7", "translate" to mapOf("en" to mapOf("title" to "Grade 7"), "km" to mapOf("title" to "ថ្នាក់ទី៧")))))
        openSchool()
        var root = dashboard("Kim Dara")
        val unpaid = activity.getString(R.string.school_error_banner_unpaid)
        assertEquals(unpaid, text(root, R.id.tvHeaderMessage))
        assertEquals(View.GONE, root.findViewById<View>(R.id.layoutClasses).visibility)
        feature(root, 0)
        assertEquals(unpaid, ShadowToast.getTextOfLatestToast())
        feature(root, 1)
        assertEquals(unpaid, ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.schoolFragment, nav().currentDestination!!.id)

        // A paid student whose class is inactive (courses closed, scores open) and a teacher (both open).
        paidStudents()
        db.document("users/$uid").update("activeStudentId", "US3")
        root = dashboard("Pich Nary")
        val inactive = activity.getString(R.string.school_error_banner_class_inactive)
        assertEquals(inactive, text(root, R.id.tvHeaderMessage))
        feature(root, 0)
        assertEquals(inactive, ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.schoolFragment, nav().currentDestination!!.id)
        feature(root, 1)
        assertEquals(R.id.studyReportFragment, nav().currentDestination!!.id)

        db.document("users/$uid").update("activeStudentId", "US4")
        nav().popBackStack()
        root = dashboard("Meas Sophea")
        assertEquals(View.GONE, root.findViewById<View>(R.id.tvHeaderMessage).visibility)
        assertEquals("G7", root.findViewById<AppCompatSpinner>(R.id.spinner).selectedItem.toString())
        feature(root, 0)
        assertEquals(R.id.schoolCourseFragment, nav().currentDestination!!.id)
    }

    @Test
    fun dashboardBannersAStudentTheSchoolDoesNotKnowASchoolTheLookUpDoesNotKnowAndAMissingStudentRecord() {
        userWith(arrayOf("US9", "student-uuid-gone", "Gone", "Student"))
        openSchool()
        val root = current().requireView()
        val notFound = activity.getString(R.string.school_error_banner_school_response_error)
        waitFor { text(root, R.id.tvHeaderMessage) == notFound }
        assertEquals(View.GONE, root.findViewById<View>(R.id.layoutClasses).visibility)

        // A school record without its id: getSchoolApiUrl refuses it, and the banner is the missing-uid one.
        db.document("schools/SCH1").let { it.set(it.get().result.data!! - "id") }
        val missing = activity.getString(R.string.school_error_banner_school_missing_student_uid)
        waitFor { text(root, R.id.tvHeaderMessage) == missing }

        db.document("users/$uid").update("activeStudentId", "US-MISSING")
        fun logs() = db.collection("schoolErrorLogs").get().result.documents.map { it.get("type") to it.get("userStudentId") }
        waitFor { logs().size == 2 }
        TestSupport.idle()
        assertEquals(listOf("DATABASE" to "US-MISSING", "DATABASE" to "US9"), logs().sortedBy { it.second.toString() })
    }
}
