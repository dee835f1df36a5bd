/*
 * Shows student accounts as numbered rows, each with its name, school and a radio button, and
 * tracks one chosen row. onBindViewHolder fills each row through bindCard, which checks the button
 * at chosenIndex and stores it in the shared radioButton field. Click handlers are attached only
 * when more than one account is listed. A click unchecks and re-enables the stored button, locks
 * the clicked one, updates chosenIndex and passes the position to the listener.
 */
package com.soldenia.tesdopi.component.bottomsheet.school

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.UserStudent

class StudentAccountAdapter(
    private val context: Context,
    private var answerList: List<UserStudent>,
    private var schoolMap: Map<String, School>,
    private var chosenIndex: Int,
    private val listener: ExamTestAnswerListener
) : RecyclerView.Adapter<StudentAccountAdapter.AccountHolder>() {
    interface ExamTestAnswerListener {
        fun onOptionClicked(position: Int)
    }

    /**
     * Radio button of the currently chosen row, shared by all holders. bindCard sets it and each
     * click replaces it, so the previous choice can be unchecked without rebinding.
     */
    private var radioButton : RadioButton? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AccountHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_student_account, parent, false)
        return AccountHolder(view)
    }

    override fun getItemCount(): Int {
        return answerList.size
    }

    override fun onBindViewHolder(
        holder: AccountHolder,
        position: Int
    ) {
        holder.bindCard(answerList[position], position)

        // With a single account there is nothing to switch to, so its radio button gets no click
        // listener.
        if(itemCount>1){
            applyClickEvents(holder, position)
        }
    }

    private fun applyClickEvents(holder: AccountHolder, position: Int) {
        holder.itemView.findViewById<RadioButton>(R.id.radioButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Making the chosen button unclickable stops a repeat tap from notifying the
                    // listener again. It becomes clickable when another row is chosen.
                    v.isClickable = false
                    radioButton?.let {
                        it.isChecked = false
                        it.isClickable = true
                    }
                    radioButton = v as RadioButton
                    chosenIndex = position
                    listener.onOptionClicked(position)
                    SoundPlay.playSound(context, 7, false)
                }
            })
    }

    inner class AccountHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bindCard(
            item: UserStudent,
            position: Int
        ) {
            val locale = LocaleHelper.getInstance()
            // Rank is 1-based, so position 0 shows as 1, formatted by NumberHelper for the current
            // locale's language.
            itemView.findViewById<TextView>(R.id.textRank).text = NumberHelper.getTranslatedIndexNum(position + 1, locale.language)
            itemView.findViewById<TextView>(R.id.textStudentName).text = item.lastName + " " + item.firstName
            itemView.findViewById<TextView>(R.id.textSchoolName).text = schoolMap[item.schoolIdUi].toString()

            // Views are recycled, so the else branch must clear the check and the lock that a
            // reused view may carry from having been the chosen row.
            if (position == chosenIndex) {
                itemView.findViewById<RadioButton>(R.id.radioButton).isChecked = true
                radioButton = itemView.findViewById<RadioButton>(R.id.radioButton)
            } else {
                itemView.findViewById<RadioButton>(R.id.radioButton).isChecked = false
                itemView.findViewById<RadioButton>(R.id.radioButton).isClickable = true
            }
        }
    }
}
