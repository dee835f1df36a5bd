/*
 * Routes the app at launch and syncs cached account data. With no signed-in Firebase user, a
 * first-run preference flag chooses onboarding or login. With a signed-in user, the user's
 * Firestore document is read asynchronously: its coin count and newest plan status are copied into
 * local preferences, and the user is sent to the main screen, a notification detail stack or
 * registration, or is signed out. isAuth is the entry point and returns a progress LiveData at
 * once, before the listeners run, and most branches set it back to false. Each navigation path
 * casts the passed context to LauncherActivity and finishes it, so that activity must be the
 * caller.
 */
package com.soldenia.tesdopi.view.launcher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.repository.FacebookAnalytics
import com.soldenia.tesdopi.repository.FirebaseAnalytics
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.notification.NotificationActivity
import com.soldenia.tesdopi.view.notification.NotificationDetailActivity
import com.soldenia.tesdopi.view.onboarding.OnboardingActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query

class LauncherActivityViewModel : ViewModel() {
    val TAG = "LAUNCHER_VIEW_MODEL"
    val firestore = FirestoreRepository()
    private val firebaseAnalytics = FirebaseAnalytics()
    /**
     * The same LiveData is returned by every isAuth call, and each call first sets it to true.
     */
    private var isProgress = MutableLiveData<Boolean>()

    fun isAuth(context: Context, mAuth: FirebaseAuth, payload: String?): LiveData<Boolean> {
        isProgress.value = true
        if (mAuth.currentUser == null) {
            Log.d(TAG, "mAuth.currentUser == null")
            // The flag defaults to false when the key is absent, so the first launch goes to
            // onboarding after storing true, and every later signed-out launch goes to login.
            val sharedPreferences = context.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
            val Edit = sharedPreferences!!.edit()
            val isFirstStart = sharedPreferences.getBoolean("FIRST_TIME_ONBOARDING", false)
            when (isFirstStart) {
                true -> {
                    goToLoginScreen(context)
                    isProgress.value = false
                }
                false -> {
                    Edit.putBoolean("FIRST_TIME_ONBOARDING", true)
                    // apply writes the flag asynchronously, so the onboarding screen is started
                    // without waiting for the disk write.
                    Edit.apply()
                    goToOnboardingScreen(context)
                    isProgress.value = false
                }
            }
        } else {
            Log.d(TAG, "mAuth.currentUser != null")
            // The remaining routing happens inside these callbacks, after isAuth has already
            // returned the LiveData.
            firestore.getUser().get().addOnSuccessListener { document ->
                Log.d(TAG, "found user document!")
                if (document.exists()) {
                    try {
                        val user = document.toObject(User::class.java)
                        // The document id is not one of the mapped fields, so it is copied onto
                        // the object for the coin analytics event that uses user.id.
                        user?.id = document.id
                        if (user != null) {
                            // Both syncs start before the profile check, so they also run for
                            // users who are then sent to registration.
                            checkAndUpdateUserCoin(context, user)
                            checkAndUpdatePaymentStatus(context)
                            Log.d(TAG, "user != null")
                            // A profile counts as complete only when avatar and both names are
                            // non-empty, grade is not -1 and birthDate is not 0; for example,
                            // grade -1 sends the user to registration.
                            if (user.avatar.isNotEmpty() && user.firstName.isNotEmpty() && user.lastName.isNotEmpty() && user.grade != -1 && user.birthDate != 0) {
                                Log.d(TAG, "User is trial: " + user.isTrial)
                                Log.d(TAG, "User is premium: " + user.isPremium)
                                Log.d(TAG, "user document have sufficient info")
                                // Without a notification payload go to the main screen, otherwise open the notification detail
                                if (payload.isNullOrEmpty()) {
                                    // Integer.parseInt throws NumberFormatException, a
                                    // RuntimeException, for a non-numeric version code, which
                                    // lands in the catch below and signs the user out.
                                    val params = hashMapOf("appVersionCode" to Integer.parseInt(DeviceInfoHelper().appVersionCode()), "appVersionName" to DeviceInfoHelper().appVersionName(), "created" to FieldValue.serverTimestamp())
                                    updateUserAppVersion(DeviceInfoHelper().deviceId(context), params)
                                    firestore.checkAndUpdateUserTrack("")
                                    firestore.checkAndUpdateUserToken(context)
                                    val mainActivity = Intent(context, MainActivity::class.java)
                                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // Starting from the application context requires
                                    // FLAG_ACTIVITY_NEW_TASK, which is set just above.
                                    context.getApplicationContext().startActivity(mainActivity)
                                    (context as LauncherActivity).finish()
                                    isProgress.value = false
                                } else {
                                    val notificationActivity = Intent(context, NotificationActivity::class.java)
                                    notificationActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    val detailActivity = Intent(context, NotificationDetailActivity::class.java)
                                    detailActivity.putExtra("NOTIFICATION_PATH", payload)
                                    // startActivities places the notification list beneath the
                                    // detail screen, so pressing back from the detail returns to
                                    // the list rather than closing the app.
                                    context.getApplicationContext().startActivities(arrayOf(notificationActivity, detailActivity))
                                    (context as LauncherActivity).finish()
                                    isProgress.value = false
                                }
                            } else {
                                Log.d(TAG, "user document have missing info... (ie, firstName, etc)")
                                goToRegistrationScreen(context)
                            }
                        } else {
                            Log.d(TAG, "user == null")
                            isProgress.value = false
                            (context as LauncherActivity).signOut()
                        }
                    } catch (e: RuntimeException) {
                        // Any RuntimeException from mapping the document or from the work above
                        // signs the user out instead of navigating.
                        Log.d(TAG, "errror deserializing user document! reason: ${e.message}")
                        isProgress.value = false
                        (context as LauncherActivity).signOut()
                    }
                } else {
                    // A signed-in account without a user document is treated as unregistered.
                    goToRegistrationScreen(context)
                    isProgress.value = false
                }
            }.addOnFailureListener { exception ->
                Log.d(TAG, "cannot find user document! reason: ", exception)
                // A failed read is handled like a bad document: progress stops and the user is
                // signed out.
                isProgress.value = false
                (context as LauncherActivity).signOut()
            }
        }
        return isProgress
    }

