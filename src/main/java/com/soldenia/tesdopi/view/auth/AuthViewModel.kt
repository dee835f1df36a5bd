package com.soldenia.tesdopi.view.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import com.soldenia.tesdopi.component.popup.DisableUserPopup
import com.soldenia.tesdopi.component.progress.ProgressDialog
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.model.RegisterData
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.main.MainActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference

/**
 * Subclasses supply goToRegisterNavDirections for their own navigation graph.
 */
abstract class AuthViewModel : ViewModel() {

    open val TAG = "AUTH_VIEW_MODEL"
    open val TOKEN_TAG = "LOG_TOKEN"

    open val firestore = FirestoreRepository()

    // store data from facebook
    var facebookId = ""

    // id of the user login log document.
    // it is needed to keep track of when a login has an error of any kind.
    var userLoginLogDocId = ""

    abstract val goToRegisterNavDirections: NavDirections

    /*
     * this function helps determine if the user should be logged
     * into the main feature of the app or not.
     *
     * if user is valid it goes to the main feature.
     *
     * if user has no document it redirects to the register page.
     *
     */
    fun isAuth(context: Context, view: View) {
        // create loading dialog
        val loadingDialog = ProgressDialog.progressDialog(context)
        loadingDialog.show()
        // get user data
        Log.d(TAG, "listening for user document...")
        firestore.getUser().get().addOnSuccessListener { userDoc ->
            // handling succes listener
            // first, check if user doc exist
            Log.d(TAG, "successful query!")
            if (userDoc != null && userDoc.exists()) {
                Log.d(TAG, "user doc exist!")
                // second, check user status
                val status = (userDoc.get("status") ?: 1).toString().toInt()
                // if user status is disabled
                if (status != 1) {
                    Log.d(TAG, "status != 1")
                    loadingDialog.dismiss()
                    if (!DisableUserPopup(context).isShowing) {
                        DisableUserPopup(context).show()
                    }
                }
                // if user status is ok
                else {
                    Log.d(TAG, "status == 1")
                    // add user device
                    val registerData = RegisterData()
                    registerData.apply {
                        userDevices.appLanguage        = DeviceInfoHelper().appLanguage()
                        userDevices.appVersionCode     = DeviceInfoHelper().appVersionCode().toInt()
                        userDevices.appVersionName     = DeviceInfoHelper().appVersionName()
                        userDevices.deviceId           = DeviceInfoHelper().deviceId(context)
                        // A device language reported by its Khmer name is stored as the code "km".
                        // Other values are stored as returned.
                        userDevices.deviceLanguage     = if (DeviceInfoHelper().deviceLanguage() == "ខ្មែរ") "km" else DeviceInfoHelper().deviceLanguage()
                        userDevices.deviceManufacturer = DeviceInfoHelper().deviceManufacturer()
                        userDevices.deviceModel        = DeviceInfoHelper().deviceModel()
                        userDevices.osVersion          = DeviceInfoHelper().osVersion()
                        userDevices.platform           = DeviceInfoHelper().platform()
                    }
                    // update user device
                    firestore.addUserDevice(registerData).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(exception: Exception) {
                            Log.d(TAG, "failed to add user device")
                            loadingDialog.dismiss()
                            Log.e(TAG, "Failed to save Address!")
                        }
                    }).addOnSuccessListener(object : OnSuccessListener<Void> {
                        override fun onSuccess(p0: Void?) {
                            Log.d(TAG, "successfully added user device")
                            val intent = Intent(context, MainActivity::class.java)
                            loadingDialog.dismiss()
                            context.startActivity(intent)
                            (context as LoginActivity).finish()
                        }
                    })
                    // These run right away, without waiting for the device write to finish.
                    firestore.checkAndUpdateUserTrack("")
                    firestore.checkAndUpdateUserToken(context)
                }
            }
            // if user doc is not exist
            else {
                Log.d(TAG, "user doc not exist!")
                loadingDialog.dismiss()
                // go to register page
                goToRegister(view)
            }
        }.addOnFailureListener { e ->
            // handling failure listener
            loadingDialog.dismiss()
            Log.d(TAG, "get failed with ${e.message}")
            // The error is written to the log document named by userLoginLogDocId, so that id must
            // be set before isAuth runs.
            val errorData = hashMapOf<String, Any>(
                "errorMessage" to "Error listening to user document! reason: ${e.message}"
            )
            updateUserLoginLog(errorData)
        }
    }

    fun getNewUserLoginLogDocRef(): DocumentReference {
        return firestore.getUserLoginLogs().document()
    }

    fun addUserLoginLog(logData: HashMap<String, Any>): Task<Void> {
        return firestore.addUserLoginLog(logData)
    }

    fun updateUserLoginLog(updateData: HashMap<String, Any>): Task<Void> {
        return firestore.updateUserLoginLog(userLoginLogDocId, updateData)
    }

    fun initUserInDatabase(): Task<Void> {
        // facebookId must be filled in before this is called.
        return firestore.initUserInDatabase(facebookId)
    }

    fun goToRegister(view: View) {
        val navDirections = goToRegisterNavDirections
        // navigate throws IllegalArgumentException when the current destination has no such
        // action, for example on a second call after navigating. It is swallowed, so repeat calls
        // do nothing.
        try {
            view.findNavController().navigate(navDirections)
        } catch (e: java.lang.IllegalArgumentException) {}
    }

}
