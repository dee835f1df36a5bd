/*
 * Saves a new user and their device record through the Firestore repository while a progress
 * dialog covers the screen. On success it updates the user's track and token, then opens the main
 * screen. The dialog is dismissed on both outcomes. The success path casts the context to
 * LoginActivity to finish it, so callers must pass that activity.
 */
package com.soldenia.tesdopi.view.auth

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import com.soldenia.tesdopi.component.progress.ProgressDialog
import com.soldenia.tesdopi.model.UserDevices
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.main.MainActivity

class RegisterViewModel: ViewModel() {
    val TAG = "REGISTER_VIEW_MODEL"
    var firestore = FirestoreRepository()

    fun addUserToFirestore(context: Context, userData: HashMap<String, Any>, userDeviceData: UserDevices){
        val progressBar: Dialog = ProgressDialog.progressDialog(context)
        progressBar.show()
        // A failure only logs and closes the dialog, so the user stays on the current screen and
        // can try again.
        firestore.addUser(userData, userDeviceData)
            .addOnFailureListener{ e ->
                Log.e(TAG, "Failed to save Address!")
                progressBar.dismiss()
            }
            .addOnSuccessListener { documentReference ->
                firestore.checkAndUpdateUserTrack("")
                firestore.checkAndUpdateUserToken(context)
                progressBar.dismiss()
                // The main screen is started before the login activity finishes, so pressing back
                // from the main screen does not return to login.
                context.startActivity(Intent(context, MainActivity::class.java))
                (context as LoginActivity).finish()
            }
    }

}