    /**
     * This differs from goToLoginScreen only in the isRegister extra, true here and false there.
     */
    private fun goToRegistrationScreen(context: Context) {
        val loginActivity = Intent(context, LoginActivity::class.java)
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        loginActivity.putExtra("isRegister", true)
        context.getApplicationContext().startActivity(loginActivity)
        (context as LauncherActivity).finish()
    }

    private fun goToOnboardingScreen(context: Context) {
        val onboardingActivity = Intent(context, OnboardingActivity::class.java)
        onboardingActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.getApplicationContext().startActivity(onboardingActivity)
        (context as LauncherActivity).finish()
    }

    private fun goToLoginScreen(context: Context) {
        val loginActivity = Intent(context, LoginActivity::class.java)
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        loginActivity.putExtra("isRegister", false)
        context.getApplicationContext().startActivity(loginActivity)
        (context as LauncherActivity).finish()
    }

    /**
     * Callers ignore the returned Task, so a failed version write does not affect routing.
     */
    private fun updateUserAppVersion(docId: String, versionInfo: HashMap<String, Any>): Task<Void> {
        return firestore.updateUserAppVersion(docId, versionInfo)
    }

    /**
     * Reads the user's newest plan and, when its derived status differs from the cached one,
     * stores it and reports it to both analytics services.
     */
    private fun checkAndUpdatePaymentStatus(context: Context) {
        var userPlan: UserPlan? = null
        val analytics = FacebookAnalytics(context)
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("SP_USER_INFO", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // A missing cached status reads as an empty string, so the first successful plan read
        // always counts as a change.
        var spPaymentStatus: String? = sharedPreferences.getString("USER_INFO_USER_PAYMENT_STATUS", "")
        val spCoin: Int = sharedPreferences.getInt("USER_INFO_USER_TOTAL_COIN", 0)

        // Starting from the cached value lets a status-1 plan with a null price keep the current
        // status.
        var dbPaymentStatus: String? = spPaymentStatus.toString()
        Log.d(TAG, "$dbPaymentStatus + 1")
        // Ordering by endDate descending with limit 1 means the loop below runs at most once, and
        // an empty result leaves the cache unchanged.
        firestore
                .getUserPlans()
                .whereEqualTo("userId", firestore.userId())
                .orderBy("endDate", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener { result ->
                    for (document in result) {
                        if (document.exists()) {
                            try {
                                userPlan = document.toObject(UserPlan::class.java)
                                // Status 1 with amount above 0 gives premium; status 1 with amount
                                // 0 or a null amount gives trial; any other status, or a plan that
                                // failed to map to null, gives expired. For example, status 1 with
                                // amount 0 yields trial.
                                dbPaymentStatus = when {
                                    userPlan?.status == 1 -> when {
                                        userPlan?.price == null -> dbPaymentStatus
                                        userPlan?.price?.amount?.let { it > 0 } == true -> {
                                            Log.d(TAG, "User payment status: premium")
                                            "premium"
                                        }
                                        else -> {
                                            Log.d(TAG, "User payment status: trial")
                                            "trial"
                                        }
                                    }
                                    else -> {
                                        Log.d(TAG, "User payment status: expired")
                                        "expired"
                                    }
                                }
                                // Writing and logging only on change keeps repeated launches with
                                // the same plan from sending duplicate analytics events.
                                if (spPaymentStatus != dbPaymentStatus) {
                                    editor.putString("USER_INFO_USER_PAYMENT_STATUS", dbPaymentStatus).also { spPaymentStatus = dbPaymentStatus }
                                    Log.d(TAG, "Info update from cloud")
                                    firebaseAnalytics.updateUserPaymentStatusUserProperty(dbPaymentStatus!!)
                                    analytics.logUserPaymentStatusEvent(dbPaymentStatus!!, firestore.userId())
                                    Log.d(TAG, "Successfully logged payment status")
                                }
                            } catch (e: RuntimeException) {
                                Log.d(TAG, "error serializing userPlan! reason: ", e)
                            }
                        } else {
                            userPlan = null
                            Log.d(TAG, "Plan is null: " + (userPlan == null))
                        }

                        // Committing inside the loop saves any status written above; with nothing
                        // written, apply has no effect.
                        editor.apply()
                    }
                }
                .addOnFailureListener { exception ->
                    Log.w(TAG, "Error getting documents: ", exception)
                }
    }

    /**
     * Syncs the document's coin total into preferences and logs an analytics event when it differs
     * from the cached number.
     */
    private fun checkAndUpdateUserCoin(context: Context, user: User) {
        val analytics = FacebookAnalytics(context)
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("SP_USER_INFO", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The default of 0 means that a user whose document holds 0 coins and who has no cached
        // value produces no event.
        val spCoin: Int = sharedPreferences.getInt("USER_INFO_USER_TOTAL_COIN", 0)

        val userCoin = user.totalCoin
        if (spCoin != userCoin) {
            analytics.logUpdateCoinEvent(userCoin!!, user.id!!)
            editor.putInt("USER_INFO_USER_TOTAL_COIN", userCoin)
        }
        // apply runs even when nothing was put, which leaves preferences unchanged.
        editor.apply()
    }

}
