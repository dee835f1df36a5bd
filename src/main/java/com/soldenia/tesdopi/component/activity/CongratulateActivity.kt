/*
 * Shows the reward screen after a course section or a test finishes. onCreate reads the flow type,
 * the user's coin total and the section from the launching intent, and the flow type sets the
 * bonus coins and fills either the course layout or the diagnostic progress layout. Tapping Next
 * opens GetScorePopup running from the old total to the new one. About 1500 ms later a Timer task
 * opens DescriptionActivity with the raised total, the same section and, for flows 6 and 9, the
 * retake set, then closes this screen. onDestroy cancels the timer.
 */
package com.soldenia.tesdopi.component.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.circleprogress.CircularProgressIndicator
import com.soldenia.tesdopi.component.popup.GetScorePopup
import com.soldenia.tesdopi.model.IntentUserSection
import java.util.Timer
import java.util.TimerTask

class CongratulateActivity : BaseActivity(), View.OnClickListener {

    /**
     * Coin total before this completion's bonus is added.
     */
    private var userCoin: Int = 0
    private var flowType: Int = 0
    /**
     * Bonus for this completion, set per flow: 3 for flows 5, 6 and 9, 4 for flows 7 and 10, and 5
     * for flows 8 and 11; it stays 0 for any other flow.
     */
    private var completionCoin: Int = 0
    /**
     * Read from the intent only for flows 6 and 9, and forwarded unchanged to the next screen.
     */
    private var retakeMap: HashSet<String> = hashSetOf()
    private var userSectionData: IntentUserSection = IntentUserSection()
    /**
     * Created on the first Next tap and cancelled in onDestroy, so a task still pending cannot
     * start the next screen after this one is gone.
     */
    private var goToTestTimer: Timer? = null

