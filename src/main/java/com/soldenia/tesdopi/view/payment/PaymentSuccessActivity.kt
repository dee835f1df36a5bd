/*
 * Screen shown after a successful payment: it plays a sound on opening and closes with result code
 * 3 when btnNext is tapped.
 */
package com.soldenia.tesdopi.view.payment

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageButton

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.helper.SoundPlay

class PaymentSuccessActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_success)

        // Plays sound 4 through SoundPlay with false as the last argument, once per onCreate call.
        SoundPlay.playSound(this, 4, false)

        setUpNextButton()
    }

    override fun onClick(view: View?) {
        // view!! throws if onClick gets a null view; only btnNext has this activity as its
        // listener, and any other id is ignored.
        when(view!!.id) {
            R.id.btnNext -> {
                // The activity that started this screen receives result code 3 once finish() runs.
                setResult(3)
                finish()
            }
            else -> {}
        }
    }

    private fun setUpNextButton() {
        val next = findViewById<AppCompatImageButton>(R.id.btnNext)
        next.setOnClickListener(this)
    }
}
