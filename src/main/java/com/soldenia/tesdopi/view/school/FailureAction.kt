/*
 * Handles a failed student-info request given as an IOException. It logs the error, then on the
 * main thread dismisses the fragment's loading popup and passes the current connectivity result
 * and the request-failed message to the fragment's connection check.
 */
package com.soldenia.tesdopi.view.school

import android.util.Log
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements the function type (IOException) -> Unit, so an instance can serve wherever a failure
 * callback of that shape is expected.
 */
class FailureAction(private val fragment: SchoolFragment) : (IOException) -> Unit {
    override fun invoke(exception: IOException) {

        Log.d(fragment.TAG, "generateFailureAction")
        Log.w(fragment.TAG, "error getting student info! :")
        Log.w(fragment.TAG, exception)

        val coroutineScope = GlobalScope
        coroutineScope.launch(Dispatchers.IO) {
            launch(Dispatchers.Main) {
                // Skips all UI work once the fragment has no context, because fragment.resources
                // throws when the fragment is not attached.
                if(fragment.context != null) {
                    fragment.dismissLoadingPopup()
                    InternetConnectionHelper.hasInternetConnection().subscribe { hasInternetConnection ->
                        fragment.checkInternetConnection(
                            hasInternetConnection,
                            fragment.resources.getString(R.string.school_error_banner_request_failed),
                            ""
                        )
                    }
                }
            }
        }
    }
}
