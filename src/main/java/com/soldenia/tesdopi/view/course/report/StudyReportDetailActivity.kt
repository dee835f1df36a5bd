/*
 * Shows one student's study report for a course, using the IntentUserCourse passed in the
 * launching intent. Name, course and mastery score are drawn from that extra at once. The report
 * list needs four lookups in order: sections, then user sections, then questions, then user
 * questions. Each one is observed inside the previous observer, because each needs the one before
 * it: only sections with a matching user section are kept, and their ids drive the question
 * lookups. User info (coins, avatar, premium badge) is loaded separately from this chain.
 */
package com.soldenia.tesdopi.view.course.report

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.SectionLesson
import com.soldenia.tesdopi.model.User
import com.google.android.material.appbar.MaterialToolbar

class StudyReportDetailActivity: BaseActivity() {


    private lateinit var viewModel: StudyReportDetailViewModel

    private val TAG = "StudyReportDetailAct"

    //INITIALISASI ACTIVITY
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_report_detail)

        // Runs after setContentView, because every findViewById in init and its helpers needs the
        // inflated layout.
        init()
    }

    //FUNGSI INISIALISASI HALAMAN
    private fun init(){
        Log.d(TAG, "init")
        // The extra must be present, since the result is cast to a non-null IntentUserCourse.
        val intentUserCourse = intent.extras?.getSerializable("USER_COURSE_DATA")  as IntentUserCourse

        setUpNames(intentUserCourse)

        val courseId = intentUserCourse.courseId
        val userCourseId = intentUserCourse.userCourseId

        Log.d(TAG, "courseId is : ${intentUserCourse.courseId}")
        Log.d(TAG, "userCourseId is : ${intentUserCourse.userCourseId}")

        viewModel = ViewModelProvider(this).get(StudyReportDetailViewModel::class.java)

        // The observers are nested, so the adapter is built only once every earlier result is
        // available.
        viewModel.getSection(courseId).observe(this) {
            Log.d(TAG, "viewModel.getSection")
            val destSectionList = it!!
            viewModel.getUserSection(userCourseId).observe(this) {
                Log.d(TAG, "viewModel.getUserSection")
                val userSectionMap = it!!

                val sectionList = arrayListOf<SectionLesson>()
                val sectionIds = arrayListOf<String>()
                val testQuestionPairs = arrayListOf<Pair<String, String>>()

                // Keep only the sections the user has started, pairing section id with user section id
                for(destSection in destSectionList){
                    if(userSectionMap.containsKey(destSection.id)) {
                        sectionList.add(destSection)
                        sectionIds.add(destSection.id)
                        testQuestionPairs.add(Pair(destSection.id, userSectionMap.getValue(destSection.id).id))
                    }
                }

                // If the user has started no section, no questions are requested and the list is
                // left without an adapter.
                if(sectionList.isNotEmpty()){
                    viewModel.getQuestions(courseId, sectionIds).observe(this) {
                        Log.d(TAG, "viewModel.getQuestions")
                        val questions = it
                        viewModel.getUserQuestions(userCourseId, testQuestionPairs).observe(this) {
                            Log.d(TAG, "viewModel.getUserQuestions")
                            val userQuestions = it

                            // The adapter receives the filtered sections, the full user section
                            // map and both question results together.
                            findViewById<RecyclerView>(R.id.recyclerViewReport).layoutManager = LinearLayoutManager(this)
                            findViewById<RecyclerView>(R.id.recyclerViewReport).adapter = StudyReportDetailCompetencyGroupAdapter(this, sectionList, userSectionMap, questions, userQuestions)
                        }
                    }
                }
            }
        }

        viewModel.getUser().observe(this) {
            val user = it
            setUpUserInfo(user)
        }

        findViewById<MaterialToolbar>(R.id.toolbarReport).setNavigationOnClickListener { onBackPressed() }
    }

    private fun setUpNames(userCourseData: IntentUserCourse) {
        findViewById<TextView>(R.id.textUserName).text = userCourseData.studentName
        findViewById<TextView>(R.id.textCourse).text = userCourseData.courseTitle
        val section = "${userCourseData.courseSubject} | ${userCourseData.courseLevel}"
        findViewById<TextView>(R.id.textSection).text = section
        Utils.ensureVisibility(findViewById<TextView>(R.id.textSection), true)

        findViewById<View>(R.id.layoutScore).findViewById<TextView>(R.id.tvMyScoreLeft).text = userCourseData.masteryScore.toString()
        findViewById<View>(R.id.layoutScore).findViewById<TextView>(R.id.tvTotalScoreLeft).text = userCourseData.totalMastery.toString()

        // A divisor of 1 stands in for a zero total, so 0 of 0 shows 0 percent instead of failing
        // on division.
        val totalMastery = if(userCourseData.totalMastery != 0) userCourseData.totalMastery else 1
        // Small non-zero percentages are raised to 6 so the progress stays visible
        val percentage = (userCourseData.masteryScore * 100 / totalMastery).let {
            // Integer division truncates first: 1 of 30 gives 100 / 30 = 3, which is raised to 6,
            // while 7 of 10 gives 70 unchanged.
            if(it in 1..5) 6 else it
        }
        findViewById<View>(R.id.layoutScore).findViewById<ProgressBar>(R.id.progressbar).progress = percentage
        // The grade comes from the adjusted percentage, so a raised value of 6 is what is graded.
        findViewById<View>(R.id.layoutScore).findViewById<TextView>(R.id.tvMyScoreRight).text = NumberHelper.getGrade(percentage)
    }

    private fun setUpUserInfo(user: User) {
        findViewById<View>(R.id.toolbarLayout).findViewById<View>(R.id.include).findViewById<TextView>(R.id.textCoinValue).text = user.totalCoin.toString()
        // The avatar string is looked up as a drawable name in this package; getIdentifier returns
        // 0 when no such drawable exists.
        val profileResId = resources.getIdentifier(user.avatar, "drawable", packageName)
        findViewById<ImageView>(R.id.imageProfile).setImageResource(profileResId)

        // The premium badge is shown only when the user is premium.
        Utils.ensureVisibility(findViewById<View>(R.id.imgProfilePremium), user.isPremium)
    }
}
