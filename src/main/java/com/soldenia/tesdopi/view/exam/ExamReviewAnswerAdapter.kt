package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.model.ExamQuestionDataSet

/**
 * One row per entry of list.questionList. The header title is the semester description in the
 * current language.
 */
class ExamReviewAnswerAdapter(
    /**
     * Context
     */
    private val context: Context,
    /**
     * Exam List
     */
    private val list: ExamQuestionDataSet,
    /**
     * Each Exam Answer
     */
    private val answerData: Map<String, Any>,
    private val headerTitle: String
): RecyclerView.Adapter<ExamReviewAnswerViewHolder>() {
    /**
     * On Create View Holder
     * @param parent  parent
     * @param viewType viewType
     * @return ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamReviewAnswerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ExamReviewAnswerViewHolder(inflater, parent)
    }
    /**
     * Get Item Count
     * @return itemCount
     */
    override fun getItemCount(): Int {
        return list.questionList.size
    }

    /**
     * Bind View Holder
     * @param holder ViewHolder
     */
    override fun onBindViewHolder(holder: ExamReviewAnswerViewHolder, position: Int) {
        // The whole sub-question map and answer map go to every row, along with the row position.
        holder.bind(context, list.questionList[position], list.subQuestionMap, answerData, position, headerTitle)
    }

    /**
     * Exposes the constructor data so the activity can submit exactly what is displayed without
     * keeping its own copy.
     */
    val questionDataSet: ExamQuestionDataSet
        get() = list

    val userQuestionMap: Map<String, Any>
        get() = answerData
}
