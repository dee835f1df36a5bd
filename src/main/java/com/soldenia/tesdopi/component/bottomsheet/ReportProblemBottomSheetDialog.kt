package com.soldenia.tesdopi.component.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ReportProblemBottomSheetDialog(private val listener: ReportProblemDialogListener? = null) :
    BottomSheetDialogFragment(), View.OnClickListener {
    interface ReportProblemDialogListener {
        fun onReportSubmitted(feedback: String)
    }

    // Recreated by the system without a listener to take its answer, the sheet closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }


    /**
     * The theme comes from getTheme(), so the dialog picks up BottomSheetDialogTheme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_report_problem, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnSubmit).setOnClickListener(this)
        // Tapping the background hides the soft keyboard instead of closing the sheet.
        requireView().findViewById<ConstraintLayout>(R.id.mainLayout).setOnClickListener(this)
        requireView().findViewById<AppCompatEditText>(R.id.editReport)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Submit is enabled only while the field holds at least one character; whitespace
                // alone counts.
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled =
                        !s.isNullOrEmpty()
                }
            })
    }

    override fun onClick(v: View?) {
        // Only the three views registered in onViewCreated use this listener, so v is never null
        // here.
        when (v!!.id) {
            R.id.btnClose -> {
                SoundPlay.playSound(context, 3, false)
                dismiss()
            }
            R.id.btnSubmit -> {
                // Disabled before notifying so a second tap cannot send the same report again;
                // editing the text enables it again. The sheet stays open, and the listener
                // decides whether to dismiss it.
                requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled = false
                SoundPlay.playSound(context, 3, false)
                listener?.onReportSubmitted(
                    (requireView().findViewById<AppCompatEditText>(R.id.editReport)).text.toString()
                )
            }
            R.id.mainLayout -> Utils.hideSoftKeyBoard(requireContext(), v)
        }
    }


    override fun getTheme(): Int = R.style.BottomSheetDialogTheme
}
