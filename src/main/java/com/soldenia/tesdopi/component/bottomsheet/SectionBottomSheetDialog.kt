package com.soldenia.tesdopi.component.bottomsheet

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.view.course.competency.CompetencyResultActivity
import com.soldenia.tesdopi.view.course.competency.CompetencyTestActivity
import com.soldenia.tesdopi.view.course.learn.LearnActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SectionBottomSheetDialog(): BottomSheetDialogFragment(), View.OnClickListener {

    // The section travels in the arguments, so the sheet the system recreates shows it again.
    constructor(userSectionData: IntentUserSection) : this() {
        arguments = Bundle().apply { putSerializable("USER_SECTION", userSectionData) }
    }
    private val userSectionData by lazy { requireArguments().getSerializable("USER_SECTION") as IntentUserSection }

    /**
     * The dialog is built with the fragment's theme, so the getTheme override below styles it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_activity_section, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvTitleActionSheet).text = userSectionData.sectionTitle

        // Branch order matters. Both-zero is caught first, so each later branch divides only by a
        // total it has already shown to be nonzero.
        when {
            // With nothing to learn or test, every count and both buttons are hidden, so the sheet
            // shows only the title.
            userSectionData.totalLearn == 0 && userSectionData.totalCompetency == 0 -> {
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivity), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivityNumber), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvDot), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTest), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTestNumber), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnTest), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnLearn), false)
            }
            userSectionData.totalLearn == 0 -> {
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivity), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivityNumber), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvDot), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTest), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTestNumber), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnTest), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnLearn), false)
                requireView().findViewById<AppCompatButton>(R.id.btnTest).setOnClickListener(this)
                // toInt() truncates toward zero. A score of 7 with totalCompetency 10 shows "70%",
                // and 2 of 3 shows "66%".
                requireView().findViewById<TextView>(R.id.tvScoreTestNumber).text = "${((userSectionData.lastCompetencyScore.toDouble()/ userSectionData.totalCompetency)* 100).toInt()}%"
            }
            userSectionData.totalCompetency == 0 -> {
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivity), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivityNumber), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvDot), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTest), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTestNumber), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnTest), false)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnLearn), true)
                requireView().findViewById<AppCompatButton>(R.id.btnLearn).setOnClickListener(this)
                // With completedLearn 3 and totalLearn 4 this shows "75%". The dot separator stays
                // hidden because only one metric is visible.
                requireView().findViewById<TextView>(R.id.tvCompleteActivityNumber).text = "${((userSectionData.completedLearn.toDouble()/userSectionData.totalLearn)*100).toInt()}%"
            }
            else -> {
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivity), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvCompleteActivityNumber), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvDot), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTest), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.tvScoreTestNumber), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnTest), true)
                Utils.ensureVisibility(requireView().findViewById(R.id.btnLearn), true)
                requireView().findViewById<AppCompatButton>(R.id.btnTest).setOnClickListener(this)
                requireView().findViewById<AppCompatButton>(R.id.btnLearn).setOnClickListener(this)
                requireView().findViewById<TextView>(R.id.tvCompleteActivityNumber).text = "${((userSectionData.completedLearn.toDouble()/userSectionData.totalLearn)*100).toInt()}%"
                requireView().findViewById<TextView>(R.id.tvScoreTestNumber).text = "${((userSectionData.lastCompetencyScore.toDouble()/ userSectionData.totalCompetency)* 100).toInt()}%"
            }
        }
    }

    override fun onClick(v: View?) {
        // Listeners are set only on the two buttons, so the view is never null here.
        when (v!!.id) {
            R.id.btnTest -> {
                val intent: Intent
                val bundle = Bundle()
                // A finished competency opens the result screen with coins set to 0. Otherwise the
                // test screen opens with a flow type chosen by retake state.
                if (userSectionData.isCompetencyDone) {
                    intent = Intent(context, CompetencyResultActivity::class.java)
                    bundle.putInt("USER_COINS", 0)
                } else {
                    intent = Intent(context, CompetencyTestActivity::class.java)
                    // isRetake() is checked before retakeCount, so it wins even when retakeCount
                    // is above zero.
                    if (userSectionData.isRetake) {
                        bundle.putInt("FLOW_TYPE", 6)
                    } else {
                        if (userSectionData.retakeCount > 0) {
                            bundle.putInt("FLOW_TYPE", 7)
                        } else {
                            bundle.putInt("FLOW_TYPE", 8)
                        }
                    }
                }
                // These extras are added after the branch, so either target activity receives the
                // section and the from-section flag.
                bundle.putBoolean("IS_FROM_SECTION", true)
                bundle.putSerializable("USER_SECTION", userSectionData)
                intent.putExtras(bundle)
                startActivity(intent)
                dismiss()
            }
            R.id.btnLearn -> {
                val context = requireContext()
                // A missing key reads as true, so the description screen keeps being offered until
                // FIRST_TIME_LEARN is stored as false.
                val isFirstTime = context.applicationContext.getSharedPreferences("SP_FIRST_TIME",Context.MODE_PRIVATE).getBoolean("FIRST_TIME_LEARN", true)
                // The description screen is shown only when both hold. Otherwise the learner goes
                // straight to LearnActivity.
                if (isFirstTime && userSectionData.hasDiagnosticTest) {
                    val intent = Intent(context, DescriptionActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("FLOW_TYPE", 2)
                    bundle.putSerializable("USER_SECTION", userSectionData)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    dismiss()
                } else {
                    val intent = Intent(context, LearnActivity::class.java)
                    // Unlike the other paths, LearnActivity receives no FLOW_TYPE, only the
                    // section.
                    intent.putExtra("USER_SECTION", userSectionData)
                    startActivity(intent)
                    dismiss()
                }
            }
        }
    }

    /**
     * This value is passed to BottomSheetDialog in onCreateDialog.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialogTheme
}
