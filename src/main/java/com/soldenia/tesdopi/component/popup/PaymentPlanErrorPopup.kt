/*
 * Full-screen payment error dialog that shows the given text as its subtitle and reports a tap on
 * the back button to an OnPopupButtonClick listener.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R

class PaymentPlanErrorPopup(context: Context, private val errorText: String, var listener: OnPopupButtonClick) : AlertDialog(context) {

    private final val TAG: String = PaymentPlanErrorPopup::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_payment_plan_error)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        init()
    }

    private fun init() {
        // errorText is set as given, with no null or empty check, so an empty string leaves the
        // subtitle blank.
        findViewById<TextView>(R.id.tvSubTitle).text = errorText

        findViewById<AppCompatButton>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The handler only notifies the listener and does not call dismiss(), so the
                // dialog stays open unless other code dismisses it.
                listener.onBackToPaymentOptionsClicked()
            }

        })
    }

    interface OnPopupButtonClick {
        fun onBackToPaymentOptionsClicked()
    }
}
