/*
 * Shows a full-screen dialog with a fixed layout over a translucent background color. It sets no
 * handlers of its own, and taps outside it do not close it.
 */
package com.soldenia.tesdopi.component.popup

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.soldenia.tesdopi.R

class CalculatingScorePopup(context: Context) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.description_activity_calculate_score)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window!!.setBackgroundDrawableResource(R.color.opacity_color);
        setCanceledOnTouchOutside(false);

    }

}
