/*
 * Lists the sub-questions of one linked exam question inside a parent result row, showing each
 * entry of a JSONArray as a labelled question with the learner's answer marked correct or
 * incorrect. Each array element supplies only a questionId, which bind resolves through
 * subQuestion to the full ExamQuestion and through dataAnswer to the recorded answer. Answers are
 * untyped map values, so they pass through Gson into a JSONObject before fields are read by key.
 * Every answered branch sets both marker icons and the row background, because holders are
 * recycled between rows.
 */
package com.soldenia.tesdopi.view.exam

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.model.ExamQuestion
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * list holds objects with a questionId string; subQuestion and dataAnswer are both keyed by
 * question id.
 */
class ExamResultGroupAnswerAdapter(
    private val list: JSONArray,
    private val subQuestion: Map<String, ExamQuestion>,
    private val dataAnswer: Map<String, Any?>,
) : RecyclerView.Adapter<ExamResultGroupAnswerAdapter.CardHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder =
        CardHolder(LayoutInflater.from(parent.context), parent)

    override fun getItemCount(): Int = list.length()

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val dataList = list.getJSONObject(position)
        holder.bind(dataList, position)
    }

    inner class CardHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(
        R.layout.item_exam_review_answer_group_answer,
        parent,
        false
    )) {
        /**
         * Its getLanguage() value is the key into every translate object read here, so each must
         * carry that language.
         */
        val locale = LocaleHelper.getInstance()

        fun bind(list: JSONObject,position: Int) {
            val obj = subQuestion[list.getString("questionId")]
            val tvAnswerNumber: TextView = itemView.findViewById(R.id.tvAnswerNumber)
            // The row label comes from the position, not the answer: position 0 passes 1 to
            // QuestionHelper.getOptionIndex, position 2 passes 3.
            tvAnswerNumber.text = "${QuestionHelper.getOptionIndex(position + 1, locale.getLanguage())}."
            val tvQuestionValue: KatexView = itemView.findViewById(R.id.questionValues)
            // An id missing from subQuestion leaves obj null, so the title falls back to empty and
            // the row takes the selectable-answer branch below.
            val title = obj?.translate?.get(locale.getLanguage())?.get("title") ?: ""
            tvQuestionValue.text = title
            if (obj?.type == "INPUT") {
                // An INPUT question needs an answer entry holding inputOption and
                // matchOptionIndex; a missing entry serializes to JSON null, which JSONObject
                // cannot parse, so bind throws.
                val answerData = JSONObject(Gson().toJson(dataAnswer[obj.questionId]))
                val tvAnswerValue: KatexView = itemView.findViewById(R.id.tvAnswerValue)
                // This is R.id.answerNumber, a different view from the row label found above under
                // R.id.tvAnswerNumber; typed answers have no option label, so it is hidden.
                val tvAnswerNumber: TextView = itemView.findViewById(R.id.answerNumber)
                val answerValue = answerData.getString("inputOption")
                tvAnswerValue.text = answerValue
                tvAnswerNumber.visibility = View.GONE
                // Only a matchOptionIndex of exactly 1 counts as correct; 0 or any other value
                // gets the incorrect styling.
                if(answerData.getInt("matchOptionIndex") == 1) {
                    val layoutAnswer: LinearLayout = itemView.findViewById(R.id.layoutAnswerNonGroup)
                    layoutAnswer.setBackgroundResource(R.drawable.bg_ripple_border_malachite_bg_corner_10dp)
                    val tvCorrect: ImageView = itemView.findViewById(R.id.imgCorrect)
                    tvCorrect.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.imgIncorrect).visibility = View.GONE
                } else {
                    val layoutAnswer: LinearLayout = itemView.findViewById(R.id.layoutAnswerNonGroup)
                    layoutAnswer.setBackgroundResource(R.drawable.bg_ripple_border_red_bg_corner_10dp)
                    val tvIncorrect: ImageView = itemView.findViewById(R.id.imgIncorrect)
                    tvIncorrect.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.imgCorrect).visibility = View.GONE
                }
            } else {
                val answer = dataAnswer[obj?.questionId]
                if (answer == null) {
                    // No recorded answer: show an empty, incorrect row.
                    itemView.findViewById<TextView>(R.id.answerNumber).visibility = View.GONE
                    itemView.findViewById<KatexView>(R.id.tvAnswerValue).text = ""
                    itemView.findViewById<LinearLayout>(R.id.layoutAnswerNonGroup)
                        .setBackgroundResource(R.drawable.bg_ripple_border_red_bg_corner_10dp)
                    itemView.findViewById<ImageView>(R.id.imgIncorrect).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.imgCorrect).visibility = View.GONE
                    // Returning here keeps Gson and the key lookups below from running on a null
                    // answer.
                    return
                }
                val answerData = JSONObject(Gson().toJson(answer))
                val tvAnswerNumber: TextView = itemView.findViewById(R.id.answerNumber)
                // Set visible explicitly because a recycled holder may still have it hidden from
                // an empty or INPUT row.
                tvAnswerNumber.visibility = View.VISIBLE
                // selectOptionIndex is 0-based: a stored 0 builds the label from 1, a stored 2
                // from 3.
                val value = answerData.getInt("selectOptionIndex") + 1
                tvAnswerNumber.text =
                    "${QuestionHelper.getOptionIndex(value, locale.getLanguage())}. "
                val tvAnswerValue: KatexView = itemView.findViewById(R.id.tvAnswerValue)
                // The option text is read from selectOption.translate under the current language;
                // any missing level throws JSONException.
                val answerValue = answerData.getJSONObject("selectOption")
                    .getJSONObject("translate").getJSONObject(locale.getLanguage()).getString("title")
                tvAnswerValue.text = answerValue
                if(answerData.getBoolean("isCorrectOption")) {
                    val layoutAnswer: LinearLayout = itemView.findViewById(R.id.layoutAnswerNonGroup)
                    layoutAnswer.setBackgroundResource(R.drawable.bg_ripple_border_malachite_bg_corner_10dp)
                    val tvCorrect: ImageView = itemView.findViewById(R.id.imgCorrect)
                    tvCorrect.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.imgIncorrect).visibility = View.GONE
                } else {
                    val layoutAnswer: LinearLayout = itemView.findViewById(R.id.layoutAnswerNonGroup)
                    layoutAnswer.setBackgroundResource(R.drawable.bg_ripple_border_red_bg_corner_10dp)
                    val tvIncorrect: ImageView = itemView.findViewById(R.id.imgIncorrect)
                    tvIncorrect.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.imgCorrect).visibility = View.GONE
                }
            }
        }
    }

}
