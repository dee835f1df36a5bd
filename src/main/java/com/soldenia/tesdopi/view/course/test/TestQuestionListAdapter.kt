/*
 * Renders one row per QuestionListItem. Each row shows the coin value, a localized question
 * number, the score, and the question title from the current language's translation. The row
 * background is tinted only when the user's answer record for that question's id has
 * isSelectOption set; otherwise it is white. A tap on a row reports its adapter position to
 * QuestionListListener. The question list and the answer map are read as given, and nothing here
 * notifies the adapter of changes.
 */
package com.soldenia.tesdopi.view.course.test

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.model.QuestionListItem
import com.soldenia.tesdopi.model.UserTestQuestion

class TestQuestionListAdapter(
    private val context: Context,
    private val questions: List<QuestionListItem>,
    private val userQuestions: Map<String,UserTestQuestion>,
    private val listener: QuestionListListener) :
    RecyclerView.Adapter<TestQuestionListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_test_question_list, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val localeHelper = LocaleHelper.getInstance()
        // The translate map is keyed by language; if the current language has no entry, the cast
        // yields null and the title falls back to an empty string.
        val translate = questions[position].question.translate[localeHelper.language] as HashMap<String,String>?
        val questionText = translate?.get("title")?: ""

        holder.coin.text = NumberHelper.getNumWithPlus(questions[position].coin)
        // One is added to rank before formatting, so a rank of 0 is displayed as the translated
        // form of 1.
        holder.questionNum.text = NumberHelper.getTranslatedIndexNum(questions[position].rank +1, localeHelper.language)
        holder.score.text = NumberHelper.getTranslatedIndexNum(questions[position].score,localeHelper.language)
        holder.question.setText(questionText)

        // Every branch sets a colour, because recycled holders keep whatever background the
        // previous row left on them.
        if (userQuestions[questions[position].id] != null){
            val userQuestion = userQuestions[questions[position].id]
            if (userQuestion != null && userQuestion.isSelectOption){
                holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.early_dawn))
            } else {
                holder.background.setBackgroundColor(Color.WHITE)
            }
        }else{
            holder.background.setBackgroundColor(Color.WHITE)
        }

        // The lambda captures the position from bind time, so the listener gets an index into
        // questions.
        holder.frameLayout.setOnClickListener {
            listener.onQuestionClick(position)
        }

    }

    /**
     * Views are looked up once per holder; each !! throws if the inflated layout lacks that id,
     * and the coin text is found inside the nested layoutCoinCount view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coin  = itemView.findViewById<View>(R.id.layoutCoinCount).findViewById<TextView>(R.id.textCoinValue)!!
        val question = itemView.findViewById<LoadingKatexView>(R.id.textQuestionText)!!
        val questionNum = itemView.findViewById<TextView>(R.id.textQuestionNum)!!
        val score = itemView.findViewById<TextView>(R.id.textScore)!!
        val frameLayout :FrameLayout = itemView.findViewById<FrameLayout>(R.id.frameLayout)!!
        val background : ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.container)!!
    }

    interface QuestionListListener{
        fun onQuestionClick(position: Int)
    }
}
