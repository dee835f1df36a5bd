/*
 * Lists the parts of a grouped question, each with the user's answer. Every item of the JSON array
 * gives a questionId that finds the part's ExamQuestion and its saved answer. A part of type INPUT
 * shows the typed text; any other part shows the chosen option's label and localized title. Saved
 * answers are serialized with Gson and reparsed as JSONObject so that nested fields can be read
 * with org.json getters.
 */
package com.soldenia.tesdopi.view.exam

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ExamReviewAnswerGroupAnswerAdapter(
    private val list: JSONArray,
    private val subQuestion: Map<String, ExamQuestion>,
    private val dataAnswer: Map<String, Any?>
): RecyclerView.Adapter<ExamReviewAnswerGroupAnswerAdapter.CardHolder>() {
    val locale = LocaleHelper.getInstance()
    inner class CardHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(
        inflater.inflate(R.layout.item_exam_review_answer_group_answer, parent, false)
    ) {
        val locale = LocaleHelper.getInstance()
        fun bind(list: JSONObject, position: Int) {
            // Null when the id has no entry in subQuestion; the title then falls back to an empty
            // string.
            val currentSubQuestion = subQuestion[list.getString("questionId")]
            itemView.findViewById<TextView>(R.id.tvAnswerNumber).apply {
                // Position is shifted by one, so the first row passes 1 to
                // QuestionHelper.getOptionIndex.
                this.text = "${QuestionHelper.getOptionIndex(position+1, locale.language)}."
            }
            itemView.findViewById<KatexView>(R.id.questionValues).apply {
                this.text = currentSubQuestion?.translate?.get(locale.language)?.get("title").orEmpty()
            }

            if (currentSubQuestion?.type =="INPUT") {

                // Gson turns the stored answer map into JSON text so nested keys can be read; a
                // missing "inputOption" throws JSONException.
                val subAnswer = JSONObject(Gson().toJson(dataAnswer[currentSubQuestion.questionId]))

                itemView.findViewById<KatexView>(R.id.tvAnswerValue).apply {
                    this.text = subAnswer.getString("inputOption")
                }
                itemView.findViewById<TextView>(R.id.answerNumber).apply {
                    // Typed answers have no option label, so that view is hidden.
                    this.visibility = View.GONE
                }
            } else {
                val subAnswer = JSONObject(Gson().toJson(
                    dataAnswer[currentSubQuestion?.questionId])
                )
                itemView.findViewById<TextView>(R.id.answerNumber).apply {
                    // selectOptionIndex is zero-based; a stored 2 is shown as the label for 3.
                    this.text = "${QuestionHelper.getOptionIndex(subAnswer.getInt("selectOptionIndex") + 1, locale.language)}. "
                }
                itemView.findViewById<KatexView>(R.id.tvAnswerValue).apply {
                    // Reads selectOption.translate.<language>.title, so the answer must have a
                    // translation for the current language.
                    this.text = subAnswer.getJSONObject("selectOption").getJSONObject("translate")
                        .getJSONObject(locale.language).getString("title")
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CardHolder(inflater, parent)
    }

    override fun getItemCount(): Int {
        // One row per array element, whatever subQuestion or dataAnswer contain.
        return list.length()
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val item = list.getJSONObject(position)
        holder.bind(item, position)
    }
}
