/*
 * Logs a failed query of the user's notification tokens; nothing is retried and no token is added.
 */
package com.soldenia.tesdopi.repository

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class TokenFailureListener(val owner: TokenCompleteListener) : OnFailureListener {
    override fun onFailure(exception: Exception) {

        Log.d(owner.repository.TAG, "error getting user tokens!")
    }
}
