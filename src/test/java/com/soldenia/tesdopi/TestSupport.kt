package com.soldenia.tesdopi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.view.main.MainActivity
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Shared steps of the tests: seeded store, a signed-in user, the main looper, started activities. */
object TestSupport {
    val seed: String = File(System.getProperty("tesdopi.seed") ?: "stubs/seed.json").readText()

    /** Empties the store and the Auth accounts (signs out), and loads the seed plus [extra] documents (path -> fields). */
    fun resetStore(extra: Map<String, Map<String, Any?>> = emptyMap()) {
        val json = JSONObject(seed)
        extra.forEach { (path, fields) -> json.put(path, JSONObject(fields)) }
        FirebaseAuth.getInstance().resetForTests()
        FirebaseFirestore.resetForTests(json.toString())
    }

    /** Signs a Facebook stand-in user in and gives it a complete profile; returns its uid. */
    fun signIn(premium: Boolean = false, extra: Map<String, Any?> = emptyMap()): String {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("tester"))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseFirestore.getInstance().collection("users").document(uid).set(
            hashMapOf<String, Any?>(
                "id" to uid, "firstName" to "Dara", "lastName" to "Sok", "avatar" to "avatar_type_one",
                "avatarType" to "png", "grade" to 7, "birthDate" to 2010, "levelId" to "L7", "role" to 0,
                "isPremium" to premium, "isTrial" to false, "totalCoin" to 5, "status" to 1
            ) + extra
        )
        idle()
        return uid
    }

    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (millis > 0) looper.idleFor(Duration.ofMillis(millis)) else looper.idle()
        Thread.sleep(20)
        looper.idle()
    }

    /** Starts the activity that [from] asked for last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T = launch(from, type).get()

    /** As [follow], keeping the controller that recreates the activity as the system would. */
    fun <T : Activity> launch(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity
            ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        check(intent.component!!.className == type.name) { "started ${intent.component!!.className}" }
        val controller = Robolectric.buildActivity(type, intent).setup()
        idle()
        return controller
    }

    /** Clicks row [position] of [list] (e.g. in a popup), laying the list out tall enough to hold it. */
    fun clickRow(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        list.layout(0, 0, 1000, 100000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }
}

/** The views under (and including) this one that carry [id]. */
@Suppress("UNCHECKED_CAST")
fun <T : View> View.all(id: Int): List<T> =
    (if (this.id == id) listOf(this as T) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all<T>(id) } } ?: emptyList())

/** The fragment shown in MainActivity's navigation host. */
fun MainActivity.fragment(): Fragment =
    supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.last()

/** A document's fields in the store, empty when it does not exist. */
fun doc(path: String): Map<String, Any?> =
    FirebaseFirestore.getInstance().document(path).get().result.data ?: emptyMap()

/** Runs the main looper until [done] holds, for work that answers on other threads (OkHttp, the stand-in server). */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        TestSupport.idle(50)
        if (done()) return
    }
    throw AssertionError("timed out")
}
