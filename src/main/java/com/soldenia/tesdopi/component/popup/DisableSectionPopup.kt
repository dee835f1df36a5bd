/*
 * Shows a full-screen notice built from an optional DisableSectionPopupData and closes on a tap on
 * either the outer or the inner layout. initData fills the title, subtitle and icon from the data,
 * and then initOnclick wires up the taps. Each show plays a sound.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.DisableSectionPopupData

/**
 * popupData may be null, in which case the layout's own texts and image stay unchanged.
 */
class DisableSectionPopup(context: Context, val popupData: DisableSectionPopupData?) : AlertDialog(context),
        View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_disable_section)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        initData()
        initOnclick()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.mainLayout, R.id.subLayout -> {
                dismiss()
            }
        }
    }

    private fun initOnclick() {
        findViewById<ConstraintLayout>(R.id.mainLayout)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.subLayout)!!.setOnClickListener(this)
    }

    private fun initData() {
        popupData?.let {
            // An empty title or subtitle hides that view, while a non-empty one replaces the
            // layout's text.
            if(it.title.isNotEmpty()) {
                findViewById<TextView>(R.id.tvTitle)!!.text = it.title
            } else {
                Utils.ensureVisibility(findViewById<TextView>(R.id.tvTitle)!!, false)
            }

            if(it.subtitle.isNotEmpty()) {
                findViewById<TextView>(R.id.tvSubTitle)!!.text = it.subtitle
            } else {
                Utils.ensureVisibility(findViewById<TextView>(R.id.tvSubTitle)!!, false)
            }

            // An icon of 0 leaves the layout's image unchanged; any other value is loaded as a
            // drawable resource.
            if (it.icon != 0) {
                findViewById<ImageView>(R.id.imgCatWait)!!.setImageDrawable(context.getDrawable(it.icon))
            }
        }
    }

    override fun show() {
        super.show()
        SoundPlay.playSound(context, 3, false)
    }
}
