/*
 * Shows a short score-calculation popup and, after 1.5 seconds, opens ExamResultActivity with the
 * same USER_TEST_EXAM_DATA and closes itself; onDestroy cancels the pending switch.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Intent
import android.os.Bundle
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.model.IntentUserTestExam
import java.util.Timer
import java.util.TimerTask

class ExamPopupCalculateScoreActivity : BaseActivity() {
    /**
     * Held so that onDestroy can cancel the delayed launch.
     */
    private var finishTimer: Timer? = null

    override fun onDestroy() {
        // Cancelling drops the pending task, so the result screen is not opened once this activity
        // is destroyed.
        finishTimer?.cancel()
        finishTimer = null
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_popup_calculate_score)

        // The cast throws if the extra is missing or of another type.
        val userTestExamData =
            this.intent.getSerializableExtra("USER_TEST_EXAM_DATA") as IntentUserTestExam

        gotoExamResultActivity(userTestExamData)
    }

    private fun gotoExamResultActivity(userTestExamData: IntentUserTestExam) {
        // A non-daemon timer; its task runs on the timer's own thread, not the main thread.
        val timer = Timer("Finish Exam Test!", false)
        finishTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                val intent =
                    Intent(this@ExamPopupCalculateScoreActivity, ExamResultActivity::class.java)

                intent.putExtra("USER_TEST_EXAM_DATA", userTestExamData)
                startActivity(intent)
                // Finishing removes the popup, so pressing back on the results does not return to
                // it.
                finish()
            }
        }, 1500)
    }
}
