package com.soldenia.tesdopi.component.bottomsheet.school

import android.animation.LayoutTransition
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Collects a student id and passcode and hands them to listener. The caller reports the result
 * back through showErrorMessage and clearPasscode.
 */
class StudentLoginBottomSheetDialog(
    private val listener: StudentLoginBottomSheetDialogListener? = null
)  : BottomSheetDialogFragment(), View.OnClickListener {

    // Recreated by the system without a listener to take its answer, the sheet closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing theme applies BottomSheetDialogTheme from getTheme().
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_student_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back press and outside touches do not close the sheet; in this class only btnClose calls
        // dismiss().
        isCancelable=false

        // Allow the layout to animate size changes
        val layoutTransition = LayoutTransition()
        // Only mainLayout animates its own size changes, such as the error text appearing, and the
        // parent containers are left out.
        layoutTransition.setAnimateParentHierarchy(false)
        requireView().findViewById<ConstraintLayout>(R.id.mainLayout).layoutTransition = layoutTransition

        // Set OnClickListener
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnSubmit).setOnClickListener(this)
        // A tap on empty space in mainLayout hides the soft keyboard.
        requireView().findViewById<ConstraintLayout>(R.id.mainLayout).setOnClickListener(this)

        requireView().findViewById<AppCompatEditText>(R.id.editId).addTextChangedListener(
            object : TextWatcher {
                // Each watcher checks its own field plus the other one, so the button follows
                // whichever field changed last. Both watchers are needed.
                override fun afterTextChanged(s: Editable?) {
                    // Submit is enabled only when both the id and the passcode are filled in
                    requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled = !(s == null || s.isEmpty() || requireView().findViewById<AppCompatEditText>(R.id.editPasscode).text.toString().isEmpty())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // do nothing
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // do nothing
                }
            })

        requireView().findViewById<AppCompatEditText>(R.id.editPasscode).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Submit is enabled only when both the id and the passcode are filled in
                    requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled = !(s == null || s.isEmpty() || requireView().findViewById<AppCompatEditText>(R.id.editId).text.toString().isEmpty())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // do nothing
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // do nothing
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSubmit -> {
                // Any earlier error is hidden before the new input is handed over.
                hideErrorMessage()
                val id = requireView().findViewById<AppCompatEditText>(R.id.editId).text.toString()
                val passcode = requireView().findViewById<AppCompatEditText>(R.id.editPasscode).text.toString()
                // Values are passed exactly as typed, with no trimming.
                listener?.onUserInputSubmitted(id, passcode)
            }
            R.id.btnClose -> {
                SoundPlay.playSound(context, 3, false)
                dismiss()
            }
            R.id.mainLayout -> Utils.hideSoftKeyBoard(requireContext(), v)
        }
    }

    //Clear the passcode field
    fun clearPasscode(){
        // requireView() throws if this is called before the view is created or after it is
        // destroyed. The same holds for showErrorMessage.
        requireView().findViewById<AppCompatEditText>(R.id.editPasscode).text?.clear()
    }

    fun showErrorMessage(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.textErrorMsg).text = errorMessage
        Utils.ensureVisibility(requireView().findViewById(R.id.textErrorMsg), true)
    }

    private fun hideErrorMessage() {
        Utils.ensureVisibility(requireView().findViewById(R.id.textErrorMsg), false)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    interface StudentLoginBottomSheetDialogListener{
        fun onUserInputSubmitted(studentId: String, passcode: String)
    }
}
