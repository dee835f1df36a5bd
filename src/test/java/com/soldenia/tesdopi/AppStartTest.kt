/*
 * Runs a cold start under Robolectric. It takes the launch intent the package manager gives for
 * the app and builds that activity. It then keeps building whichever activity the current screen
 * started, until none is pending. The final screen's decor view is drawn into a PNG, and its class
 * name is printed and asserted to be OnboardingActivity.
 */
package com.soldenia.tesdopi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: launches the app from the manifest's launcher entry on the seeded store, follows the
 * screens it opens, writes target/start.png and prints the activity it reaches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun startsFromTheLauncherEntryAndReachesOnboarding() {
        TestSupport.resetStore()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(Activity::class.java), launch).setup().get()
        TestSupport.idle(3000)
        // nextStartedActivity removes each intent it returns, so the loop stops at the first
        // screen that has started nothing further.
        while (true) {
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className)
                .asSubclass(Activity::class.java), next).setup().get()
            TestSupport.idle(3000)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The system property tesdopi.screenshot overrides the output path. Without it the file
        // goes to target/start.png, relative to the working directory.
        File(System.getProperty("tesdopi.screenshot", "target/start.png")).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Reached: ${activity.javaClass.name}")
        assertEquals("com.soldenia.tesdopi.view.onboarding.OnboardingActivity", activity.javaClass.name)
    }
}
