/*
 * Builds the per-question result list of a finished test. Each row looks up the user's answer by
 * matching the question's id against userQuestions, then shows the question number, a correct or
 * incorrect mark, the score earned and a coin value. Whether the coin group appears depends on
 * isFromSection, retakeCount and, during a retake, on retakeMap. Tapping a row opens
 * TestQuestionResultActivity with that question and answer, or shows a toast when the question has
 * no answer entry.
 */
package com.soldenia.tesdopi.view.course.test

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion

class TestResultAdapter(
    private val context: Context,
    private val isFromSection: Boolean,
    private val isRetake: Boolean,
    private val questions: List<TestQuestion>,
    private val userQuestions: Map<String, UserTestQuestion>,
    private val retakeMap: HashSet<String>,
    private val retakeCount: Int
): RecyclerView.Adapter<TestResultAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_report_question, parent, false)
        return ViewHolder(v)
    }

    /**
     * userQuestions is keyed by question id. A question with no entry yields null, which bindItems
     * treats the same as a wrong answer.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val question = userQuestions[questions[position].id]
        // retakeMap is only checked when isRetake is set. Outside a retake, no question counts as
        // a retake question.
        val isRetakeQuestion = if (isRetake) retakeMap.contains(questions[position].id) else false
        holder.bindItems(questions[position], question, isRetakeQuestion, position)
    }

    override fun getItemCount(): Int = questions.size

    fun getQuestionList() = questions

    fun getUserQuestionMap() = userQuestions

    //the class is holding the list question view
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Hides the marks and the score and coin groups until the first bind. The listener is
         * attached to frameLayout, the id that onClick switches on.
         */
        init {
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), false)
            Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), false)
            Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupCoin), false)
            Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupScore), false)
            itemView.findViewById<FrameLayout>(R.id.frameLayout).setOnClickListener(this)
        }

        fun bindItems(question: TestQuestion, userQuestion: UserTestQuestion?, isRetakeQuestion: Boolean, rank: Int){
            val itemView = itemView
            val languageHelper = LocaleHelper.getInstance()

            // Rows are numbered from one, so position 0 is shown as question 1.
            itemView.findViewById<TextView>(R.id.textQuestionNum).text = NumberHelper.getTranslatedIndexNum(rank + 1, languageHelper.getLanguage())

            // A correct answer shows the question's full score, its coin value with a plus sign,
            // the check mark and both groups.
            if (userQuestion != null && userQuestion.isCorrectOption){
                itemView.findViewById<TextView>(R.id.textScore).text = NumberHelper.getTranslatedIndexNum(question.score, languageHelper.getLanguage())
                itemView.findViewById<TextView>(R.id.textCoinValue).text = NumberHelper.getNumWithPlus(question.coin)
                Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), true)
                Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), false)
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupCoin), true)
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupScore), true)
            }else{
                // A wrong or missing answer shows a score of 0 and sets the coin text to
                // question.coin - 1 (coin 5 passes 4 to getNumWithPlus). Both groups are hidden.
                itemView.findViewById<TextView>(R.id.textScore).text = NumberHelper.getTranslatedIndexNum(0, languageHelper.getLanguage())
                itemView.findViewById<TextView>(R.id.textCoinValue).text = NumberHelper.getNumWithPlus(question.coin - 1)
                Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageIncorrect), true)
                Utils.ensureVisibility(itemView.findViewById<ImageView>(R.id.imageCorrect), false)
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupCoin), false)
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupScore), false)
            }

            // Every case here requires a correct answer, so a wrong answer's coin group stays
            // hidden. The group is shown for tests started from a section or after at least one
            // retake.
            if ((isFromSection || retakeCount > 0) && userQuestion != null && userQuestion.isCorrectOption){
                Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupCoin), true)
            }else{
                // During a retake, the coin group also appears for correct questions that are not
                // in retakeMap.
                if (isRetake && !isRetakeQuestion && userQuestion != null && userQuestion.isCorrectOption){
                    Utils.ensureVisibility(itemView.findViewById<Group>(R.id.groupCoin), true)
                }
            }
        }

        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.frameLayout -> {
                    // The position is read at click time through bindingAdapterPosition. Without
                    // an answer entry there is nothing to pass, so only a toast is shown.
                    if (userQuestions[questions[bindingAdapterPosition].id] == null){
                        Toast.makeText(context, context.resources.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }else{
                        val intent = Intent(context, TestQuestionResultActivity::class.java)
                        // The activity receives three extras: "POSITION", "QUESTION" and
                        // "USER_QUESTION". Both model objects are put in as Serializable, so they
                        // must be read back under these same keys.
                        val bundle = Bundle()
                        bundle.putInt("POSITION", bindingAdapterPosition)
                        bundle.putSerializable("QUESTION", questions[bindingAdapterPosition])
                        bundle.putSerializable("USER_QUESTION", userQuestions[questions[bindingAdapterPosition].id])
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

}
