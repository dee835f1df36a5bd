/*
 * Robolectric tests for the notification list and detail screens, push messages arriving through
 * the messaging service, taps on pushes, the launcher's notification route and the stored device
 * token. The tests write notification documents either under the user's userNotifications or in
 * the shared notificationReleases collection, start activities with intents, and read the nested
 * group and row lists back as plain title and time strings. An English language setting is written
 * before each test, so the expected group titles and relative times are English. The expected
 * lists also contain a "Welcome" row dated 01/01/2026, which none of these tests writes and which
 * is present after resetStore.
 */
package com.soldenia.tesdopi

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.soldenia.tesdopi.service.MyFirebaseMessagingService
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.soldenia.tesdopi.view.launcher.LauncherActivity
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.notification.NotificationActivity
import com.soldenia.tesdopi.view.notification.NotificationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.util.Date

/** Reading notifications, receiving and opening a push, the device token. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = FirebaseFirestore.getInstance()
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun english() {
        // commit() writes synchronously, so the language is stored before any activity starts.
        app.getSharedPreferences("SP_SETTING", Context.MODE_PRIVATE).edit().putString("SETTING_LANGUAGE", "en").commit()
    }

    /**
     * A timestamp the given number of milliseconds before now; ago(60_000), for example, is
     * expected to display as "1 minute ago".
     */
    private fun ago(millis: Long) = Timestamp(Date(System.currentTimeMillis() - millis))

    /**
     * Active (status 1) general-topic notification with one English translation, with a body and
     * description derived from the title; entries in fields replace the defaults of the same key,
     * because the right-hand map wins in Map plus.
     */
    private fun notification(path: String, title: String, created: Timestamp?, fields: Map<String, Any?> = emptyMap()) =
        store.document(path).set(
            hashMapOf<String, Any?>(
                "created" to created, "status" to 1, "topic" to "general", "icon" to "", "iconType" to "",
                "translate" to hashMapOf("en" to hashMapOf("title" to title, "body" to "$title body",
                    "description" to "$title description", "image" to "", "video" to ""))
            ) + fields
        )

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T {
        // setClass changes the passed intent itself so that it targets the type, and setup() takes
        // the activity through resume.
        val activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * The path may be null, which is how the missing-path case is started.
     */
    private fun detail(path: String?) =
        start(NotificationDetailActivity::class.java, Intent().putExtra("NOTIFICATION_PATH", path))

    /** Group titles with their rows' titles and times, as shown. */
    private fun shown(activity: NotificationActivity): List<Pair<String, List<String>>> {
        val groups = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Both levels are laid out first, because view holders exist only for positions that have
        // been laid out.
        layOut(groups)
        return (0 until groups.adapter!!.itemCount).map { g ->
            val group = groups.findViewHolderForAdapterPosition(g)!!.itemView
            val rows = group.findViewById<RecyclerView>(R.id.recyclerView)
            layOut(rows)
            group.findViewById<TextView>(R.id.tvTitle).text.toString() to (0 until rows.adapter!!.itemCount).map {
                val row = rows.findViewHolderForAdapterPosition(it)!!.itemView
                row.findViewById<TextView>(R.id.title).text.toString() + " / " + row.findViewById<TextView>(R.id.time).text
            }
        }
    }

    private fun layOut(list: RecyclerView) {
        // The width is exactly 1000 and the height at most 5000, and layout then uses the measured
        // height, so every row that fits in 5000 px is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
    }

    /** Opens the list and the detail the app started together; returns the detail. */
    private fun openStartedNotificationScreens(): NotificationDetailActivity {
        // Takes the next two activity starts recorded on the application and keys them by class
        // name, so their order does not matter; the assertion requires exactly the list and the
        // detail screens.
        val started = listOf(shadowOf(app).nextStartedActivity, shadowOf(app).nextStartedActivity)
            .associateBy { it.component!!.className }
        assertEquals(setOf(NotificationActivity::class.java.name, NotificationDetailActivity::class.java.name), started.keys)
        // The list is started before the detail, each from its own recorded intent.
        start(NotificationActivity::class.java, started.getValue(NotificationActivity::class.java.name))
        return start(NotificationDetailActivity::class.java, started.getValue(NotificationDetailActivity::class.java.name))
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun notificationButtonListsNotificationsAndOpensOne() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        notification("users/$uid/userNotifications/UN1", "Your streak", ago(60_000))
        val main = start(MainActivity::class.java)
        TestSupport.idle(1000)
        main.findViewById<View>(R.id.btnNotification).performClick()
        val list = TestSupport.follow(main, NotificationActivity::class.java)

        // The one-minute-old notification goes under Today, and the Welcome row goes under Old
        // with its full date.
        assertEquals(listOf("Today" to listOf("Your streak / 1 minute ago"), "Old" to listOf("Welcome / 01/01/2026")), shown(list))

        val row = list.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        // Tapping the row's clickable frame must open the detail with that notification's title,
        // description and relative time.
        row.findViewById<FrameLayout>(R.id.clickable).performClick()
        val detail = TestSupport.follow(list, NotificationDetailActivity::class.java)
        assertEquals("Your streak", detail.text(R.id.tv_title))
        assertEquals("Your streak description", detail.text(R.id.tv_description))
        assertEquals("1 minute ago", detail.text(R.id.tv_time))
    }

    @Test
    fun notificationsAreGroupedByAgeNewestFirst() {
        TestSupport.resetStore()
        val uid = TestSupport.signIn()
        // Six days ago still belongs to This Week, and seven days ago falls into Old.
        notification("users/$uid/userNotifications/UN1", "Six days", ago(6 * day))
        notification("users/$uid/userNotifications/UN2", "Seven days", ago(7 * day))
        // A notification with a null created time is expected to be left out of the list.
        notification("users/$uid/userNotifications/UN3", "Undated", null)
        notification("notificationReleases/N2", "Now", Timestamp.now())
        // Status 0 is expected to hide this release, even though it is dated now.
        notification("notificationReleases/N3", "Withdrawn", Timestamp.now(), mapOf("status" to 0))
        val list = start(NotificationActivity::class.java)

        assertEquals(
            listOf(
                "Today" to listOf("Now / Just now"),
                "This Week" to listOf("Six days / 6 days ago"),
                "Old" to listOf("Seven days / 7 days ago", "Welcome / 01/01/2026")
            ),
            shown(list)
        )
    }

    @Test
    fun detailShowsAVideoFromTheLookUpAndReportsAMissingPath() {
        StandInServer.start()
        TestSupport.resetStore()
        TestSupport.signIn()
        notification("notificationReleases/N2", "Video", Timestamp.now(), mapOf("translate" to hashMapOf("en" to
            hashMapOf("title" to "Video", "description" to "", "image" to "", "video" to "100000001"))))
        val detail = detail("notificationReleases/N2")
        // The detail must show the video layout with its duration, 3:05, read from the video
        // lookup.
        waitFor { detail.text(R.id.textVideoDuration) == "3:05" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.video_layout).visibility)

        // Tapping the media area must add exactly one child view to the container.
        detail.findViewById<View>(R.id.mediaContainer).performClick()
        assertEquals(1, detail.findViewById<FrameLayout>(R.id.mediaContainer).childCount)

        // With no path the detail hides its layout and shows an error toast.
        val none = detail(null)
        assertEquals(View.GONE, none.findViewById<View>(R.id.layout_notification).visibility)
        assertEquals("error getting notification!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushIsShownOnTheGeneralChannelAndItsTapOpensItsOwnNotification() {
        TestSupport.resetStore()
        TestSupport.signIn()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The push carries only a path; the detail later shows the stored document's description,
        // not this body, so its content comes from the store.
        service.onMessageReceived(RemoteMessage("Welcome", "New math lessons are ready.", mapOf("path" to "notificationReleases/N1")))
        Thread.sleep(5)
        notification("notificationReleases/N2", "Later news", ago(0))
        // A second push for another release must not replace the first one's shown notification.
        service.onMessageReceived(RemoteMessage("Later news", "", mapOf("path" to "notificationReleases/N2")))

        val manager = app.getSystemService(NotificationManager::class.java)
        // The service must create GENERAL_CHANNEL with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("GENERAL_CHANNEL").importance)
        // single fails unless exactly one shown notification has the title Welcome.
        val shownPush = shadowOf(manager).allNotifications.single { it.extras.getString("android.title") == "Welcome" }
        assertEquals("GENERAL_CHANNEL", shownPush.channelId)
        assertEquals("Welcome", shownPush.extras.getString("android.title"))

        // Sending the content intent must start both the list and the detail for N1.
        shownPush.contentIntent.send()
        val detail = openStartedNotificationScreens()
        assertEquals("Welcome", detail.text(R.id.tv_title))
        assertEquals("Grade 7 math has a new course.", detail.text(R.id.tv_description))
    }

    @Test
    fun pushTappedWhileClosedOpensTheNotificationThroughTheLauncher() {
        TestSupport.resetStore()
        TestSupport.signIn()
        // A path extra given to the launcher, as when a push is tapped while the app is closed,
        // must lead to the list and detail for that notification.
        val launcher = start(LauncherActivity::class.java, Intent().putExtra("path", "notificationReleases/N1"))
        TestSupport.idle(3000)
        val detail = openStartedNotificationScreens()
        assertEquals("Welcome", detail.text(R.id.tv_title))
        // The launcher finishes itself after handing off.
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun deviceTokenIsSavedAtSignInAndKeptCurrentAtStart() {
        val uid = "phone-85512345678"
        TestSupport.resetStore(mapOf("users/$uid" to mapOf("id" to uid, "firstName" to "Dara", "lastName" to "Sok",
            "avatar" to "avatar_type_one", "grade" to 7, "birthDate" to 2010, "role" to 0, "status" to 1, "totalCoin" to 0)))
        FirebaseAuth.getInstance().resetForTests(uid)
        val login = start(LoginActivity::class.java, Intent().putExtra("isRegister", false))
        // Phone login: choose phone, enter the number, tap login, then enter the code reported as
        // last sent.
        login.findViewById<View>(R.id.btnLoginPhone).performClick()
        TestSupport.idle()
        login.findViewById<EditText>(R.id.editPhoneNumber).setText("012345678")
        login.findViewById<View>(R.id.btnLogin).performClick()
        TestSupport.idle()
        login.findViewById<EditText>(R.id.editTextCode).setText(PhoneAuthProvider.getLastSentCode())
        TestSupport.idle()
        val tokens = store.collection("notificationTokens")
        // After sign-in there is exactly one token document, holding this user's id and the
        // current instance token.
        assertEquals(uid, tokens.get().result.documents.single().get("userId"))
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result.token, tokens.get().result.documents.single().get("token"))

        // Deleting the instance id changes the token, and the next start through the launcher must
        // update the single stored document instead of adding another one.
        FirebaseInstanceId.getInstance().deleteInstanceId()
        start(LauncherActivity::class.java)
        TestSupport.idle(3000)
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result.token, tokens.get().result.documents.single().get("token"))
    }
}
