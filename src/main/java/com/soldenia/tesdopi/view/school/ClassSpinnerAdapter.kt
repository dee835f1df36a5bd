/*
 * Supplies spinner rows for an array of school classes and shades each dropdown entry by its
 * program code. Colors are assigned once in init from the array order, and getDropDownView reads
 * them for every row it builds.
 */
package com.soldenia.tesdopi.view.school

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.SchoolClassAPI

class ClassSpinnerAdapter (context: Context, val list:Array<SchoolClassAPI>):
    ArrayAdapter<SchoolClassAPI>(context, R.layout.item_school_class_spinner, R.id.text, list){

    /**
     * Maps each distinct program_code to a color resource id. A null code is a valid HashMap key,
     * so all null codes share one color. The map is filled only in init.
     */
    private val programColor:HashMap<String?, Int> = hashMapOf()
    lateinit var inflater:LayoutInflater

    init {
        setDropDownViewResource(R.layout.item_school_class_spinner_dropdown)
        var counter = 0
        // Colors alternate for each new code in order of first appearance. Codes A, A, B, C give A
        // granny_smith_apple (counter 0), B green_100 (counter 1) and C granny_smith_apple
        // (counter 2). A repeated code keeps its first color and does not advance the counter.
        list.forEach {
            if(!programColor.containsKey(it.program_code)){
                if(counter%2>0){
                    programColor[it.program_code] = R.color.green_100
                }else{
                    programColor[it.program_code] = R.color.granny_smith_apple
                }
                counter++
            }
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val dropDownView = super.getDropDownView(position, convertView, parent)
        val tv = dropDownView.findViewById<TextView>(R.id.text)
        // white_ice is the fallback when a code has no map entry.
        val colorID = programColor[list[position].program_code] ?: R.color.white_ice
        tv.setBackgroundColor(ContextCompat.getColor(context, colorID))
        val line = dropDownView.findViewById<View>(R.id.spinnerLine)
        // Hide the divider under the last item only
        if(position == list.size-1){
            Utils.ensureVisibility(line, false)
        }else{
            Utils.ensureVisibility(line, true)
        }
        return dropDownView
    }

}
