/*
 * Full-screen confirm dialog whose OK and exit buttons report the choice to a PressButtonListener
 * and then close it. Outside taps do not close it, but the back key still cancels it without
 * calling either listener method.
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

class LeaveEditProfileUserPopup(var contexts: Context,  val listener: PressButtonListener) : AlertDialog(contexts), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_leave_edit_user_profile)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(false)
        setUpOnClick()
    }

    /**
     * Call after show(), because tvTitle exists only once onCreate has set the layout.
     */
    fun setText(text: String) {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = text
    }

    private fun setUpOnClick() {
        findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnExit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnExit) {
            // Each branch notifies the listener before dismiss(), so the listener runs while the
            // dialog is still showing.
            listener.onPressNo()
            dismiss()
        } else if (v.id == R.id.btnOk) {
            listener.onPressOk()
            dismiss()
        }
    }

    interface PressButtonListener {
        fun onPressOk()
        fun onPressNo()
    }
}
