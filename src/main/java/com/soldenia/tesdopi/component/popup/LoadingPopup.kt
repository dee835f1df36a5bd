/*
 * Full-screen loading overlay that neither the back key nor an outside tap can close, so code must
 * call dismiss() on it.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soldenia.tesdopi.R

class LoadingPopup(context: Context) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_loading)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCancelable(false)
    }

    /**
     * Valid only after show(), since tvTitle is found in the layout that onCreate sets.
     */
    fun setText(text: String) {
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = text
    }
}
