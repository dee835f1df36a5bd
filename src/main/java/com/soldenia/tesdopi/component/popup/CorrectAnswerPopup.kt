/*
 * Shows a full-screen dialog with the coins text given to the constructor and plays a sound each
 * time it is shown. Either the OK button or a tap outside the window closes it.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay

class CorrectAnswerPopup(context: Context, private var coins: String) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_correct_answer)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window!!.setBackgroundDrawableResource(R.color.opacity_color);
        setCanceledOnTouchOutside(true);

        val progressBarHolder = findViewById<ConstraintLayout>(R.id.bgCorrectAnswer)!!
        (progressBarHolder.findViewById<TextView>(R.id.textCoin)).text = coins

        val btnOk = findViewById<AppCompatButton>(R.id.btnOk) as AppCompatButton
        // Dismissing is the button's only effect; nothing is reported back to the caller.
        btnOk.setOnClickListener{this.dismiss()}
    }

    override fun show() {
        super.show()
        SoundPlay.playSound(context, 1, false)
    }
}
