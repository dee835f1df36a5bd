/*
 * Shows a full-screen result dialog with the user's score, total score, grade and an optional coin
 * reward taken from a ResultPopupValue. Android runs onCreate the first time the dialog is shown,
 * so the views are filled from popupValue at that point. show() adds a sound once the dialog is
 * displayed. The dialog closes when the next button is tapped or when the user touches outside the
 * content.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.Group
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.ResultPopupValue

class ResultPopup(context: Context, private var popupValue: ResultPopupValue) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.popup_result)
        // The window is stretched to full screen with the opacity_color background behind it, so
        // the popup_result layout places its own content.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(true)

        // set data about user's score, grade and coin reward
        findViewById<TextView>(R.id.score)!!.text = popupValue.userScore.toString()
        findViewById<TextView>(R.id.totalScore)!!.text = "/" + popupValue.totalScore
        findViewById<TextView>(R.id.tvGradeValue)!!.text = popupValue.grade
        // The coin group is made visible only for a positive reward; for zero or less it keeps the
        // visibility set in the layout. For example, completionCoin 5 shows the group with the
        // text returned by NumberHelper.getNumWithPlus(5).
        if (popupValue.completionCoin > 0) {
            findViewById<Group>(R.id.groupCoin)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textCorrectCoin)!!.text =
                NumberHelper.getNumWithPlus(popupValue.completionCoin)
        }

        findViewById<AppCompatImageButton>(R.id.btnNext)!!.setOnClickListener {
            this.dismiss()
        }
    }

    override fun show(){
        super.show()
        // The sound starts after super.show(), so it plays only once the dialog has been
        // displayed.
        SoundPlay.playSound(this.context,8,false)
    }

}
