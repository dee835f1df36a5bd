/*
 * Lists subject mastery rows with a collapsible length. The adapter starts with the first four
 * entries of the given list, and showMore and showLess switch between the full list and those
 * four, refreshing every row each time. isShowMore records which state is current, so the
 * fragment's toggle button can choose the next action. Each row shows the subject name, a progress
 * bar and a whole-number percentage.
 */
package com.soldenia.tesdopi.view.mycourse

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.SubjectProgress

class MyCourseReportSubjectProgressAdapter(private val list: List<SubjectProgress>): RecyclerView.Adapter<MyCourseReportSubjectProgressAdapter.ViewHolder>() {
    /**
     * getItemCount and onBindViewHolder both read this list, so it is swapped before
     * notifyDataSetChanged is called.
     */
    private var flexibleList:List<SubjectProgress> = emptyList()
    var isShowMore = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_subject_mastery_progress, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(flexibleList[position])
    }

    init {
        Log.d("MyCourseReportSubjectProgressAdapter", "init")
        flexibleList = list.take(4)
        Log.d("MyCourseReportSubjectProgressAdapter", "flexibleList.size: ${flexibleList.size}")
    }

    override fun getItemCount(): Int {
        return flexibleList.size
    }


    fun showMore() {
        Log.d("MyCourseReportSubjectProgressAdapter", "showMore")
        isShowMore = true
        flexibleList = list
        notifyDataSetChanged()
        Log.d("MyCourseReportSubjectProgressAdapter", "flexibleList.size: ${flexibleList.size}")
    }

    fun showLess() {
        Log.d("MyCourseReportSubjectProgressAdapter", "showLess")
        isShowMore = false
        flexibleList = list.take(4)
        notifyDataSetChanged()
        Log.d("MyCourseReportSubjectProgressAdapter", "flexibleList.size: ${flexibleList.size}")
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(item: SubjectProgress) {
            val subject = item.subject.toString()

            // A zero or negative total is treated as 1 so the division cannot fail; for example, a
            // score of 3 with a total of 0 gives 300.
            val total = if (item.totalMastery > 0) item.totalMastery else 1
            // Integer division truncates: 7 of 20 gives 35, and 1 of 30 gives 3.
            val progress = item.masteryScore * 100 / total
            // Small non-zero progress is raised so the bar stays visible
            val progressToShow = if (1> progress || 5< progress) progress else 6

            itemView.findViewById<TextView>(R.id.tvTitle).text = subject
            itemView.findViewById<ProgressBar>(R.id.progressbar).progress = progressToShow
            itemView.findViewById<TextView>(R.id.tvPercentage).text = "$progress%"
        }
    }
}
