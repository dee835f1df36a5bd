/*
 * Builds an undecorated Dialog with the progress_dialog layout on a transparent window. The caller
 * must show and dismiss the dialog itself.
 */
package com.soldenia.tesdopi.component.progress

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import com.soldenia.tesdopi.R

class ProgressDialog {
    companion object {
        fun progressDialog(context: Context): Dialog {
            val progressDialog = Dialog(context)
            progressDialog.setContentView(LayoutInflater.from(context).inflate(
                R.layout.progress_dialog,
                null))
            // Because the dialog is not cancelable, back and outside touches do not close it; only
            // dismiss() does.
            progressDialog.setCancelable(false)
            progressDialog.window!!
                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return progressDialog
        }
    }
}
