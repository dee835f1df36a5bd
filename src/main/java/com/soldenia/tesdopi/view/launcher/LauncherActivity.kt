/*
 * Runs the launch screen: it picks up a deep-link path, applies the saved language, checks a
 * Firestore document for required or optional updates, and then starts the splash animation and
 * auth check. onCreate stores the "path" extra as payload and sets the locale. Each onStart runs
 * checkForUpdate, whose listeners choose a forced dialog, an optional dialog or a direct call to
 * animateIcon. animateIcon passes mAuth and payload to the view model's isAuth. A skipped optional
 * version is kept in SharedPreferences so the same release is not offered twice.
 */
package com.soldenia.tesdopi.view.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.AppUpdate
import com.soldenia.tesdopi.repository.FirebaseAnalytics
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LauncherActivity : BaseActivity() {

    private lateinit var viewModel: LauncherActivityViewModel
    private lateinit var mAuth: FirebaseAuth
    /**
     * The "path" extra from a fresh launch intent, or null; it is only read later by animateIcon,
     * which forwards it to isAuth.
     */
    private var payload: String? = null
    val TAG = "LauncherActivity"

    companion object {
        fun newInstance(): LauncherActivity {
            return LauncherActivity()
        }
    }

    /**
     * Used only by signOut to clear the analytics user id.
     */
    private val firebaseAnalytics =
        FirebaseAnalytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        mAuth = FirebaseAuth.getInstance()
        viewModel = ViewModelProvider(this).get(LauncherActivityViewModel::class.java)

        // The intent used to launch this activity
        val intent = intent

        // Checking if our app was opening from recent apps
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // Only fresh launches read extras; a launch from recents redelivers the original
            // intent, whose path would be acted on a second time.
            if (intent.extras != null) {
                val extras = intent.extras
                payload = extras!!.getString("path")
                Log.d(TAG, "payload : $payload")
            }
        }
        setAppLanguage()
    }

    /**
     * Runs on every start, so coming back from the background queries the update document again
     * and may show a dialog again.
     */
    override fun onStart() {
        super.onStart()
        // check for force update or optional update before auth
        checkForUpdate()
    }

    /**
     * Reads SETTING_LANGUAGE from SP_SETTING, falling back to "km" when no value was saved, and
     * applies it through LocaleHelper before any update dialog is built.
     */
    private fun setAppLanguage() {
        val sharedPreferences =
            applicationContext.getSharedPreferences("SP_SETTING", Context.MODE_PRIVATE)
        val pLanguage = sharedPreferences.getString("SETTING_LANGUAGE", "km")
        LocaleHelper.getInstance().setLocale(this, pLanguage!!)
    }

    /**
     * Makes the splash container visible, plays its entry animation, then asks the view model to
     * resolve auth. If isAuth returns null nothing is observed; when its LiveData emits false the
     * exit animation plays on the same container.
     */
    private fun animateIcon() {
        Log.d(TAG, "animateIcon...")
        findViewById<LinearLayout>(R.id.linearAnimate).visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(this, R.anim.splash_in)
        findViewById<LinearLayout>(R.id.linearAnimate).startAnimation(anim)

        viewModel!!.isAuth(this, mAuth, payload)?.observe(this, Observer {
            if (!it) {
                Log.d(TAG, "isAuth : !isProgress")
                val animOut = AnimationUtils.loadAnimation(this, R.anim.splash_out)
                findViewById<LinearLayout>(R.id.linearAnimate).startAnimation(animOut)
            }
        })

    }

    /**
     * Deletes the instance ID on a GlobalScope coroutine, because that call blocks, and does not
     * wait for it. It then signs out of Firebase Auth, clears the analytics and Crashlytics user
     * ids, and recreates the activity so the launch flow starts over from onCreate.
     */
    fun signOut(){
        Log.d(TAG, "...signOut...")
        GlobalScope.launch {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
                Log.d("LOG_TOKEN", "tried to delete instance Id")
            } catch (e: IOException) {
                Log.d("LOG_TOKEN", "error deleting instance Id. error: $e")
                e.printStackTrace()
            }

        }

        FirebaseAuth.getInstance().signOut()
        firebaseAnalytics.setUserId(null)
        FirebaseCrashlytics.getInstance().setUserId("")
        recreate()
    }

    // checks if app been set force update or optional update
    private fun checkForUpdate() {
        val mFirestore = FirestoreRepository()
        // Firestore Task listeners added without an executor run on the main thread, which lets
        // them build and show dialogs directly.
        mFirestore.getAppUpdate().get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot != null) {
                    Log.d(TAG, "App update data: " + documentSnapshot.data)
                    try {
                        val appUpdate =
                            documentSnapshot.toObject(AppUpdate::class.java)
                        // toObject returns null when the document does not exist, which leads to
                        // the else branch that continues straight to animateIcon.
                        if (appUpdate != null) {
                            // Force is checked before optional. Example: minCode 12 with installed
                            // 10 forces an update. minCode 8, latestCode 15, installed 10 and
                            // skipped 0 offers the optional dialog. If the skipped version is 15
                            // or the installed code is 15, the flow goes straight to animateIcon.
                            Log.d(TAG, "appUpdate != null")
                            // force update
                            if (appUpdate.minCode > DeviceInfoHelper().appVersionCodeAsInt()) {
                                Log.d(TAG, "Force Update needed!")
                                // Show user a dialog to update app
                                val builder =
                                    AlertDialog.Builder(this@LauncherActivity)
                                        .setTitle(getString(R.string.updates_force_update_title))
                                        .setMessage(getString(R.string.updates_force_update_message))
                                        .setPositiveButton(getString(R.string.updates_force_update_positive_button)) { _, _ ->
                                            // If if user confirms update
                                            launchPlayStore()
                                            // Removing the task after opening the store keeps the
                                            // outdated build from resuming when the user returns.
                                            finishAndRemoveTask()
                                        }
                                        .setCancelable(false)
                                // setCancelable(false) blocks back presses and outside taps, and
                                // the only button is the positive one, so this dialog ends only by
                                // going to the store.
                                val alertDialog = builder.create()
                                alertDialog.show()
                            } else if (appUpdate.latestCode > DeviceInfoHelper().appVersionCodeAsInt() && appUpdate.latestCode > getLatestSkippedVersion()) {
                                // check for optional update
                                Log.d(TAG, "Optional Update needed!")
                                // Show user a dialog to update app
                                val builder =
                                    AlertDialog.Builder(this@LauncherActivity)
                                        .setTitle(getString(R.string.updates_optional_update_title))
                                        .setMessage(getString(R.string.updates_optional_update_message))
                                        .setPositiveButton(getString(R.string.updates_optional_update_positive_button)) { _, _ ->
                                            // If if user confirms update
                                            // go to playstore to update
                                            launchPlayStore()
                                        }
                                        .setNegativeButton(getString(R.string.updates_optional_update_negative_button)) { dialog, _ ->
                                            // If if user cancels update
                                            dialog.dismiss()
                                            // continue to main activity
                                            animateIcon()
                                        }
                                        .setNeutralButton(getString(R.string.updates_optional_update_neutral_button)) { dialog, _ ->
                                            // if user wants to skip for this version update
                                            dialog.dismiss()
                                            // save the skipped version code to preference
                                            saveLatestSkippedVersionToSP(appUpdate.latestCode)
                                            // continue to main activity
                                            animateIcon()
                                        }
                                        .setCancelable(true)
                                // Skip stores latestCode, so the optional dialog comes back only
                                // once a larger latestCode is published. Later only dismisses it,
                                // so the dialog is offered again on the next start.
                                val alertDialog = builder.create()
                                alertDialog.show()
                            } else {
                                // no need update
                                animateIcon()
                            }
                        } else {
                            Log.d(TAG, "appUpdate == null")
                            animateIcon()
                        }
                    } catch (e: RuntimeException) {
                        // Firestore's toObject throws a RuntimeException when fields can't be
                        // mapped onto AppUpdate; startup then continues without an update
                        // decision.
                        Log.d(TAG, "error deserializing app update document!")
                        animateIcon()
                    }
                } else {
                    Log.d(TAG, "Can't find app update document!")
                }
            }
            .addOnFailureListener { e ->
                Log.d(TAG, "error getting app update document! reason: ", e)
                // A failed read, such as a network or permission error, also continues startup, so
                // the update check does not hold up launch.
                animateIcon()
            }
    }

    // go to playstore
    fun launchPlayStore() {
        // Builds the store details URL from this app's package name. setPackage limits the intent
        // to the Play Store app, and startActivity throws ActivityNotFoundException when no such
        // app is installed.
        val path = "http://play.google.com/store/apps/details?id=$packageName"
        Log.d(TAG, "path: $path")
        val intent =
            Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(path)
        intent.setPackage("com.android.vending")
        startActivity(intent)
    }

    /**
     * apply writes to disk asynchronously; getLatestSkippedVersion reads the same file and key,
     * and the in-memory value is visible to it at once.
     */
    fun saveLatestSkippedVersionToSP(version: Int) {
        val sp =
            applicationContext.getSharedPreferences("SP_APP_INFO", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("APP_INFO_LATEST_SKIPPED_VERSION", version)
        editor.apply()
    }

    /**
     * Returns 0 when nothing was skipped, so the skip test in checkForUpdate passes for any
     * latestCode above 0.
     */
    fun getLatestSkippedVersion(): Int {
        val sp =
            applicationContext.getSharedPreferences("SP_APP_INFO", Context.MODE_PRIVATE)
        return sp.getInt("APP_INFO_LATEST_SKIPPED_VERSION", 0)
    }

}
