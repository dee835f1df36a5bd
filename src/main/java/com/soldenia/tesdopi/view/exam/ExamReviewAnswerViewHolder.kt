/*
 * Shows one reviewed exam question in a list row, together with the user's saved answer for it.
 * `bind` first turns the loosely typed question into a JSONObject through a Gson round trip. It
 * then either shows a nested list for LINK questions or fills a single answer row for every other
 * type. Answers are looked up in `answerData` by `questionId`: INPUT questions show the typed
 * text, while other types show the chosen option's label and its localized title. Most views are
 * found once in `init`, but a few are looked up again on each bind.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ExamReviewAnswerViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.item_exam_review_answer, parent, false)) {

    /**
     * Assigned only in bindInnerRecycler, so reading it before a LINK item has been bound throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ExamReviewAnswerGroupAnswerAdapter
    private var headerTitle: LinearLayout? = null
    private var layoutAnswer: LinearLayout? = null
    private var questionValue: LoadingKatexView? = null
    private var scoreValue: TextView? = null
    private var tvQuestionNumber: TextView? = null
    /**
     * Holds the nested list used for LINK questions and is hidden for every other type.
     */
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycleViewReviewAnswerItem)
    val locale = LocaleHelper.getInstance()

    init {
        headerTitle = itemView.findViewById(R.id.headerTitle)
        questionValue = itemView.findViewById(R.id.questionValue)
        tvQuestionNumber = itemView.findViewById(R.id.tvQuestionNumbers)
        layoutAnswer = itemView.findViewById(R.id.layoutAnswer)
        scoreValue = itemView.findViewById(R.id.scoreValue)
    }

    fun bind(context: Context, list: Any, subQuestion: MutableMap<String,ExamQuestion>, answerData: Map<String, Any>, position: Int, title: String) {
        // The Gson-to-JSON round trip lets any model object or map be read by key, and a missing
        // key makes the getString and getInt calls below throw JSONException.
        val list = JSONObject(Gson().toJson(list))

        // Only the first item of a section shows the section header
        if(position != 0){
            headerTitle?.visibility = View.GONE
        }else if(title.isEmpty()){
            headerTitle?.visibility = View.GONE
        }else{
            headerTitle?.visibility = View.VISIBLE
            itemView.findViewById<LoadingKatexView>(R.id.tvHeaderTitle).text = title.toString()
        }

        // LINK questions carry a "questions" array of child questions, whose answers the nested
        // adapter shows in place of the answer row.
        if(list.getString("type") == "LINK"){
            recyclerView.visibility = View.VISIBLE
            layoutAnswer?.visibility = View.GONE
            val item = list.getJSONArray("questions")
            bindInnerRecycler(context,item, subQuestion, answerData)
        }else{
            recyclerView.visibility = View.GONE
            layoutAnswer?.visibility = View.VISIBLE
            if(list.getString("type") == "INPUT"){
                // The stored answer for this questionId is re-read as JSON so its fields can be
                // fetched by name, and INPUT answers keep the typed text under inputOption.
                val answer = JSONObject(Gson().toJson(answerData[list.getString("questionId")]))
                itemView.findViewById<KatexView>(R.id.answerValue).text = answer.getString("inputOption")
                itemView.findViewById<TextView>(R.id.tvAnswerNumber).visibility = View.GONE
            }else{
                val answer = JSONObject(Gson().toJson(answerData[list.getString("questionId")]))
                // selectOptionIndex is zero based, so a stored 0 becomes 1 here before
                // QuestionHelper turns it into a label for the current language.
                val selectNumber = answer.getInt("selectOptionIndex") + 1
                itemView.findViewById<TextView>(R.id.tvAnswerNumber).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvAnswerNumber).text = QuestionHelper.getOptionIndex(selectNumber,locale.getLanguage()) + ". "
                // The chosen option's title comes from its translate map under the current
                // language code, so an answer without that language throws JSONException.
                itemView.findViewById<KatexView>(R.id.answerValue).text = answer.getJSONObject("selectOption").getJSONObject("translate").getJSONObject(locale.getLanguage()).getString("title")
            }
        }
        scoreValue?.text = "${list.getInt("score")} ពិន្ទុ)"
        // rank is zero based, so a rank of 2 is passed to NumberHelper as 3.
        tvQuestionNumber?.text = NumberHelper.getRomanIndexNumWithDot((list.getInt("rank") + 1))
        questionValue?.text = list.getJSONObject("translate").getJSONObject(locale.language).getString("title")
    }

    /**
     * A new adapter and layout manager are created on every bind, so a recycled holder never shows
     * the previous item's children.
     */
    private fun bindInnerRecycler(context: Context,list: JSONArray, subQuestion: MutableMap<String,ExamQuestion>, answerData: Map<String, Any>) {
        adapter = ExamReviewAnswerGroupAnswerAdapter(list, subQuestion, answerData)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }
}
