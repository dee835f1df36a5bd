/*
 * Feeds an exam's top-level questions to a RecyclerView, one ExamResultViewHolder per entry of
 * questionList. Every row gets the same subQuestionMap, answer map and titles string, and its
 * position decides inside the holder whether the header appears.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.model.ExamQuestionDataSet

class ExamResultAdapter(
    private val context: Context,
    private val list: ExamQuestionDataSet,
    private val answerData: Map<String, Any?>,
    private val titles: String
) : RecyclerView.Adapter<ExamResultViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamResultViewHolder {
        return ExamResultViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun getItemCount(): Int = list.questionList.size

    override fun onBindViewHolder(holder: ExamResultViewHolder, position: Int) {
        val dataList = list.questionList[position]
        val subQuestion = list.subQuestionMap
        // Position is passed so that only the first row can show titles.
        holder.bind(context, dataList, subQuestion, answerData, position, titles)
    }
}
