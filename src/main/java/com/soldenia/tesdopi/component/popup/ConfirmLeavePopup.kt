/*
 * Shows a full-screen confirmation dialog whose texts, buttons, optional icon and subtitle
 * alignment come from a ConfirmLeavePopupData. The two button taps are forwarded to an
 * OnPopupButtonClick listener. The buttons do not close the dialog themselves and outside taps are
 * ignored, so the listener decides when to dismiss it.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.ConfirmLeavePopupData

class ConfirmLeavePopup(context: Context, var data: ConfirmLeavePopupData, var listener: OnPopupButtonClick) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_confirm_leave)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window!!.setBackgroundDrawableResource(R.color.opacity_color);
        setCanceledOnTouchOutside(false);
        findViewById<AppCompatButton>(R.id.btnOk)!!.apply {
            text = data.btnOkLabel
        }

        findViewById<AppCompatButton>(R.id.btnCancel)!!.apply {
            text = data.btnCancelLabel
        }
        
        findViewById<TextView>(R.id.textTitle)!!.apply {
            text = data.title
        }

        findViewById<TextView>(R.id.textSubtitle)!!.apply {
            // The subtitle is parsed as HTML, and LinkMovementMethod makes any links in it respond
            // to taps.
            text = Html.fromHtml(data.subtitle)
            movementMethod = LinkMovementMethod.getInstance()
            setLinksClickable(true)
        }

        // Zero keeps the alignment set in the layout; any other value is applied as a View
        // text-alignment constant.
        if(data.subtitleAlignment != 0) {
            findViewById<TextView>(R.id.textSubtitle)!!.textAlignment = data.subtitleAlignment
        }

        // An icon of 0 keeps the layout's default image; any other value is used as a drawable
        // resource id.
        if(data.icon != 0) {
            findViewById<ImageView>(R.id.imageCatHead)!!.setImageResource(data.icon)
        }

        findViewById<AppCompatButton>(R.id.btnOk)!!.setOnClickListener {
            listener.onOkClicked()
        }

        findViewById<AppCompatButton>(R.id.btnCancel)!!.setOnClickListener {
            listener.onCancelClicked()
        }
    }

    override fun show() {
        super.show()
        // The sound plays on every call to show, not only the first.
        SoundPlay.playSound(context, 3, false)
    }

    interface OnPopupButtonClick {
        fun onOkClicked()
        fun onCancelClicked()
    }
}
