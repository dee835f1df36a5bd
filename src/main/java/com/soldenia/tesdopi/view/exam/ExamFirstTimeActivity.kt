/*
 * Shows an intro screen before a test by filling the included description layout with first-time
 * texts and sending its two buttons to this activity's click handler. Back just closes the screen.
 * The test button forwards the incoming USER_TEST_EXAM_DATA extra unchanged to
 * ExamTestCardActivity and then finishes, so returning from the test does not land here again.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity

class ExamFirstTimeActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_first_time)

        init()
    }

    /**
     * Every view is looked up inside includeExamDes, so the ids resolve within that included
     * layout.
     */
    fun init() {
        findViewById<View>(R.id.includeExamDes).findViewById<AppCompatButton>(R.id.btnDoTest)
            .setOnClickListener(this)

        findViewById<View>(R.id.includeExamDes).findViewById<ImageButton>(R.id.btnBack)
            .setOnClickListener(this)

        findViewById<View>(R.id.includeExamDes).findViewById<TextView>(R.id.textCatBig).text =
            resources.getString(R.string.HOM_EXAM_FIRST_TIME_text_one)

        findViewById<View>(R.id.includeExamDes).findViewById<TextView>(R.id.textCatSmall).text =
            resources.getString(R.string.HOM_EXAM_FIRST_TIME_text_two)

        // Replaces the layout's button label with the first-time wording.
        findViewById<View>(R.id.includeExamDes).findViewById<AppCompatButton>(R.id.btnDoTest).text =
            resources.getString(R.string.HOM_EXAM_FIRST_TIME_text_three)
    }

    override fun onClick(v: View?) {
        // A null view throws here; ids other than the two buttons do nothing.
        when (v!!.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.btnDoTest -> {
                val intent = Intent(this, ExamTestCardActivity::class.java)
                // The extra is passed on as a Serializable without being cast or checked.
                intent.putExtra("USER_TEST_EXAM_DATA", this.intent.getSerializableExtra("USER_TEST_EXAM_DATA"))
                startActivity(intent)
                finish()
            }
        }
    }

}
