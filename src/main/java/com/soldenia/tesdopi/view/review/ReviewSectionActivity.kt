/*
 * Hosts the review section by inflating activity_review_section and doing nothing else.
 */
package com.soldenia.tesdopi.view.review

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.soldenia.tesdopi.R

class ReviewSectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_section)
    }
}
