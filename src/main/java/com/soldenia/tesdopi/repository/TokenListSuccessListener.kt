/*
 * Receives the user's stored notification tokens, scans them for the current token and, only if
 * none matches, asks the repository to add it.
 */
package com.soldenia.tesdopi.repository

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class TokenListSuccessListener(
    val owner: TokenCompleteListener,
    val token: String?
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(result: QuerySnapshot?) {

        Log.d(owner.repository.TAG, "got user token list!")
        var exist = false
        for (tokenData in result!!) {
            // The string template turns a missing token field into the text null, so such
            // documents are compared as that string.
            if ("${tokenData.get("token")}" == token) {
                exist = true
                break
            }
        }

        if (exist) {
            Log.d(owner.repository.TAG, "token already exist!")
        } else {
            Log.d(
                owner.repository.TAG,
                "token doesn't exist! proceed to add user token..."
            )
            owner.repository.addUserToken(token!!, owner.context)
        }
    }
}
