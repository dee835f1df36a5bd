/*
 * Binds one top-level exam question in the results list: the header on the first row, the question
 * number, the question text, the score and the learner's answer. The question arrives as an
 * untyped object and goes through Gson into a JSONObject, so its type, questionId, score, rank and
 * translate fields can be read by key. Plain and INPUT questions fill the single answer row from
 * answerData. LINK questions hide that row and hand their questions array to a nested
 * ExamResultGroupAnswerAdapter. Views used on every bind are looked up once, when the holder is
 * created.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.soldenia.tesdopi.model.ExamQuestion
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class ExamResultViewHolder (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(
    R.layout.item_exam_review_answer,
    parent,
    false)
    ) {

    val locale = LocaleHelper.getInstance()
    /**
     * Assigned only by bindInnerRecycler, so it stays uninitialized for a holder that has never
     * shown a LINK question; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: ExamResultGroupAnswerAdapter
    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recycleViewReviewAnswerItem)
    private val headerTitle = itemView.findViewById<LinearLayout>(R.id.headerTitle)
    private val questionValue = itemView.findViewById<LoadingKatexView>(R.id.questionValue)
    private val tvQuestionNumber = itemView.findViewById<TextView>(R.id.tvQuestionNumbers)
    private val layoutAnswer = itemView.findViewById<LinearLayout>(R.id.layoutAnswer)
    private val scoreValue = itemView.findViewById<TextView>(R.id.scoreValue)

    fun bind(context: Context, list: Any,subQuestion: Map<String, ExamQuestion>, answerData: Map<String, Any?>,position: Int,titles: String) {
        val json = JSONObject(Gson().toJson(list))
        // Only position 0 may show the header, and other rows hide it explicitly so a recycled
        // first-row holder does not carry it down the list.
        if(position != 0) {
            headerTitle.visibility = View.GONE
        } else {
            if (titles.isEmpty()) {
                headerTitle.visibility = View.GONE
            } else {
                headerTitle.visibility = View.VISIBLE
                val tvHeaderTitle = itemView.findViewById<LoadingKatexView>(R.id.tvHeaderTitle)
                tvHeaderTitle.text = titles
            }
        }
        // Linked questions show their sub-answers in a nested list
        if(json.getString("type") != "LINK") {
            recyclerView.visibility = View.GONE
            layoutAnswer.visibility = View.VISIBLE
            if(json.getString("type") == "INPUT") {
                // The INPUT answer must be present and hold inputOption and matchOptionIndex; a
                // null map entry becomes JSON null, which JSONObject rejects.
                val answerData = JSONObject(Gson().toJson(answerData[json.getString("questionId")]))
                val tvAnswerValue: KatexView = itemView.findViewById(R.id.answerValue)
                val tvAnswerNumber: TextView = itemView.findViewById(R.id.tvAnswerNumber)
                val answerValue = answerData.getString("inputOption")
                tvAnswerValue.text = answerValue
                tvAnswerNumber.visibility = View.GONE
                // Exactly 1 means correct; both branches set the background and both icons so a
                // recycled row does not keep the previous result.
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
            }  else {
                // It starts empty and is replaced only when an answer exists for the question.
                // A present entry must hold selectOptionIndex, selectOption and isCorrectOption, or
                // the getters below throw.
                var dataAnswer: JSONObject = JSONObject()
                if(answerData[json.getString("questionId")] == null) {}
                else {
                    dataAnswer = JSONObject(Gson().toJson(answerData[json.getString("questionId")]))
                }
                val tvAnswerNumber: TextView = itemView.findViewById(R.id.tvAnswerNumber)
                // length() == 0 stands for no recorded answer: with no entry the label is hidden,
                // value stays 0 and the answer text is empty.
                tvAnswerNumber.visibility = if (dataAnswer.length() == 0) View.GONE else View.VISIBLE
                // selectOptionIndex is 0-based, so a stored 1 yields value 2 for the label.
                val value = if (dataAnswer.length() == 0) 0 else dataAnswer.getInt("selectOptionIndex") + 1
                if (dataAnswer.length() != 0) tvAnswerNumber.text =
                    "${QuestionHelper.getOptionIndex(value, locale.getLanguage())}. "
                val tvAnswerValue: KatexView = itemView.findViewById(R.id.answerValue)
                val answerValue = if (dataAnswer.length() == 0) "" else dataAnswer.getJSONObject("selectOption")
                    .getJSONObject("translate").getJSONObject(locale.getLanguage()).getString("title")
                tvAnswerValue.text = answerValue
                // The length check comes first, so an unanswered question reaches the incorrect
                // styling without calling getBoolean on an empty object.
                if(dataAnswer.length() != 0 && dataAnswer.getBoolean("isCorrectOption")) {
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
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutAnswer.visibility = View.GONE
            // A LINK question must carry a questions array; its entries are resolved by questionId
            // inside the nested adapter.
            val group = json.getJSONArray("questions")
            // Rebuilt on every bind because a recycled holder may have last shown a different
            // linked question.
            bindInnerRecycler(context, group, subQuestion, answerData)
        }
        // score, rank and translate are read after the branches for every question type, so each
        // question object needs them.
        val score = json.getInt("score")
        scoreValue.text = "${score} ${context.resources.getString(R.string.HOM_EXAM_RESULT_card_text_two)})"
        // rank is 0-based: rank 0 passes 1 to NumberHelper.getRomanIndexNumWithDot.
        tvQuestionNumber.text = NumberHelper.getRomanIndexNumWithDot(json.getInt("rank") + 1)
        val question = json.getJSONObject("translate").getJSONObject(locale.getLanguage()).getString("title")
        questionValue.text = question
    }

    private fun bindInnerRecycler(context: Context, item: JSONArray, subQuestion: Map<String, ExamQuestion>, answerData: Map<String, Any?>) {
        // Each call creates a new adapter and LinearLayoutManager; the nested list shares the
        // outer subQuestion and answerData maps.
        adapter = ExamResultGroupAnswerAdapter(item, subQuestion, answerData)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }
}
