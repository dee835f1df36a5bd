/*
 * Shows a guide popup or a short "calculating score" screen between a course section and its
 * learn, test or result screens, choosing the text, layout and next screen from the integer
 * FLOW_TYPE extra. onCreate reads the extras and flow type, and onStart runs getIntentData.
 * getIntentData reads the flow's own extras and clears first-time preference flags, then setUpData
 * picks strings and a layout tag, and setUpLayout shows one layout block and wires its buttons to
 * onClick. onClick then opens the next screen and finishes, or for the retake flows 3 and 4 resets
 * wrong answers through FirestoreRepository and returns a result code. Flows 6 to 11 show no
 * buttons and instead schedule a timer that opens the result screen after 1.5 seconds; onStop and
 * onBackPressed cancel that timer.
 */
package com.soldenia.tesdopi.component.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.SoundPlay
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.course.competency.CompetencyResultActivity
import com.soldenia.tesdopi.view.course.competency.CompetencyTestActivity
import com.soldenia.tesdopi.view.course.learn.LearnActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseResultActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseTestActivity
import java.util.Timer
import java.util.TimerTask

/**
 * The activity is its own click listener: setUpLayout registers it on every button it shows, and
 * onClick dispatches first on the view id, then on flowType.
 */
class DescriptionActivity :BaseActivity(), View.OnClickListener {

    companion object {
        fun newInstance() = DescriptionActivity()
    }

    /**
     * Set once in onCreate from the launching intent. Every later read uses !!, so the screen must
     * be started with extras that include at least FLOW_TYPE and USER_SECTION.
     */
    var extras: Bundle? = null

    private lateinit var viewModel: DescriptionViewModel

    /**
     * Drives both the popup content and the button behaviour for values 1 to 11. getInt returns 0
     * when FLOW_TYPE is absent, and 0 matches no branch in setUpData, so no layout block is made
     * visible.
     */
    private var flowType = 0

    /**
     * Read from USER_COINS only for flows 6 to 11 (default 0) and forwarded unchanged to the
     * result screen.
     */
    private var userCoin = 0

    /**
     * Filled by setUpData and then copied into views by setUpLayout. Each flow overwrites only the
     * strings its layout uses.
     */
    private var buttonTextOne = ""
    private var buttonTextTwo = ""

    private var textOne = ""
    private var textTwo = ""

    /**
     * Replaced from the USER_SECTION extra on every getIntentData run. The flow 2 bottom button
     * changes its fields in place before forwarding it.
     */
    var userSectionData = IntentUserSection()

    /**
     * Both lists are initialised only by getIntentData, the competency list for flow 3 and the
     * diagnostic list for flow 4. Reading either one in any other flow throws
     * UninitializedPropertyAccessException.
     */
    lateinit var competencyQuestionList: List<TestQuestion>
    lateinit var diagnosticQuestionList: List<TestQuestion>

    /**
     * Keyed by question id. onClick reads them with getValue, so every question in the matching
     * list must have an entry, or the loop throws NoSuchElementException.
     */
    lateinit var userCompetencyQuestionMap: Map<String, UserTestQuestion>
    lateinit var userDiagnosticQuestionMap: Map<String, UserTestQuestion>

    /**
     * A set of question ids. Flows 3 and 4 add the wrongly answered ids to it. Flows 6 and 9
     * replace it with the RETAKE_TEST_MAP extra, and flows 6 to 11 forward it to the result
     * screen. Because it is a set, adding an id that is already present keeps one entry.
     */
    var retakeMap = HashSet<String>()

