package com.soldenia.tesdopi.component.bottomsheet.test

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A class responsible for displaying the input bottom sheet.
 */
class InputBottomSheetDialog(
    private val questionNumber: String? = null,
    private val questionText: String? = null,
    private val answer: String? = null,
    private val callerId: String = "",
    private val listener: UserInputBottomSheetDialogListener? = null
) : BottomSheetDialogFragment(), View.OnClickListener {

    // Recreated by the system without a listener to take its answer, the sheet closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    /**
     * Passes getTheme so the dialog uses the WhiteIce bottom sheet style.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme_WhiteIce
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Number and question text are hidden when null or empty, so only the parts passed in are
        // shown.
        if (questionNumber.isNullOrEmpty()) {
            Utils.ensureVisibility(requireView().findViewById(R.id.textOptionNumber), false)
        } else {
            requireView().findViewById<TextView>(R.id.textOptionNumber).text = questionNumber
            Utils.ensureVisibility(requireView().findViewById(R.id.textOptionNumber), true)
        }
        if (questionText.isNullOrEmpty()) {
            Utils.ensureVisibility(requireView().findViewById(R.id.textOption), false)
        } else {
            requireView().findViewById<KatexView>(R.id.textOption).setText(questionText)
            Utils.ensureVisibility(requireView().findViewById(R.id.textOption), true)
        }
        // A previous answer is prefilled here and also decides isFirstTime on submit.
        if (!answer.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.editAnswer).setText(answer)
        }
        requireView().findViewById<AppCompatButton>(R.id.btnSubmit).apply { setOnClickListener(this@InputBottomSheetDialog) }
        // Tapping outside the field hides the soft keyboard; see onClick.
        requireView().findViewById<ConstraintLayout>(R.id.mainLayout)
            .setOnClickListener(this@InputBottomSheetDialog)
        // The watcher is added after the prefill above, so setting the previous answer does not
        // change the button's enabled state.
        requireView().findViewById<EditText>(R.id.editAnswer)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<AppCompatButton>(R.id.btnSubmit).apply {
                        // Submit is enabled only while the field holds text; clearing it disables
                        // the button again.
                        isEnabled = !s.isNullOrEmpty()
                    }
                }
            })
    }

    override fun onClick(v: View?) {
        // This listener is only set on btnSubmit and mainLayout in this class, so those are the
        // only ids handled.
        when (v!!.id) {
            R.id.btnSubmit -> {
                SoundPlay.playSound(context, 3, false)
                // isFirstTime is true only when no earlier answer was passed in; the text is sent
                // as typed, without trimming, either way.
                if (answer.isNullOrEmpty()) {
                    listener?.onUserInputSubmitted(
                        callerId,
                        requireView().findViewById<EditText>(R.id.editAnswer).text.toString(),
                        true
                    )
                } else {
                    listener?.onUserInputSubmitted(
                        callerId,
                        requireView().findViewById<EditText>(R.id.editAnswer).text.toString(),
                        false
                    )
                }
                // Dismissed after the listener call, so the host receives the input before the
                // sheet closes.
                dismiss()
            }
            R.id.mainLayout -> {
                Utils.hideSoftKeyBoard(requireContext(), v)
            }
        }
    }

    interface UserInputBottomSheetDialogListener {
        /**
         * callerId is returned as given to the constructor, so one listener can tell submissions
         * apart.
         */
        fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean)
    }
}
