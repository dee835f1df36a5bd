/*
 * Full-screen error dialog with a single button whose label is the given error text. Tapping it
 * tells the listener to retry and then closes the dialog.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R

class ErrorWithTryAgainPopup(
    context: Context, private val errorText: String,
    val listener: ErrorWithTryAgainPopupListener
) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_error_with_try_again)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        init()
    }

    private fun init() {
        // The error text goes on the button label itself, not on a separate message view.
        findViewById<AppCompatButton>(R.id.btnTryAgain).text = errorText

        findViewById<AppCompatButton>(R.id.btnTryAgain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener runs before dismiss(), so it still sees the dialog as showing.
                listener.onTryAgainClick()
                dismiss()
            }
        })
    }

    interface ErrorWithTryAgainPopupListener {
        fun onTryAgainClick()
    }
}
