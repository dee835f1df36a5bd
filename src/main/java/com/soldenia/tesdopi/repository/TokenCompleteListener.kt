/*
 * Handles the instance ID token fetch. A non-empty token leads to a query of this user's stored
 * notification tokens, and TokenListSuccessListener adds the token only when it is not yet stored;
 * failures are just logged.
 */
package com.soldenia.tesdopi.repository

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

class TokenCompleteListener(val repository: FirestoreRepository,
                            val context: Context) : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (task.isSuccessful) {
            val token: String? = task.result?.getToken()

            // Null and empty tokens stop here, so nothing blank is queried or stored.
            if (token.isNullOrEmpty()) {
                Log.d(repository.TAG, "token is null or empty!")

            } else {
                Log.d(repository.TAG, "token is not null nor empty!")

                // Tokens are queried by userId only; the match against the current token happens
                // client-side in TokenListSuccessListener.
                repository.getUserNotificationTokens()
                    .whereEqualTo("userId",
                        repository.userId()
                    )
                    .get()
                    .addOnSuccessListener(TokenListSuccessListener(this, token))
                    .addOnFailureListener(TokenFailureListener(this))
            }

        } else {
            Log.w(repository.TAG, "getInstanceId failed", task.exception)
        }
    }

}
