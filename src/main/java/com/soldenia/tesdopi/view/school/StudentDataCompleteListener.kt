/*
 * Handles the finished lookup of school API settings, which arrive as a map. When the result has
 * code 200 and a non-empty authorization and server URL, the student data request is made through
 * ApiRequest, passing on the response and error callbacks. Otherwise the fragment's loading popup
 * is dismissed and a connectivity check decides how the failure is reported.
 */
package com.soldenia.tesdopi.view.school

import android.util.Log
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.api.ApiRequest
import com.soldenia.tesdopi.model.UserStudent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class StudentDataCompleteListener(
    private val request : ApiRequest,
    private val actionResponse : (response : okhttp3.Response) -> Unit,
    private val actionError: (error : java.io.IOException) -> Unit,
    private val uid: String,
    private val fragment : SchoolFragment,
    private val activeStudent: UserStudent
) : OnCompleteListener<HashMap<String, Any>> {
    override fun onComplete(task: Task<HashMap<String, Any>>) {
        Log.d(fragment.TAG, "getSchoolApiUrl: completed! result: ${task}")
        // A failed task gives a null result, so the code falls back to 0 and both strings to
        // empty, which always leads to the else branch.
        val result = if (task.isSuccessful) task.result else null
        val code = result?.get("code")?:0
        val apiKey = result?.get("authorization")?.toString() ?: ""
        val apiUrl = result?.get("severUrl")?.toString() ?: ""
        // Only request the student data once both the key and the server URL are known
        if(code == 200 && apiKey.isNotEmpty() && apiUrl.isNotEmpty()) {
            request.get(uid, apiUrl, apiKey, actionResponse, actionError)
        } else {
            fragment.dismissLoadingPopup()
            val internetHasPopup = InternetConnectionHelper.hasInternetConnection()
            internetHasPopup.subscribe {
                // If the fragment is not attached to a context, the fixed fallback text is used in
                // place of the string resource.
                val message = fragment.context?.getString(R.string.school_error_banner_school_missing_student_uid)?:"missing uid"
                fragment.checkInternetConnection(it, message, "DATABASE")
            }
        }
    }
}
