/*
 * Shows a full-screen message dialog whose title can be replaced through setText. Tapping the
 * outer layout closes it, and taps outside the window are ignored.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R

class ComingSoonPopup(context: Context) : AlertDialog(context),View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_coming_soon)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(false)
        setUpOnClick()
    }

    fun setText(text: String) {
         // Needs the content view, so it only works after onCreate has run, for example after
         // show().
         findViewById<TextView>(R.id.tvTitle)!!.text = text
    }

    private fun setUpOnClick() {
        findViewById<ConstraintLayout>(R.id.mainLayout)!!.setOnClickListener(this)
        // The inner layout gets this listener too, so it takes taps made on it; they match no
        // branch in onClick and leave the dialog open.
        findViewById<LinearLayout>(R.id.subLayout)!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.mainLayout -> {
                dismiss()
            }
        }
    }
}
