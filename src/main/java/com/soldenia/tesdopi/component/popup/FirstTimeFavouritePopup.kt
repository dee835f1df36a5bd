/*
 * Full-screen notice that records, when it is created, that the first-time favourite hint has been
 * shown. It closes on OK or on a tap outside it.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R

class FirstTimeFavouritePopup(context: Context) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_first_time_favourite)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(true)

        // set shared preference
        val preferences = context.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // The flag is cleared in onCreate rather than in the OK handler, so it is false once the
        // dialog is first shown, however the dialog is then closed. apply() writes to disk in the
        // background.
        editor.putBoolean("FIRST_TIME_FAVOURITE", false)
        editor.apply()

        findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
