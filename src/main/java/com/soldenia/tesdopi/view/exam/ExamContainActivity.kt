/*
 * Shows the introduction screen for one exam section, filled from chained LiveData in
 * ExamContainViewModel. The section read by the intent's testExamId supplies the toolbar title,
 * question count and header color, and its testSemesterId and libTestId drive two nested observers
 * for the header title and the lesson body. The lesson body decides whether the scrolling content
 * with its buttons, a coming-soon layout or a no-internet layout is shown. The start button opens
 * a one-time introduction screen the first time and the test card screen after that, finishing
 * this screen either way.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.katex.LoadingKatexView
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar

import java.util.HashMap

class ExamContainActivity : BaseActivity(), View.OnClickListener {

    lateinit var viewModelContain: ExamContainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exam_contain)

        // Scoped to this activity, so the same instance and its open Firestore listener survive
        // rotation.
        viewModelContain = ViewModelProvider(this).get(ExamContainViewModel::class.java)

        init()
    }

    private fun setUpToolbar() {
        val toolBarExamContain = findViewById<MaterialToolbar>(R.id.toolbarExamUsedLesson)
        toolBarExamContain.setNavigationOnClickListener { finish() }
    }

    fun init() {
        val locale = LocaleHelper.getInstance()
        setUpToolbar()

        findViewById<AppCompatButton>(R.id.btnTest).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnPreExam).setOnClickListener(this)

        // The launching intent must carry this extra; if it is absent the non-null cast throws and
        // the screen cannot open.
        val intentUserTestExam = intent.getSerializableExtra("USER_TEST_EXAM_DATA") as IntentUserTestExam
        if (intent.hasExtra("INTENT_TAG_HIDE_BUTTON_EXAM_CONTAIN")) {
            findViewById<AppCompatButton>(R.id.btnPreExam).visibility = View.GONE
        }

        //handling data semester
        viewModelContain.getSemesterInfo(intentUserTestExam.testExamId).observe(this, Observer { sectionExam ->
            if (sectionExam == null) return@Observer
            // Each getter returns the same LiveData on every call, so the observer added for an
            // earlier section emission is removed before the new one.
            val testSemesterLive = viewModelContain!!.getTestSemesterInfo(sectionExam.testSemesterId)
            testSemesterLive.removeObservers(this)
            testSemesterLive.observe(this, Observer { testSemester ->
                if (testSemester == null) return@Observer
                // Joins the semester title and the subject title in the device language, e.g.
                // "Semester 1 - Biology"; a missing translation for that language or key throws
                // here.
                findViewById<TextView>(R.id.tvExamTitle).text = "${testSemester.translate[locale.language]!!["title"]!!} - ${sectionExam.subject[locale.language]!!["title"]!!}"

                val description = sectionExam.translate[locale.language]!!["description"]!!
                // An empty description hides the whole header frame instead of showing a blank
                // area.
                if (description.isNotEmpty()) {
                    Utils.ensureVisibility(findViewById<FrameLayout>(R.id.layoutHeaderTitle), true)
                    findViewById<LoadingKatexView>(R.id.tvHeaderTitle).text = description as String
                } else {
                    Utils.ensureVisibility(findViewById<FrameLayout>(R.id.layoutHeaderTitle), false)
                }
            })

            // Unlike the lines above, a missing title is tolerated and leaves the toolbar title
            // unchanged.
            val title = sectionExam.translate!![locale.language]?.get("title");
            if (title != null) {
                findViewById<MaterialToolbar>(R.id.toolbarExamUsedLesson).title = title
            }

            findViewById<TextView>(R.id.tvExamQuestionNumber).text = "${sectionExam.questionNumber} " + resources.getString(R.string.HOM_EXAM_CONTAIN_title)
            // The color string must be one Color.parseColor accepts, such as "#3F51B5"; any other
            // value throws.
            findViewById<ConstraintLayout>(R.id.headerConstraintLayout).setBackgroundColor(Color.parseColor(sectionExam.color))
            findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarSession).setContentScrimColor(Color.parseColor(sectionExam.color))
            val libraryLive = viewModelContain.getLibraryData(sectionExam.libTestId)
            // getLibraryData hands back the same LiveData each time, so without this each new
            // section emission would stack another observer on it.
            libraryLive.removeObservers(this)
            libraryLive.observe(this, Observer { library ->
                if (!(library.translate[locale.language] as Map<String, String>?).isNullOrEmpty()) {
                    Utils.ensureVisibility(findViewById<View>(R.id.no_internet_layout), false)
                    Utils.ensureVisibility(findViewById<View>(R.id.coming_soon_layout), false)
                    Utils.ensureVisibility(findViewById<NestedScrollView>(R.id.nestedScrollView), true)
                    Utils.ensureVisibility(findViewById<LinearLayout>(R.id.layoutBottomButtons), true)
                    (library.translate[locale.language] as HashMap<String, String>?)?.get("content")?.let {
                        findViewById<LoadingKatexView>(R.id.textContent).setText(it)
                    }
                }
                else {
                    // If content was already shown from an earlier emission it stays on screen;
                    // only a screen with no content yet switches to a placeholder.
                    if (findViewById<LoadingKatexView>(R.id.textContent).text.isNullOrEmpty()) {
                        InternetConnectionHelper.hasInternetConnection().subscribe { isInternetConnection ->
                            Utils.ensureVisibility(findViewById<NestedScrollView>(R.id.nestedScrollView), false)
                            Utils.ensureVisibility(findViewById<LinearLayout>(R.id.layoutBottomButtons), false)
                            // Online means the lesson simply has no text, so coming soon is shown;
                            // offline means it could not be loaded, so the no-internet view is
                            // shown.
                            if (isInternetConnection) {
                                Utils.ensureVisibility(findViewById<View>(R.id.no_internet_layout), false)
                                Utils.ensureVisibility(findViewById<View>(R.id.coming_soon_layout), true)
                            } else {
                                Utils.ensureVisibility(findViewById<View>(R.id.coming_soon_layout), false)
                                Utils.ensureVisibility(findViewById<View>(R.id.no_internet_layout), true)
                            }
                        }
                    }
                }
            })
        })
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.btnTest -> goToTestActivity()
            R.id.btnPreExam -> Toast.makeText(this, intent.getStringExtra("INTENT_TAG_TEST_EXAM_LIB_ID"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun goToTestActivity() {
        val sp = getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
        // The flag stays false until the introduction screen has been opened once, so the first
        // press goes to ExamFirstTimeActivity and every later press goes straight to the test
        // card.
        if (sp.getBoolean("FIRST_TIME_EXAM", false)) {
            SoundPlay.playSound(this, 9, false)
            val intentTest = Intent(this, ExamTestCardActivity::class.java)
            intentTest.putExtra("USER_TEST_EXAM_DATA", intent.getSerializableExtra("USER_TEST_EXAM_DATA"))
            startActivity(intentTest)
            finish()
        } else {
            val spe = sp.edit()
            val intentTestAfterFirstTimeApps = Intent(this, ExamFirstTimeActivity::class.java)
            intentTestAfterFirstTimeApps.putExtra("USER_TEST_EXAM_DATA", intent.getSerializableExtra("USER_TEST_EXAM_DATA"))
            startActivity(intentTestAfterFirstTimeApps)
            finish()
            spe.putBoolean("FIRST_TIME_EXAM", true)
            spe.apply()
        }
    }

}
