/*
 * Shows a dialog listing years from a fixed start year through the current year and, when a row is
 * tapped, passes that year to the listener and closes. The adapter reports the tapped position to
 * onSelectBirthDate, which indexes the list that initView filled.
 */
package com.soldenia.tesdopi.component.popup

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.view.auth.BirthDateAdapter
import com.soldenia.tesdopi.view.auth.BirthDateData
import java.util.Calendar

class BirthDatePopup(context: Context, val listener: SelectYearListener) : AlertDialog(context),
    BirthDateAdapter.BirthDateActionListener {

    private var startYear = 1980
    private val birthDateList = ArrayList<BirthDateData>()
    var index: Int? = null

    interface SelectYearListener {
        fun onSelectYear(year: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_choose_birth_of_date)
        initView()
    }

    private fun initView() {
        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels
        // The dialog is 70% of the screen width by 50% of its height, so a 1080×2000 screen gives
        // a 756×1000 dialog.
        window!!.setLayout((width * 0.7F).toInt(), (height * 0.5F).toInt())

        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)

        findViewById<RecyclerView>(R.id.recyclerViewBirthOfDate)!!.also {
            it.layoutManager = LinearLayoutManager(context)
        }

        // The range is inclusive, so row i holds startYear + i and the current year is the last
        // row.
        for (i in startYear..year) {
            birthDateList.add(BirthDateData(i.toString()))
        }

        val adapter = BirthDateAdapter(context, birthDateList, this)
        findViewById<RecyclerView>(R.id.recyclerViewBirthOfDate)!!.adapter = adapter

        // Since row i holds startYear + i, position 2000 - 1980 = 20 is the row for the year 2000.
        findViewById<RecyclerView>(R.id.recyclerViewBirthOfDate)!!.scrollToPosition(2000 - startYear)
    }

    override fun onSelectBirthDate(position: Int) {
        index = position
        listener.onSelectYear(birthDateList[position].year)
        dismiss()
    }
}
