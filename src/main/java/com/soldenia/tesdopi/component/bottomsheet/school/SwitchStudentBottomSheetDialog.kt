package com.soldenia.tesdopi.component.bottomsheet.school

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.RecyclerviewWithMaxHeight
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.UserStudent
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Shows the accounts with chosenIndex preselected. Picking a row confirms the switch at once and
 * closes the sheet.
 */
class SwitchStudentBottomSheetDialog(
    private val list: List<UserStudent> = listOf(),
    private val schoolMap: Map<String, School> = mapOf(),
    private var chosenIndex: Int = -1,
    private val listener: SwitchStudentBottomSheetDialogListener? = null
)  : BottomSheetDialogFragment(), View.OnClickListener, StudentAccountAdapter.ExamTestAnswerListener {
    interface SwitchStudentBottomSheetDialogListener{
        fun onConfirmedSwitchStudent(index : Int, userStudentId:String, schoolId: String)
    }
    lateinit var schoolId : String
    lateinit var adapter : StudentAccountAdapter
    private lateinit var userStudentId : String
    var chosenAnswer :Int= -1

    // Recreated by the system without a listener to take its answer, the sheet closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_switch_student, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created in onViewCreated because the adapter needs requireContext(). This dialog is the
        // adapter's listener.
        adapter =
            StudentAccountAdapter(
                requireContext(),
                list,
                schoolMap,
                chosenIndex,
                this
            )

        requireView().findViewById<RecyclerviewWithMaxHeight>(R.id.recyclerViewAccount).maxHeight = 240f
        // A vertical LinearLayoutManager lays out one account per row.
        requireView().findViewById<RecyclerviewWithMaxHeight>(R.id.recyclerViewAccount).layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerviewWithMaxHeight>(R.id.recyclerViewAccount).adapter = adapter


        requireView().findViewById<AppCompatButton>(R.id.btnConfirm).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnConfirm -> {
                SoundPlay.playSound(context, 3, false)
                listener?.onConfirmedSwitchStudent(chosenIndex, list[chosenIndex].id, list[chosenIndex].schoolId)
                dismiss()
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    /**
     * The adapter only calls this when there is more than one account. The id and school id come
     * from the tapped row, and the sheet is dismissed straight after.
     */
    override fun onOptionClicked(position: Int) {
        SoundPlay.playSound(context, 3, false)
        listener?.onConfirmedSwitchStudent(position, list[position].id, list[position].schoolId)
        dismiss()
    }
}
