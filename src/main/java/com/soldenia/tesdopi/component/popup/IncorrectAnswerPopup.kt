/*
 * Full-screen wrong-answer dialog that plays a sound each time it is shown and closes on OK or on
 * a tap outside it.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay

class IncorrectAnswerPopup(context: Context, var coins: String) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_incorrect_answer)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(true)
        findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    override fun show() {
        // super.show() runs first, so the sound starts once the dialog is on screen. The sound is
        // played here rather than in onCreate, which runs only on the first show, so every show of
        // one instance plays it.
        super.show()
        SoundPlay.playSound(context, 2, false)
    }
}
