/*
 * Shows the review congratulation screen; tapping Next opens a score popup and, 1.5 seconds later,
 * closes both the popup and the screen.
 */
package com.soldenia.tesdopi.view.review

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import java.util.Timer
import kotlin.concurrent.schedule

class ReviewCongratulationActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_review_congratulation)

        findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnNext -> {
                showPopUp()
            }
        }
    }

    /**
     * The Timer task runs on the timer's own thread, and cancelling inside the task stops the
     * timer after this single run.
     */
    private fun showPopUp() {
        val popUp = ReviewGetScorePopup(this, 13, 3)

        popUp.show()

        val timer = Timer("Go To Test", false)
        timer.schedule(1500) {
            timer.cancel()
            finish()
            popUp.dismiss()
        }
    }
}
