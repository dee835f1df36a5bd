/*
 * Shows a list of Level entries as selectable rows, highlights the row tapped last and reports
 * that position to a SelectGradeActionListener. Each row's title comes from the Level's translate
 * map, looked up by the LocaleHelper language. The selection lives only in rowIndex, so the
 * highlight is decided while binding.
 */
package com.soldenia.tesdopi.view.auth

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.model.Level
import java.util.HashMap

class GradeAdapter (val context: Context, private val gradeList: List<Level>, private val listener: SelectGradeActionListener):
    RecyclerView.Adapter<GradeAdapter.ViewHolder>(){

    /**
     * Position of the highlighted row; it stays null until the first tap, so every row starts
     * unhighlighted.
     */
    private var rowIndex:Int? = null

    interface SelectGradeActionListener {
        fun onSelectGrade(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_grade, parent, false)
        return GradeAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return gradeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val grade: Level = gradeList[position]
        holder.bindItems(grade)

        holder.itemView.setOnClickListener {
            rowIndex = position
            // Rebinding every row, not just the tapped one, repaints the previously highlighted
            // row back to white.
            notifyDataSetChanged()
            listener.onSelectGrade(position)
        }
        // This is checked on each bind because recycled holders keep their previous colors; for
        // example, with rowIndex 2 only position 2 gets gray_300 and black text.
        if(rowIndex == null || rowIndex != position) {
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.tvGrade).setTextColor(Color.GRAY)
        } else {
            holder.itemView.setBackgroundResource(R.color.gray_300)
            holder.itemView.findViewById<TextView>(R.id.tvGrade).setTextColor(Color.BLACK)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val grade:TextView = itemView.findViewById(R.id.tvGrade)
        val locale: LocaleHelper = LocaleHelper.getInstance()

        fun bindItems(gradeData: Level) {
            // A missing locale entry or a missing title gives an empty string instead of null.
            val gradeText = (gradeData.translate[locale.language] as HashMap<String, String>?)?.get("title") ?: ""
            grade.text = gradeText
        }
    }

}
