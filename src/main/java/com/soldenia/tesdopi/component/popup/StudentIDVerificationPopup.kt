/*
 * Collects a student ID and passcode for a given schoolId and passes them to a listener when next
 * is tapped; the dialog does no checking itself. The caller checks the values and reports back
 * through showErrorMsg or hideErrorMsg. Those two methods look up views in the content set in
 * onCreate, so the dialog must have been shown first. Touching outside the dialog does not close
 * it, but the close button does.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils

class StudentIDVerificationPopup(context: Context, private val schoolId: String, var listener: StudentIDVerificationPopupListener) : AlertDialog(context) {

    /**
     * The listener gets the raw text of both fields, which may be empty, and the view that was
     * clicked.
     */
    interface StudentIDVerificationPopupListener {
        fun onSVPNextClicked(schoolId: String, studentId: String, passcode: String, view: View)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.popup_student_id_verification)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        // Without clearing these window flags, the EditText fields may not bring up the soft
        // keyboard inside this AlertDialog.
        window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setCanceledOnTouchOutside(false)

        // set listener for next button
        findViewById<AppCompatImageButton>(R.id.btnNext)!!.setOnClickListener {
            // The fields are read at click time and passed on without trimming. The dialog stays
            // open, so the listener decides whether to dismiss it or call showErrorMsg.
            listener.onSVPNextClicked(
                schoolId, findViewById<EditText>(R.id.etStudentID)!!.text.toString(), findViewById<EditText>(R.id.etPasscode)!!.text.toString()
                , it
            )
        }

        findViewById<AppCompatImageButton>(R.id.btnClose)!!.setOnClickListener {
            this.dismiss()
        }

        // hide keyboard when the parent layout is clicked
        findViewById<ConstraintLayout>(R.id.container)!!.setOnClickListener {
            Utils.hideSoftKeyBoard(context, it)
        }
    }

    /**
     * The text is replaced on every call. Visibility changes only from GONE, so a field left
     * INVISIBLE stays hidden even though its text is updated.
     */
    fun showErrorMsg(errorMsg: String) {
        // set error message
        findViewById<TextView>(R.id.textErrorMsg)!!.text = errorMsg

        // show the error message field
        if (findViewById<TextView>(R.id.textErrorMsg)!!.visibility == View.GONE) {
            findViewById<TextView>(R.id.textErrorMsg)!!.visibility = View.VISIBLE
        }

    }

    /**
     * Only VISIBLE is switched to GONE. The old text stays in the view until the next showErrorMsg
     * overwrites it.
     */
    fun hideErrorMsg() {
        // hide the error message field
        if (findViewById<TextView>(R.id.textErrorMsg)!!.visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.textErrorMsg)!!.visibility = View.GONE
        }

    }
}