    /**
     * ACTIVITY LIFE-CYCLE
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_congratulate)

        // Must follow setContentView, because setUpDialog looks up views in this layout.
        getIntentData()

        findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener(this)
    }

    override fun onDestroy() {
        goToTestTimer?.cancel()
        goToTestTimer = null
        super.onDestroy()
    }

    private fun getIntentData() {
        // The caller must supply extras; a missing bundle throws here.
        val bundle = intent.extras!!

        // getInt yields 0 when the key is absent, so no branch below matches, the layout keeps its
        // defaults and completionCoin stays 0.
        flowType = bundle.getInt("FLOW_TYPE")
        userCoin = bundle.getInt("USER_COINS")
        userSectionData = bundle.getSerializable("USER_SECTION") as IntentUserSection

        // Flow types 5..11: course, then competency and diagnostic test results
        when (flowType) {
            // The progress starts at 0.0 and ends at 100.0 here, while flows 6, 7, 9 and 10 start
            // at 100.0.
            5 -> {
                completionCoin = 3
                setUpDialog(
                    0.0,
                    100.0,
                    "ពូកែណាស់",
                    "ចប់មេរៀនបាត់",
                    "ទទួលបានកាក់មាសបន្ថែម។",
                    "LEARN"
                )
            }
            6 -> {
                // Flows 6 and 9 require this extra; if it is absent, the cast of null to a
                // non-null set throws.
                retakeMap = bundle.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
                completionCoin = 3
                setUpDialog(
                    100.0,
                    100.0,
                    "អបអរសារទរ",
                    "ធ្វើតេស្តចប់ហើយ",
                    "\u1791\u1791\u17bd\u179b\u1794\u17b6\u1793\u1780\u17b6\u1780\u17cb\u1798\u17b6\u179f\u1794\u1789\u17d2\u1785\u17d2\u1785\u1794\u17cb\n \u178f\u17c1\u179f\u17d2\u178f\u17a1\u17be\u1784\u179c\u17b7\u1789",
                    "COMPETENCY"
                )
            }
            7 -> {
                completionCoin = 4
                setUpDialog(
                    100.0,
                    100.0,
                    "អបអរសារទរ",
                    "ធ្វើតេស្តចប់ហើយ",
                    "\u1791\u1791\u17bd\u179b\u1794\u17b6\u1793\u1780\u17b6\u1780\u17cb\u1798\u17b6\u179f\u1794\u1789\u17d2\u1785\u17d2\u1785\u1794\u17cb\n \u178f\u17c1\u179f\u17d2\u178f\u17a1\u17be\u1784\u179c\u17b7\u1789",
                    "COMPETENCY"
                )
            }
            8 -> {
                completionCoin = 5
                setUpDialog(
                    0.0,
                    100.0,
                    "អបអរសារទរ",
                    "ធ្វើតេស្តចប់ហើយ",
                    "ទទួលបានកាក់មាសបញ្ចប់តេស្ត",
                    "COMPETENCY"
                )
            }
            9 -> {
                retakeMap = bundle.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
                completionCoin = 3
                setUpDialog(
                    100.0,
                    100.0,
                    "អបអរសារទរ",
                    "ធ្វើតេស្តចប់ហើយ",
                    "\u1791\u1791\u17bd\u179b\u1794\u17b6\u1793\u1780\u17b6\u1780\u17cb\u1798\u17b6\u179f\u1794\u1789\u17d2\u1785\u1794\u17cb\n \u178f\u17c1\u179f\u17d2\u178f\u17a1\u17be\u1784\u179c\u17b7\u1789",
                    "DIAGNOSE"
                )
            }
            10 -> {
                completionCoin = 4
                setUpDialog(
                    100.0,
                    100.0,
                    "អបអរសារទរ",
                    "ធ្វើតេស្តចប់ហើយ",
                    "\u1791\u1791\u17bd\u179b\u1794\u17b6\u1793\u1780\u17b6\u1780\u17cb\u1798\u17b6\u179f\u1794\u1789\u17d2\u1785\u1794\u17cb\n \u178f\u17c1\u179f\u17d2\u178f\u17a1\u17be\u1784\u179c\u17b7\u1789",
                    "DIAGNOSE"
                )
            }
            11 -> {
                completionCoin = 5
                setUpDialog(
                    0.0,
                    100.0,
                    "អបអរសារទរ",
                    "ធ្វើតេស្តចប់ហើយ",
                    "\u1791\u1791\u17bd\u179b\u1794\u17b6\u1793\u1780\u17b6\u1780\u17cb\u1798\u17b6\u179f\u1794\u1789\u17d2\u1785\u1794\u17cb\u178f\u17c1\u179f\u17d2\u178f",
                    "DIAGNOSE"
                )
            }
        }
    }

    override fun onClick(v: View?) {
        // Only btnNext has this listener, so v is never null here.
        when (v!!.id) {
            R.id.btnNext -> {
                showPopUp()
            }
        }

    }

    private fun showPopUp() {
        val currentCoin = userCoin
        // The popup runs from the old total to the new one; for example, 12 coins with flow 8 goes
        // from 12 to 17.
        val getScore = GetScorePopup(this, currentCoin, userCoin + completionCoin)
        getScore.show()

        // Created once and reused for later taps; it is not a daemon thread.
        if (goToTestTimer == null) goToTestTimer = Timer("Go To Test", false)
        goToTestTimer!!.schedule(object : TimerTask() {
            // Runs on the timer's own thread 1500 ms after the tap, not on the main thread.
            override fun run() {
                when (flowType) {
                    // Only the flows that getIntentData handles lead on to DescriptionActivity;
                    // for any other flow the popup stays open and nothing is launched.
                    5, 6, 7, 8, 9, 10, 11 -> {
                        val intent =
                            Intent(applicationContext, DescriptionActivity::class.java)
                        val bundle = Bundle()
                        bundle.putInt("FLOW_TYPE", flowType)
                        // Forwards the raised total, e.g. 12 + 5 = 17, so the next screen starts
                        // from the updated coins.
                        bundle.putInt("USER_COINS", userCoin + completionCoin)
                        bundle.putSerializable("USER_SECTION", userSectionData)

                        if (flowType == 6 || flowType == 9) {
                            bundle.putSerializable("RETAKE_TEST_MAP", retakeMap)
                        }
                        intent.putExtras(bundle)
                        startActivity(intent)
                        // Finishing removes this screen, so Back from DescriptionActivity does not
                        // return to it.
                        finish()
                        getScore.dismiss()
                    }
                }
            }
        }, 1500)
    }

    /**
     * For type DIAGNOSE it shows the rocket and the diagnostic ring, hides the course ring and the
     * section number, and swaps the oval background; for any other type it hides the diagnostic
     * ring and writes the section number into the course ring. The text and coin views are filled
     * the same way for every type.
     */
    private fun setUpDialog(
        progressStart: Double,
        progressEnd: Double,
        textOne: String,
        textTwo: String,
        textThree: String,
        type: String,
    ) {


        if (type == "DIAGNOSE") {
            val imageRocket = findViewById<ImageView>(R.id.imageRocket)
            imageRocket.visibility = View.VISIBLE

            val pbCourseProgress =
                findViewById<CircularProgressIndicator>(R.id.pbCourseProgress)
            pbCourseProgress.visibility = View.GONE

            val textSectionNumber = findViewById<TextView>(R.id.textSectionNumber)
            textSectionNumber.visibility = View.GONE

            findViewById<FrameLayout>(R.id.imageOvalBlue).background =
                ContextCompat.getDrawable(this, R.drawable.bg_section_diagnostic_test)

            // progressStart is set with 100.0 as the second argument, then progressEnd is applied.
            findViewById<CircularProgressIndicator>(R.id.pbDiagnosticProgress).setProgress(progressStart, 100.0)
            findViewById<CircularProgressIndicator>(R.id.pbDiagnosticProgress).setCurrentProgress(progressEnd)


        } else {
            val pbDiagnosticProgress =
                findViewById<CircularProgressIndicator>(R.id.pbDiagnosticProgress)
            pbDiagnosticProgress.visibility = View.GONE

            val textSectionNumber = findViewById<TextView>(R.id.textSectionNumber)
            textSectionNumber.text = userSectionData.sectionNumber.toString()

            findViewById<CircularProgressIndicator>(R.id.pbCourseProgress).setProgress(progressStart, 100.0)
            findViewById<CircularProgressIndicator>(R.id.pbCourseProgress).setCurrentProgress(progressEnd)

        }

        val textBigBold = findViewById<TextView>(R.id.textBigBold)
        textBigBold.text = textOne

        val textCompletionCoinValue = findViewById<TextView>(R.id.textCompletionCoinValue)
        // Shown with a sign, e.g. "+3" for flow 5.
        textCompletionCoinValue.text = "+$completionCoin"

        findViewById<TextView>(R.id.textLast).text = textThree
        findViewById<TextView>(R.id.textMiddle).text = textTwo

        val totalCoin = findViewById<View>(R.id.totalCoin)
        // Shows the total before the bonus; the raised total appears only in the popup.
        totalCoin.findViewById<TextView>(R.id.textCoinValue).text = userCoin.toString()
    }

}
