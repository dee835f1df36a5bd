/*
 * Full-screen error dialog whose message and button label can be overridden. Its button moves the
 * given view's navigation graph up one step and then closes the dialog.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.findNavController
import com.soldenia.tesdopi.R

class IncorrectPhoneNumberPopup(context: Context, private val errorText: String?, private val buttonText: String?,
                                val view: View
) : AlertDialog(context), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_incorrect_phone_number)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        init()
    }


    /**
     * The view passed in must sit inside a NavHost, otherwise findNavController() throws.
     * navigateUp() runs before dismiss().
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnTryAgain) {
            view.findNavController().navigateUp()
            dismiss()
        }
    }

    private fun init() {
        // A null or empty text leaves the layout's default wording in place; for example,
        // errorText "" keeps the default subtitle.
        if (!errorText.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvSubTitle).text = errorText
        }

        if (!buttonText.isNullOrEmpty()) {
            findViewById<AppCompatButton>(R.id.btnTryAgain).text = buttonText
        }

        findViewById<AppCompatButton>(R.id.btnTryAgain).setOnClickListener(this)
    }
}
