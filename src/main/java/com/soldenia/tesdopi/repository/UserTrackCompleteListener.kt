/*
 * Works out the day of month and the yyyy-MM month, preferring the server timestamp result and
 * falling back to the device clock. It then looks up this user's track for that month and student
 * and hands the result to UserTrackListSuccessListener.
 */
package com.soldenia.tesdopi.repository

import android.util.Log
import com.soldenia.tesdopi.helper.NumberHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * studentUidValue must hold a String; its element is read when onComplete runs and again in the
 * success listener, not at construction.
 */
class UserTrackCompleteListener(
    val repository: FirestoreRepository,
    val studentUidValue: Ref.ObjectRef<*>
) : OnCompleteListener<HashMap<String, Any>> {
    override fun onComplete(task: Task<HashMap<String, Any>>) {
        Log.d(
            repository.TAG,
            "getServerTimestamp: completed! result: $task"
        )
        var useNativeJavaValue = false
        var date = 0
        var month = ""
        // A failed task or a missing code counts as 0, which takes the fallback path.
        val code = if (task.isSuccessful) task.result.get("code") ?: 0 else 0
        if (code == 200) {
            if (task.result.containsKey("data")) {
                val timeStampMap =
                    task.result.get("data") as HashMap<String, Any>
                // seconds and nanoseconds may arrive as any Number type and are widened to Long
                // before conversion.
                val secondsValue =
                    (timeStampMap.get("seconds") as Number).toLong()
                val nanosecondsValue =
                    (timeStampMap.get("nanoseconds") as Number).toLong()
                date = NumberHelper.getDayAsIntFromTimestampValue(secondsValue, nanosecondsValue)
                month = NumberHelper.getDateFromTimestampValue(secondsValue, nanosecondsValue,"yyyy-MM")
            } else {
                useNativeJavaValue = true
            }
        }
        else {
            useNativeJavaValue = true
        }

        // Fall back to the device clock when no server timestamp is available
        if (useNativeJavaValue) {
            // The device time can differ from the server's, so a wrong clock yields a wrong day.
            date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            month = NumberHelper.getDateFromTimestamp(
                Timestamp.now(),
                "yyyy-MM"
            )
        }

        Log.d(repository.TAG, "checkAndUpdateUserStreak for month: $month")
        // Because of limit(1), at most one track for this month, user and student is read.
        repository.getUserTracks()
            .whereEqualTo("monthUid", month)
            .whereEqualTo("userId", repository.userId())
            .whereEqualTo("studentUid", studentUidValue.element as String)
            .limit(1)
            .get()
            .addOnSuccessListener(UserTrackListSuccessListener(this, date, month))
    }
}
