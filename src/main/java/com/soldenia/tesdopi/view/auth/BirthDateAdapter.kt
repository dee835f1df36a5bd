/*
 * Lists year rows in a RecyclerView and highlights one chosen row. Tapping a row stores its
 * position in rowIndex, redraws every row through notifyDataSetChanged so the old highlight
 * clears, and reports the position to the listener. Binding paints the selected row gray_300 with
 * black text and every other row white with gray text; no row is selected until the first tap.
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

class BirthDateAdapter(
    val context: Context,
    private val birthDateList: ArrayList<BirthDateData>,
    val listener: BirthDateActionListener
    ): RecyclerView.Adapter<BirthDateAdapter.ViewHolder>(){

    // index of the selected row
    private var rowIndex: Int? = null

    // listener for birth date selection
    interface BirthDateActionListener {
        fun onSelectBirthDate(position: Int)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_birthd_of_date, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {

        return birthDateList.size
    }

    /**
     * Only fills the year text; the colours are set in onBindViewHolder.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        private val year = itemView.findViewById<TextView>(R.id.tvYear)

        fun bindItems(birthDateList: BirthDateData){
            year.text = birthDateList.year
        }
    }

    /**
     * The click listener captures position at bind time; notifyDataSetChanged rebinds every row,
     * so each listener is replaced with a current one.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindItems(birthDateList[position])
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    rowIndex = position
                    notifyDataSetChanged()
                    listener.onSelectBirthDate(position)
                }
            })

            // Both branches set the colours because rows are recycled and would otherwise keep
            // another row's highlight.
            if (rowIndex != position){

                holder.itemView.setBackgroundResource(R.color.white)
                holder.itemView.findViewById<TextView>(R.id.tvYear).setTextColor(Color.GRAY)

            }else{

                holder.itemView.setBackgroundResource(R.color.gray_300)
                holder.itemView.findViewById<TextView>(R.id.tvYear).setTextColor(Color.BLACK)
            }
    }
}
