/*
 * Shows the report for a finished test section and lets the user retake the questions they got
 * wrong. setUpAdapter reads the launching intent's extras, then observes the questions and the
 * user's saved answers through the subclass's view model. Once both have arrived, it builds the
 * list adapter and calls setUpScore, which fills the score header and coin text and shows a result
 * popup. A retake goes through DescriptionActivity the first time, via the launcher registered in
 * onCreate, whose result comes back through onActivityResult. Otherwise it resets the stored
 * answers and starts the test activity with the set of wrong question ids.
 */
package com.soldenia.tesdopi.view.course.test

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.component.popup.ResultPopup
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.model.ResultPopupValue
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.material.appbar.MaterialToolbar
import java.io.Serializable

/**
 * Subclasses choose the view model type used in setUpAdapter and the test activity that the retake
 * paths start.
 */
abstract class TestResultActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the FLOW_TYPE extra and compared with viewModel.FLOW_TAG_RETAKE_WRONG_FLOW to
     * decide whether this report belongs to a retake of wrong answers.
     */
    private var flowType = 0
    private var isFullScore = false
    /**
     * setUpScore runs again whenever the observed answer data emits, so this flag keeps the popup
     * to one showing per activity instance.
     */
    private var hasShownScorePopup = false
    private lateinit var activityResultLauncher : ActivityResultLauncher<Intent>
    private var hasNoData = false
    private var userCoin = 0
    internal var isFromSection = false
    /**
     * Ids of the questions being retaken; filled only in the retake-wrong flow, otherwise empty,
     * and used by the adapter and the popup counts.
     */
    internal var retakeMap = HashSet<String>()
    internal var userSectionData = IntentUserSection()
    internal lateinit var viewModel: TestViewModel
    abstract var viewModelClass : Class<out TestViewModel>
    abstract var testActivityClass : Class<out TestActivity>

    /**
     * registerForActivityResult is called here because the Activity Result API requires
     * registration before the activity is started; setUpAdapter must run before either retake
     * path, since both read the adapter it creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setUpButton()
        setUpAdapter()
        registerForActivityResult()
    }

    /**
     * requestCode is always 2, since the only launcher passes 2. RESULT_OK from
     * DescriptionActivity continues with retakeTestFirstTime, result code 4 runs retakeTest again,
     * and any other code does nothing.
     */
    private fun onActivityResult(requestCode: Int, result : ActivityResult) {
        if(requestCode == 2){
            when(result.resultCode){
                Activity.RESULT_OK -> {
                    retakeTestFirstTime()
                }

                4 ->{
                    retakeTest()
                }
            }
        }
    }

    /**
     * v!! throws if the click arrives with a null view.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnOk -> {
                onBackPressed()
            }

            R.id.btnRetakeTest -> {
                retakeTest()
            }
        }
    }

    private fun registerForActivityResult(){
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    this@TestResultActivity.onActivityResult(2, result)
                }
            })
    }

    private fun setUpButton(){
        findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnRetakeTest).setOnClickListener(this)
    }

    /**
     * extras!! requires the launching intent to carry extras, and the USER_SECTION cast throws if
     * that entry is missing; RETAKE_TEST_MAP is read only in the retake-wrong flow.
     */
    private fun setUpAdapter(){
        val extras = intent.extras!!

        flowType = extras.getInt("FLOW_TYPE")
        isFromSection = extras.getBoolean("IS_FROM_SECTION")
        userCoin = extras.getInt("USER_COINS", 0)
        userSectionData = extras.getSerializable("USER_SECTION") as IntentUserSection
        viewModel = ViewModelProvider(this).get(viewModelClass)

        if(flowType == viewModel.FLOW_TAG_RETAKE_WRONG_FLOW){
            retakeMap = extras.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
        }
        val isRetake = (flowType == viewModel.FLOW_TAG_RETAKE_WRONG_FLOW)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewReport)
        recyclerView.layoutManager = LinearLayoutManager(this)

        viewModel.getUser().observe(this) {
            setUpUserInfo(it)
        }

        // The observers are nested, so the adapter and score are set only after both questions and
        // answers arrive, and each answer emission rebuilds the adapter and reruns setUpScore.
        viewModel.getQuestions(userSectionData.courseId, userSectionData.sectionId).observe(this) { questionList ->
            viewModel.getUserQuestions(userSectionData.userCourseId, userSectionData.userSectionId, userSectionData.retakeCount).observe(this) { userQuestionMap ->
                recyclerView.adapter = TestResultAdapter(this,
                    isFromSection,
                    isRetake,
                    questionList,
                    userQuestionMap,
                    retakeMap,
                    userSectionData.retakeCount)
                setUpScore(questionList, userQuestionMap, isFromSection, userSectionData.retakeCount)
            }
        }
    }

    /**
     * Example: 10 questions with 7 correct answers show 7 out of 10 and a grade computed from 70.
     * In the retake flow with 3 ids in retakeMap and 2 of them now correct, the popup shows 2 out
     * of 3 with a grade from 66, because integer division gives 200 / 3 = 66.
     */
    internal fun setUpScore(questionList: List<TestQuestion>, userQuestionMap: Map<String, UserTestQuestion>, isFromSection: Boolean, retakeCount : Int){
        var correctAnswerCount = 0
        hasNoData = questionList.isEmpty()
        // An empty list counts as 1 question so the grade division below never divides by zero; it
        // then shows 0 out of 1.
        var totalQuestion = if (questionList.isEmpty()) 1 else questionList.size
        for (i in questionList.indices) {
            // A question with no saved answer in the map counts as wrong.
            val userQuestion = userQuestionMap[questionList[i].id]
            if (userQuestion != null && userQuestion.isCorrectOption) {
                correctAnswerCount++
            }
        }
        // In the retake flow the popup only counts the retaken questions
        var popupTotal = totalQuestion
        var popupCorrect = correctAnswerCount
        if(flowType == viewModel.FLOW_TAG_RETAKE_WRONG_FLOW){
            popupTotal = 0
            popupCorrect = 0
            for (i in questionList.indices) {
                if (retakeMap.contains(questionList[i].id)) {
                    popupTotal++
                    val userQuestion = userQuestionMap[questionList[i].id]
                    if (userQuestion != null && userQuestion.isCorrectOption) {
                        popupCorrect++
                    }
                }
            }
        }

        // With an empty list this is 0 == 1, which is false, and the hasNoData branch below takes
        // priority anyway.
        isFullScore = correctAnswerCount == totalQuestion
        var totalReceivedCoin = 0
        var completionCoin = 0

        val resultPopupValue = ResultPopupValue()

        // Coins use the first question's coin value as the rate for every correct answer, so a
        // coin of 5 with 7 correct gives 35. On any retake, both the shown coins and
        // completionCoin stay 0.
        if(retakeCount == 0){
            totalReceivedCoin = if (questionList.isNotEmpty()) questionList[0].coin * correctAnswerCount else 0
            completionCoin = if (questionList.isNotEmpty()) questionList[0].coin * popupCorrect else 0
        }
        else{
            totalReceivedCoin = 0
        }

        resultPopupValue.totalScore = popupTotal
        resultPopupValue.completionCoin = completionCoin
        resultPopupValue.userCoin = userCoin
        resultPopupValue.userScore = popupCorrect
        // popupTotal can be 0 in the retake flow when no listed question is in retakeMap, so the
        // grade falls back to 0.
        resultPopupValue.grade = NumberHelper.getGrade(if (popupTotal == 0) 0 else popupCorrect.times(100) / popupTotal)

        val toolbarLayout = findViewById<View>(R.id.toolbarLayout)
        toolbarLayout.findViewById<TextView>(R.id.tvDate).text = userSectionData.lastUpdate
        findViewById<TextView>(R.id.textCourse).text = (userSectionData.courseLevel + " : " + userSectionData.courseTitle)
        findViewById<TextView>(R.id.textCoinReceivedValue).text = NumberHelper.getNumWithPlus(totalReceivedCoin)
        findViewById<TextView>(R.id.textSection).text = userSectionData.sectionTitle
        findViewById<TextView>(R.id.tvMyGrade).text = NumberHelper.getGrade(correctAnswerCount.times(100) / totalQuestion)
        findViewById<TextView>(R.id.tvMyScore).text = correctAnswerCount.toString()
        findViewById<TextView>(R.id.tvTotalScore).text = totalQuestion.toString()
        findViewById<TextView>(R.id.textSection).visibility = View.VISIBLE

        // Order matters: missing data hides the retake button and score, a full score hides only
        // the retake button, and any other score shows it.
        if(hasNoData){
            Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnRetakeTest), false)
            Utils.ensureVisibility(findViewById<ConstraintLayout>(R.id.layoutScore), false)
            findViewById<TextView>(R.id.textAnswerAndSolution).text = resources.getString(R.string.error_retrieving_data)
        }
        else if(isFullScore){
            findViewById<TextView>(R.id.tvMyScore).setTextColor(ContextCompat.getColor(this, R.color.brandy_punch))
            findViewById<TextView>(R.id.tvScoreSeparator).setTextColor(ContextCompat.getColor(this, R.color.brandy_punch))
            findViewById<TextView>(R.id.tvTotalScore).setTextColor(ContextCompat.getColor(this, R.color.brandy_punch))
            Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnRetakeTest), false)
        } else{
            findViewById<TextView>(R.id.tvMyScore).setTextColor(ContextCompat.getColor(this, R.color.smalt))
            findViewById<TextView>(R.id.tvScoreSeparator).setTextColor(ContextCompat.getColor(this, R.color.smalt))
            findViewById<TextView>(R.id.tvTotalScore).setTextColor(ContextCompat.getColor(this, R.color.smalt))
            findViewById<AppCompatButton>(R.id.btnRetakeTest).text = resources.getString(R.string.COS_SEC_COM_REP_des_retake_button_tex)
            Utils.ensureVisibility(findViewById<AppCompatButton>(R.id.btnRetakeTest), true)
        }

        setUpToolbar(findViewById(R.id.toolbarLayout))

        // The popup is skipped when the report was opened from a section, and it is shown at most
        // once.
        if(!hasShownScorePopup and !isFromSection){
            ResultPopup(this, resultPopupValue).show()
            hasShownScorePopup = true
        }
    }

    private fun setUpToolbar(toolbarLayout: View) {
        toolbarLayout.findViewById<MaterialToolbar>(R.id.toolbarReport).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setUpUserInfo(user: User) {
        val toolbarLayout = findViewById<View>(R.id.toolbarLayout)
        toolbarLayout.findViewById<View>(R.id.include).findViewById<TextView>(R.id.textCoinValue).text = user.totalCoin.toString()
        findViewById<TextView>(R.id.textUserName).text = (user.lastName + " " + user.firstName)
        // The avatar string is looked up by name as a drawable resource in this app's package.
        findViewById<ImageView>(R.id.imageProfile).setImageResource(resources.getIdentifier(user.avatar, "drawable", packageName))
        val premiumImage = findViewById<View>(R.id.imgProfilePremium)
        Utils.ensureVisibility(premiumImage, user.isPremium)
    }

    /**
     * This requires the adapter to be set already, otherwise the cast of a null adapter throws.
     * The preference defaults to true, and nothing in this class writes it, so the
     * DescriptionActivity path is taken until some other code clears it.
     */
    private fun retakeTest(){

        val questionList = (findViewById<RecyclerView>(R.id.recyclerViewReport).adapter as TestResultAdapter).getQuestionList()
        val userQuestion = (findViewById<RecyclerView>(R.id.recyclerViewReport).adapter as TestResultAdapter).getUserQuestionMap()
        val map = HashSet<String>()

        val isFirstRetake = applicationContext.getSharedPreferences("SP_FIRST_TIME", MODE_PRIVATE)
            .getBoolean("FIRST_TIME_RETAKE_WRONG_QUESTION", true)

        if(isFirstRetake){
            // The section is marked as old before DescriptionActivity receives it along with the
            // questions and answers, which must be Serializable for the casts to succeed.
            userSectionData.isOldUserCourse = true
            userSectionData.isOldUserSection = true
            val descriptionIntent = Intent(this, DescriptionActivity::class.java)
            val extras = Bundle()
            extras.putInt("FLOW_TYPE", viewModel.FLOW_TAG_FIRST_TIME_RETAKE)
            extras.putSerializable("QUESTION", questionList as Serializable)
            extras.putSerializable("USER_QUESTION", userQuestion as Serializable)
            extras.putSerializable("USER_SECTION", userSectionData)
            descriptionIntent.putExtras(extras)
            activityResultLauncher.launch(descriptionIntent)
        }
        else{
            val firestore = FirestoreRepository()

            val testIntent = Intent(this, testActivityClass)
            val extras = Bundle()
            // A question counts as wrong only if it has a saved answer whose isCorrectOption is
            // false; unanswered questions are left out of the retake set.
            for(question in questionList){
                if(userQuestion.containsKey(question.id)){
                    if(userQuestion.getValue(question.id).isCorrectOption == false){
                        map.add(question.id)
                    }
                }
            }

            // The stored answers are reset before the test activity starts, so it opens with the
            // reset already requested.
            firestore.resetUserTestQuestionForRetake(
                userSectionData.userCourseId,
                userSectionData.userSectionId,
                questionList,
                userQuestion,
                viewModel.FIELD_IS_TEST_DONE_NAME
            )

            userSectionData.isRetake = true
            extras.putInt("FLOW_TYPE", viewModel.FLOW_TAG_RETAKE_WRONG_FLOW)
            extras.putSerializable("USER_SECTION", userSectionData)
            extras.putSerializable("RETAKE_TEST_MAP", map)
            testIntent.putExtras(extras)
            // The report finishes after starting the retake, so going back does not return to a
            // report made before the retake.
            startActivity(testIntent)
            finish()
        }
    }

    /**
     * This follows the same steps as the second branch of retakeTest but without the preference
     * check or the Firestore reset; it runs when DescriptionActivity returns RESULT_OK.
     */
    private fun retakeTestFirstTime(){
        val questionList = (findViewById<RecyclerView>(R.id.recyclerViewReport).adapter as TestResultAdapter).getQuestionList()
        val userQuestion = (findViewById<RecyclerView>(R.id.recyclerViewReport).adapter as TestResultAdapter).getUserQuestionMap()
        val map = HashSet<String>()

        for(question in questionList){
            if(userQuestion.containsKey(question.id)){
                if(userQuestion.getValue(question.id).isCorrectOption == false){
                    map.add(question.id)
                }
            }
        }

        val testIntent = Intent(this, testActivityClass)
        val extras = Bundle()
        userSectionData.isOldUserCourse = true
        userSectionData.isOldUserSection = true
        // The old-course, old-section and retake flags travel with USER_SECTION, so the test
        // activity receives them together with the FLOW_TAG_RETAKE_WRONG_FLOW type and the
        // wrong-id set.
        userSectionData.isRetake = true
        extras.putInt("FLOW_TYPE", viewModel.FLOW_TAG_RETAKE_WRONG_FLOW)
        extras.putSerializable("USER_SECTION", userSectionData)
        extras.putSerializable("RETAKE_TEST_MAP", map)
        testIntent.putExtras(extras)
        startActivity(testIntent)
        this@TestResultActivity.finish()
    }
}
