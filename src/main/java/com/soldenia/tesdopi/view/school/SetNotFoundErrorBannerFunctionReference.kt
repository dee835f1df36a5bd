package com.soldenia.tesdopi.view.school

import android.util.Log
import com.soldenia.tesdopi.model.School
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine block for a school API answer of 404 (the student is not found at the school):
 * it shows the response error through ResponseErrorAction.
 */
class SetNotFoundErrorBannerFunctionReference(
    private val fragment: SchoolFragment,
    private val school: School
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Log.d(fragment.TAG, "student not found at school ${school.id}")
        ResponseErrorAction(fragment).showResponseError(scope)
    }
}
