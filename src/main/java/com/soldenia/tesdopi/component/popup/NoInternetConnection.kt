/*
 * Full-screen no-connection dialog whose single button moves the given view's navigation graph up
 * one step and closes the dialog.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.findNavController
import com.soldenia.tesdopi.R

class NoInternetConnection(context: Context, val view: View) : AlertDialog(context), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_no_internet_conection)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        initOnclick()
    }

    override fun onClick(v: View?) {
        // The view must belong to a NavHost, or findNavController() throws. The dialog is
        // dismissed only after navigateUp() returns.
        if (v!!.id == R.id.btnTryAgain) {
            view.findNavController().navigateUp()
            dismiss()
        }
    }

    private fun initOnclick() {
        // Only this button is wired; no other view in the layout gets the click listener.
        findViewById<AppCompatButton>(R.id.btnTryAgain).setOnClickListener(this)
    }
}
