/*
 * Reports a school response error. On the main thread of the given scope, it shows a long toast
 * and a header message with the same text, then passes false to Utils.ensureVisibility for the
 * classes layout and the courses group.
 */
package com.soldenia.tesdopi.view.school

import android.widget.FrameLayout
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResponseErrorAction(private val owner: SchoolFragment) {
    fun showResponseError(coroutineScope: CoroutineScope) {
        coroutineScope.launch (Dispatchers.Main) {

            // Nothing is shown when the fragment is detached, since requireContext and resources
            // throw without a context.
            if(owner.context != null) {
                Toast.makeText(
                    owner.requireContext(),
                    owner.resources.getString(R.string.school_error_banner_school_response_error),
                    Toast.LENGTH_LONG
                ).show()

                owner.showHeaderMessage(owner.resources.getString(R.string.school_error_banner_school_response_error))

                // The view is null while the fragment has no view, so the visibility calls are
                // skipped while the toast and header still appear.
                owner.view?.let { rootView ->
                    Utils.ensureVisibility(
                        rootView
                            .findViewById<FrameLayout>(R.id.layoutClasses), false
                    )
                    Utils.ensureVisibility(
                        rootView
                            .findViewById<Group>(R.id.groupCourses), false
                    )
                }
            }
        }
    }
}
