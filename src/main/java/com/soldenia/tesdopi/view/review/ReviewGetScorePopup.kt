/*
 * Shows a full-screen dialog over a translucent background that displays the coin value earned
 * from a review. Only endCoin is shown, and tapping outside closes it.
 */
package com.soldenia.tesdopi.view.review

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soldenia.tesdopi.R

class ReviewGetScorePopup(
    context: Context,
    private var startCoin: Int,
    private var endCoin: Int
) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_get_score_review)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(true)

        val textCoin = findViewById<TextView>(R.id.textCoinValue)
        // The inflated layout must contain textCoinValue, or the non-null assertion throws.
        textCoin!!.text = endCoin.toString()
    }
}
