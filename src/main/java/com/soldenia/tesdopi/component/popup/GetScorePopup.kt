/*
 * Full-screen dialog showing a coin value; a tap outside it closes it.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soldenia.tesdopi.R

class GetScorePopup(context: Context, private var startCoin: Int, private var endCoin: Int) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_get_score)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(true)
        val textCoinValue = findViewById<TextView>(R.id.textCoinValue)
        // Shows endCoin as plain decimal text with no formatting, so 1500 appears as 1500 without
        // separators.
        textCoinValue.text = endCoin.toString()
    }
}
