/*
 * Sends edited profile fields to Firestore through FirestoreRepository.updateUser while a progress
 * dialog is shown. On success it closes the calling screen, and on failure it shows the error in a
 * toast.
 */
package com.soldenia.tesdopi.view.setting

import android.content.Context
import android.widget.Toast

import com.soldenia.tesdopi.component.progress.ProgressDialog
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.repository.FirestoreRepository

class ChangeProfileViewModel : BaseViewModel() {

    override val TAG: String = "CHANGE_PROFILE_VM"

    override val firestore: FirestoreRepository = FirestoreRepository()

    fun editProfileData(context: Context, editData: HashMap<String, Any>) {
        //initialize and get progress dialog
        val dialog = ProgressDialog.progressDialog(context)

        //show progress bar
        dialog.show()

        // On success, context must be a ChangeProfileActivity, or the cast throws.
        firestore.updateUser(editData)
            .addOnSuccessListener {
                (context as ChangeProfileActivity).finish()
                dialog.dismiss()
            }
            .addOnFailureListener { e ->
                Toast.makeText(context.applicationContext, e.toString(), Toast.LENGTH_SHORT)
                    .show()
                // On failure the screen stays open, so the user can try again.
                dialog.dismiss()
            }

    }

}
