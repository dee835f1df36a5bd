/*
 * Inflates the static exam result popup layout; unlike the other screens it extends
 * AppCompatActivity directly.
 */
package com.soldenia.tesdopi.view.exam

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.soldenia.tesdopi.R

class ExamPopupResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_popup_result)
    }
}