    /**
     * Holds the pending result-screen launch for flows 6 to 11 so that onStop, onBackPressed and a
     * later setUpData can cancel it. It is null when nothing is scheduled.
     */
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_description)

        // The view model is used only for getUser in flow 5.
        viewModel = ViewModelProvider(this).get(DescriptionViewModel::class.java)

        extras = intent.extras
        // The flow type is read once here. onStart reads only USER_SECTION and the flow-specific
        // extras again.
        flowType = extras!!.getInt("FLOW_TYPE")
    }

    override fun onStart() {
        super.onStart()

        // Flow 5 puts the user's first name in front of its text, so it waits for the user before
        // building the screen. Each emission runs getIntentData again. The other flows pass an
        // empty name. Because this is in onStart, the extras are read again and the layout rebuilt
        // every time the screen returns to the foreground.
        if (flowType == 5) {
            // Plays as soon as the screen starts, before the user data arrives, and plays again on
            // each onStart in flow 5.
            SoundPlay.playSound(this, 6, false)

            viewModel.getUser().observe(this, Observer {
                getIntentData(it.firstName)
            })
        } else
            getIntentData("")

    }

    override fun onStop() {
        // Cancelling here means the result screen never opens while this activity is stopped. The
        // next onStart rebuilds the screen through getIntentData, which schedules a fresh 1.5 s
        // timer for flows 6 to 11.
        timer?.cancel()
        timer = null
        super.onStop()
    }

    override fun onBackPressed() {
        timer?.cancel()
        timer = null
        // Only the retake popups (flows 3 and 4) set RESULT_CANCELED explicitly, so the screen
        // that opened them learns the retake was declined. Their other outcomes are RESULT_OK
        // after a reset and 4 when there is no connection.
        if (flowType == 3 || flowType == 4) {
            setResult(Activity.RESULT_CANCELED)
        }
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // btnX exists in both guide layouts, so closing the popup acts like Back in every flow
            // that shows buttons.
            R.id.btnX -> {
                onBackPressed()
            }
            // btnTop is wired only by layout tags 2 and 3, which means only flows 1 and 2 reach
            // this branch.
            R.id.btnTop -> {
                when {
                    flowType == 2 -> {
                        // In flow 2 the top button opens the learn screen for the section and
                        // closes this popup.
                        val intent = Intent(this, LearnActivity::class.java)
                        intent.putExtra("USER_SECTION", userSectionData)
                        startActivity(intent)
                        finish()
                    }
                    // In flow 1, the diagnostic description popup, a section whose diagnose is
                    // already done goes to its result with zero coins. Otherwise it goes to the
                    // diagnose test.
                    flowType == 1 -> {
                        val bundle = Bundle()
                        // The test's FLOW_TYPE is 9 for an active retake, 10 when earlier retakes
                        // exist, and 11 for a first attempt. isRetake is checked first, so a
                        // retake with retakeCount > 0 still gets 9.
                        val intent = if (userSectionData.isDiagnoseDone) {
                            val intent = Intent(this, DiagnoseResultActivity::class.java)
                            bundle.putInt("USER_COINS", 0)
                            intent
                        } else {
                            val intent = Intent(this, DiagnoseTestActivity::class.java)
                            when {
                                userSectionData.isRetake -> {
                                    bundle.putInt("FLOW_TYPE", 9)
                                }
                                userSectionData.retakeCount > 0 -> {
                                    bundle.putInt("FLOW_TYPE", 10)
                                }
                                else -> {
                                    bundle.putInt("FLOW_TYPE", 11)
                                }
                            }
                            intent
                        }
                        bundle.putBoolean("IS_FROM_SECTION", true)
                        bundle.putSerializable("USER_SECTION",userSectionData)

                        intent.putExtras(bundle)
                        startActivity(intent)
                        finish()
                    }
                }
            }
            // btnBottom is wired only by layout tag 3 (flow 2). Tag 2 hides it.
            R.id.btnBottom -> {
                if (flowType == 2) {
                    val bundle = Bundle()
                    // Turns the section data into its diagnose counterpart: the shared id, done,
                    // retake and count fields take the diagnostic values, so the next screen reads
                    // the diagnose state through the same fields. Example: with isRetakeDiagnostic
                    // true, isRetake becomes true and the test opens with FLOW_TYPE 9.
                    userSectionData.sectionId = userSectionData.diagnoseId
                    userSectionData.isCompetencyDone = userSectionData.isDiagnoseDone
                    userSectionData.isRetake = userSectionData.isRetakeDiagnostic
                    userSectionData.retakeCount = userSectionData.diagnosticRetakeCount
                    userSectionData.type = "DIAGNOSE"

                    val intent = if (userSectionData.isDiagnoseDone) {
                        val intent = Intent(this, DiagnoseResultActivity::class.java)
                        bundle.putInt("USER_COINS", 0)
                        intent
                    } else {
                        // first visit shows the diagnostic test description before the test itself
                        val intent = if (applicationContext.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE).getBoolean(
                                "FIRST_TIME_TAKE_DIAGNOSE", true)) {
                            val intent = Intent(this, DescriptionActivity::class.java)
                            bundle.putInt("FLOW_TYPE", 1)
                            intent
                        } else {
                            val intent = Intent(this, DiagnoseTestActivity::class.java)
                            when {
                                userSectionData.isRetake -> {
                                    bundle.putInt("FLOW_TYPE", 9)
                                }
                                userSectionData.retakeCount > 0 -> {
                                    bundle.putInt("FLOW_TYPE", 10)
                                }
                                else -> {
                                    bundle.putInt("FLOW_TYPE", 11)
                                }
                            }
                            intent
                        }

                        intent
                    }
                    bundle.putBoolean("IS_FROM_SECTION", true)
                    bundle.putSerializable("USER_SECTION",userSectionData)

                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }
            // Only layout tag 4 wires this button, and that tag is used by flows 3, 4 and 5.
            R.id.btnCompetencyTestBottom -> {
                when {
                    flowType == 3 -> {
                        //retake competency test
                        InternetConnectionHelper.hasInternetConnection()
                            .subscribe { b ->
                                if (b) {
                                    // With a connection, the ids of questions whose stored answer
                                    // has isCorrectOption false are added before the reset call.
                                    // Example: if q1 was answered correctly and q2 and q3 were
                                    // not, q2 and q3 are added.
                                    FirestoreRepository().apply {
                                        for (q in competencyQuestionList) {
                                            if (!userCompetencyQuestionMap.getValue(q.id).isCorrectOption)
                                                retakeMap.add(q.id)
                                        }

                                        // Receives the course and section ids, the full question
                                        // list and answer map, and the field name
                                        // "isCompetencyDone". The screen finishes with RESULT_OK
                                        // only in the success listener, so if the returned task
                                        // fails the popup stays open.
                                        resetUserTestQuestionForRetake(
                                            userSectionData.userCourseId,
                                            userSectionData.userSectionId,
                                            competencyQuestionList,
                                            userCompetencyQuestionMap,
                                            "isCompetencyDone"
                                        )
                                            .addOnSuccessListener {
                                                setResult(Activity.RESULT_OK)
                                                finish()
                                            }
                                    }
                                } else {
                                    // Result code 4 reports that there was no internet connection.
                                    // The caller can tell it apart from RESULT_OK and
                                    // RESULT_CANCELED.
                                    setResult(4)
                                    finish()
                                }
                            }
                    }
                    flowType == 4 -> {
                        //retake diagnostic test
                        InternetConnectionHelper.hasInternetConnection()
                            .subscribe { b ->
                                if (b) {
                                    // Same steps as the competency retake above, but over the
                                    // diagnostic list and map, with the field name
                                    // "isDiagnoseDone".
                                    FirestoreRepository().apply {
                                        for (q in diagnosticQuestionList) {
                                            if (!userDiagnosticQuestionMap.getValue(q.id).isCorrectOption)
                                                retakeMap.add(q.id)
                                        }

                                        resetUserTestQuestionForRetake(
                                            userSectionData.userCourseId,
                                            userSectionData.userSectionId,
                                            diagnosticQuestionList,
                                            userDiagnosticQuestionMap,
                                            "isDiagnoseDone"
                                        )
                                            .addOnSuccessListener {
                                                setResult(Activity.RESULT_OK)
                                                finish()
                                            }
                                    }
                                } else {
                                    setResult(4)
                                    finish()
                                }
                            }
                    }
                    // Opens the competency result if the competency is done. Otherwise it opens
                    // the competency test with FLOW_TYPE 6 for an active retake, 7 when earlier
                    // retakes exist, or 8 for a first attempt. isRetake is checked first, as in
                    // the diagnose branches.
                    flowType in 5 .. 8 -> {
                        val bundle = Bundle()
                        val intent = if (userSectionData.isCompetencyDone) {
                            val intent = Intent(this, CompetencyResultActivity::class.java)
                            bundle.putBoolean("IS_FROM_SECTION", true)
                            bundle.putInt("USER_COINS", 0)
                            intent
                        } else {
                            val intent = Intent(this, CompetencyTestActivity::class.java)
                            when {
                                userSectionData.isRetake -> {
                                    bundle.putInt("FLOW_TYPE", 6)
                                }
                                userSectionData.retakeCount > 0 -> {
                                    bundle.putInt("FLOW_TYPE", 7)
                                }
                                else -> {
                                    bundle.putInt("FLOW_TYPE", 8)
                                }
                            }
                            intent
                        }
                        bundle.putBoolean("IS_FROM_SECTION", true)
                        bundle.putSerializable("USER_SECTION",userSectionData)
                        intent.putExtras(bundle)
                        startActivity(intent)
                        finish()
                    }
                    // Mirrors the branch above for the diagnose screens. It picks the result
                    // screen from isCompetencyDone and puts IS_FROM_SECTION only when the result
                    // screen is chosen.
                    flowType in 9..11 -> {
                        val bundle = Bundle()
                        val intent = if (userSectionData.isCompetencyDone) {
                            val intent = Intent(this, DiagnoseResultActivity::class.java)
                            bundle.putBoolean("IS_FROM_SECTION", true)
                            bundle.putInt("USER_COINS", 0)
                            intent
                        } else {
                            val intent = Intent(this, DiagnoseTestActivity::class.java)
                            when {
                                userSectionData.isRetake -> {
                                    bundle.putInt("FLOW_TYPE", 9)
                                }
                                userSectionData.retakeCount > 0 -> {
                                    bundle.putInt("FLOW_TYPE", 10)
                                }
                                else -> {
                                    bundle.putInt("FLOW_TYPE", 11)
                                }
                            }
                            intent
                        }
                        bundle.putSerializable("USER_SECTION",userSectionData)

                        intent.putExtras(bundle)

                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * The serializable extras are cast to generic List, Map and HashSet types whose element types
     * cannot be checked at runtime, so a wrong element type fails only when an element is later
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getIntentData(name: String) {
        // Casting a missing USER_SECTION extra to the non-null type throws, so every flow needs
        // this extra.
        userSectionData = extras!!.getSerializable("USER_SECTION") as IntentUserSection
        when (flowType) {
            // Flows 1 and 2 clear their first-time flags as soon as the popup is built, so the
            // popup counts as seen even if the user closes it. The flag cleared here is the one
            // the flow 2 bottom button checks.
            1 -> {
                val preferences = applicationContext.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
                with(preferences.edit()) {
                    putBoolean("FIRST_TIME_TAKE_DIAGNOSE", false)
                    apply()
                }
            }
            2 -> {
                val preferences = applicationContext.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
                with(preferences.edit()) {
                    putBoolean("FIRST_TIME_LEARN", false)
                    apply()
                }
            }
            3 -> {
                competencyQuestionList = emptyList()
                userCompetencyQuestionMap = emptyMap()
                // QUESTION and USER_QUESTION must be the matching question list and the answer map
                // keyed by question id. Flow 4 reads the same keys for the diagnostic data.
                competencyQuestionList = extras!!.getSerializable("QUESTION") as List<TestQuestion>
                userCompetencyQuestionMap = extras!!.getSerializable("USER_QUESTION") as Map<String, UserTestQuestion>

                val preferences = applicationContext.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
                with(preferences.edit()) {
                    // Flows 3 and 4 share this flag, so showing either retake popup clears it for
                    // both.
                    putBoolean("FIRST_TIME_RETAKE_WRONG_QUESTION", false)
                    apply()
                }
            }
            4 -> {
                diagnosticQuestionList = emptyList()
                userDiagnosticQuestionMap = emptyMap()
                diagnosticQuestionList = extras!!.getSerializable("QUESTION") as List<TestQuestion>
                userDiagnosticQuestionMap = extras!!.getSerializable("USER_QUESTION") as Map<String, UserTestQuestion>

                val preferences = applicationContext.getSharedPreferences("SP_FIRST_TIME", Context.MODE_PRIVATE)
                with(preferences.edit()) {
                    putBoolean("FIRST_TIME_RETAKE_WRONG_QUESTION", false)
                    apply()
                }
            }
            6 -> {
                // Only flows 6 and 9, the active-retake codes, read RETAKE_TEST_MAP, and the cast
                // throws if it is missing. The other calculating flows forward whatever set the
                // field already holds.
                retakeMap = extras!!.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
                userCoin = extras!!.getInt("USER_COINS", 0)
            }
            7 -> {
                userCoin = extras!!.getInt("USER_COINS", 0)
            }
            8 -> {
                userCoin = extras!!.getInt("USER_COINS", 0)
            }
            9 -> {
                retakeMap = extras!!.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
                userCoin = extras!!.getInt("USER_COINS", 0)
            }
            10 -> {
                userCoin = extras!!.getInt("USER_COINS", 0)
            }
            11 -> {
                userCoin = extras!!.getInt("USER_COINS", 0)
            }
        }

        setUpData(name)
    }

    /**
     * Maps each flow to its strings and a layout tag: flow 1 uses tag 2, flow 2 uses tag 3, flows
     * 3, 4 and 5 use tag 4, and flows 6 to 11 use tag 1 plus a timer.
     */
    private fun setUpData(name: String) {
        when (flowType) {
            1 -> {
                buttonTextOne = resources.getString(R.string.COS_SEC_DIA_des_button_text)
                textOne = resources.getString(R.string.COS_SEC_DIA_des_title)

                setUpLayout(2)
            }
            2 -> {
                buttonTextOne = resources.getString(R.string.COS_SEC_LEN_button_text_one)
                buttonTextTwo = resources.getString(R.string.COS_SEC_LEN_button_text_two)
                textOne = resources.getString(R.string.COS_SEC_LEN_popup_text)

                setUpLayout(3)
            }
            3 -> {
                buttonTextOne =
                    resources.getString(R.string.COS_SEC_COM_REP_des_retake_button_tex)
                textOne = resources.getString(R.string.COS_SEC_COM_REP_des_retake_tex_one)
                textTwo = resources.getString(R.string.COS_SEC_COM_REP_des_retake_tex_two)

                setUpLayout(4)
            }
            4 -> {
                buttonTextOne =
                    resources.getString(R.string.COS_SEC_COM_REP_des_retake_button_tex)
                textOne = resources.getString(R.string.COS_SEC_COM_REP_des_retake_tex_one)
                textTwo = resources.getString(R.string.COS_SEC_COM_REP_des_retake_tex_two)

                setUpLayout(4)
            }
            5 -> {
                // In flow 5 the wording and button text depend on isCompetencyDone. onClick makes
                // the same check to choose between the competency result and the test.
                if (userSectionData.isCompetencyDone) {
                    buttonTextOne = resources.getString(R.string.COS_SEC_LEN_popup_des_button_text_one)
                    // The first name is joined directly to the resource text with no separator
                    // added here. Other flows pass an empty name.
                    textOne = name + resources.getString(R.string.COS_SEC_LEN_popup_des_text_three)
                    textTwo = resources.getString(R.string.COS_SEC_LEN_popup_des_text_four)
                } else {
                    buttonTextOne = resources.getString(R.string.COS_SEC_LEN_popup_des_button_text)
                    textOne = name + resources.getString(R.string.COS_SEC_LEN_popup_des_text_one)
                    textTwo = resources.getString(R.string.COS_SEC_LEN_popup_des_text_two)
                }

                setUpLayout(4)
            }
            6, 7, 8 -> {
                setUpLayout(1)

                // show the score calculation screen briefly, then open the result
                object : TimerTask() {
                    override fun run() {
                        val finishCalculateIntent = Intent(this@DescriptionActivity.applicationContext, CompetencyResultActivity::class.java)
                        val bundle = Bundle()
                        bundle.putBoolean("IS_FROM_SECTION", false)
                        bundle.putInt("FLOW_TYPE", flowType)
                        bundle.putInt("USER_COINS", userCoin)
                        bundle.putSerializable("RETAKE_TEST_MAP",retakeMap)
                        bundle.putSerializable("USER_SECTION",userSectionData)
                        finishCalculateIntent.putExtras(bundle)
                        startActivity(finishCalculateIntent)
                        finish()
                    }
                }.let {
                    // Any earlier timer is cancelled before a new one is made, so a repeated
                    // onStart leaves only one pending launch. A cancelled Timer cannot be reused,
                    // so a new one is created each time. The false argument makes it a non-daemon
                    // thread.
                    timer?.cancel()
                    timer = Timer("Finish Competency Test!", false).apply { schedule(it, 1500) }
                }
            }
            9, 10, 11 -> {
                setUpLayout(1)

                object : TimerTask() {
                    override fun run() {
                        // Same as the competency task above, but it opens the diagnose result
                        // screen.
                        val finishCalculateIntent = Intent(this@DescriptionActivity.applicationContext, DiagnoseResultActivity::class.java)
                        val bundle = Bundle()
                        bundle.putBoolean("IS_FROM_SECTION", false)
                        bundle.putInt("FLOW_TYPE", flowType)
                        bundle.putInt("USER_COINS", userCoin)
                        bundle.putSerializable("RETAKE_TEST_MAP",retakeMap)
                        bundle.putSerializable("USER_SECTION",userSectionData)
                        finishCalculateIntent.putExtras(bundle)
                        startActivity(finishCalculateIntent)
                        finish()
                    }
                }.let {
                    timer?.cancel()
                    timer = Timer("Finish Diagnostic Test!", false).apply { schedule(it, 1500) }
                }
            }
        }

    }

    /**
     * The tag picks which layout block becomes visible. Views are looked up inside their block
     * because both guide blocks contain a btnX, so a top-level lookup could return the other
     * block's button. This method only ever makes a block visible and never hides one.
     */
    private fun setUpLayout(tag: Int) {
        when (tag) {
            // one cat guide with a single button
            2 -> {
                val btnX = findViewById<View>(R.id.layoutGuideOneCat).findViewById<ImageButton>(R.id.btnX)
                val btnTop = findViewById<View>(R.id.layoutGuideOneCat).findViewById<AppCompatButton>(R.id.btnTop)
                // btnBottom is a LinearLayout whose label is the child textBottomBtn. This tag
                // hides it, leaving only the top button.
                val btnDown = findViewById<View>(R.id.layoutGuideOneCat).findViewById<LinearLayout>(R.id.btnBottom)

                btnDown.visibility = View.GONE
                findViewById<View>(R.id.layoutGuideOneCat).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutGuideOneCat).findViewById<TextView>(R.id.textCat).text = textOne
                btnTop.text = buttonTextOne

                btnX.setOnClickListener(this)
                btnTop.setOnClickListener(this)
            }
            // one cat guide with two buttons
            3 -> {
                val btnX = findViewById<View>(R.id.layoutGuideOneCat).findViewById<ImageButton>(R.id.btnX)
                val btnDown = findViewById<View>(R.id.layoutGuideOneCat).findViewById<LinearLayout>(R.id.btnBottom)
                val btnTop = findViewById<View>(R.id.layoutGuideOneCat).findViewById<AppCompatButton>(R.id.btnTop)

                findViewById<View>(R.id.layoutGuideOneCat).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutGuideOneCat).findViewById<TextView>(R.id.textCat).text = textOne
                // The bottom button's label is set on its child TextView, because the button
                // itself is a LinearLayout.
                btnDown.findViewById<TextView>(R.id.textBottomBtn).text = buttonTextTwo
                btnTop.text = buttonTextOne

                btnX.setOnClickListener(this)
                btnDown.setOnClickListener(this)
                btnTop.setOnClickListener(this)
            }
            // two cat guide with big and small text
            4 -> {
                val btnX = findViewById<View>(R.id.layoutGuideTwoCat).findViewById<ImageButton>(R.id.btnX)
                // The local name btnTop holds the btnCompetencyTestBottom view, so its clicks
                // reach the btnCompetencyTestBottom branch of onClick.
                val btnTop = findViewById<View>(R.id.layoutGuideTwoCat).findViewById<AppCompatButton>(R.id.btnCompetencyTestBottom)

                findViewById<View>(R.id.layoutGuideTwoCat).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutGuideTwoCat).findViewById<TextView>(R.id.textCatBig).text = textOne
                findViewById<View>(R.id.layoutGuideTwoCat).findViewById<TextView>(R.id.textCatSmall).text = textTwo
                btnTop.text = buttonTextOne

                btnX.setOnClickListener(this)
                btnTop.setOnClickListener(this)
            }
            1 -> {
                // Tag 1 wires no listeners. Before the timer fires, only Back leaves this screen.
                findViewById<View>(R.id.layoutCalculateScore).visibility = View.VISIBLE
            }
        }
    }
}
