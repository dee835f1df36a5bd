package com.soldenia.tesdopi.component.bottomsheet.test

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.QuestionOptionItem
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A class responsible for displaying the mcq bottom sheet.
 */
class MCQBottomSheetDialog(
    private val options: ArrayList<QuestionOptionItem> = arrayListOf(),
    private var chosenIndex: Int = -1,
    private val callerId: String = "",
    private val listener: MultipleChoiceBottomSheetDialogListener? = null
) : BottomSheetDialogFragment(), View.OnClickListener,
    ExamTestAnswerAdapter.ExamTestAnswerListener {

    // Recreated by the system without a listener to take its answer, the sheet closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    /**
     * Index of the option to submit; starts at chosenIndex and follows each tap, while chosenIndex
     * keeps the value passed in.
     */
    var chosenAnswer = -1
    lateinit var adapter: ExamTestAnswerAdapter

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
        return inflater.inflate(R.layout.bottomsheet_mcq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter gets chosenIndex so an earlier choice is shown highlighted when the sheet
        // opens.
        adapter = ExamTestAnswerAdapter(requireContext(), options, chosenIndex, this@MCQBottomSheetDialog)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAnswer).apply {
            layoutManager = LinearLayoutManager(this@MCQBottomSheetDialog.context)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAnswer).apply {
            adapter = this@MCQBottomSheetDialog.adapter
        }
        requireView().findViewById<AppCompatButton>(R.id.btnSubmit).apply { setOnClickListener(this@MCQBottomSheetDialog) }

        chosenAnswer = chosenIndex
        if (chosenAnswer != -1 && chosenAnswer != chosenIndex && !requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled) {
            requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled = true
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnSubmit -> {
                SoundPlay.playSound(context, 3, false)
                // Sends the chosen option's translations; isFirstTime is true when the sheet
                // opened with no earlier choice, i.e. chosenIndex of -1.
                listener?.onMultipleChoiceSubmitted(callerId, options[chosenAnswer].translate, chosenAnswer, chosenIndex == -1)
                dismiss()
            }
        }
    }

    override fun onOptionClicked(position: Int) {
        // Any tap enables submit, including a tap on the earlier choice.
        chosenAnswer = position
        if(!requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled) {
            requireView().findViewById<AppCompatButton>(R.id.btnSubmit).isEnabled = true
        }
    }

    interface MultipleChoiceBottomSheetDialogListener {
        fun onMultipleChoiceSubmitted(callerId: String, callerTranslate: HashMap<String, HashMap<String, String>>, selectOptionIndex: Int, isFirstTime: Boolean)
    }
}
