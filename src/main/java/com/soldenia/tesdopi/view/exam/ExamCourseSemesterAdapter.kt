/*
 * Shows each SectionExam as a colored card with a localized title and subtitle, a premium marker,
 * a question count and a progress bar. The progress comes from the UserSectionTestExam found under
 * the exam's id in userExamMap. Tapping a card either asks the listener for the premium popup or
 * builds an IntentUserTestExam and opens one of three activities, chosen by the user's record for
 * that exam. The listener also supplies the premium and role flags that decide which of these
 * happens.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.IntentUserTestExam
import com.soldenia.tesdopi.model.SectionExam
import com.soldenia.tesdopi.model.UserSectionTestExam

class ExamCourseSemesterAdapter(
    val context: Context,
    private val courseList: List<SectionExam>,
    private val userExamMap: Map<String, UserSectionTestExam>,
    private val listener: ExamCourseSemesterListener)

    : RecyclerView.Adapter<ExamCourseSemesterAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = ViewHolder(inflater.inflate(R.layout.item_course, parent, false))

        return holder
    }

    override fun getItemCount(): Int {
        return courseList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Picks the translation map for the current LocaleHelper language. If that language has no
        // entry, both title and subtitle show as empty text.
        val data: HashMap<String, String>? = LocaleHelper.getInstance().let {
            courseList[position].translate[it.language] as HashMap<String, String>? }
        val subtitle = data?.get("subtitle") ?: ""
        val title = data?.get("title") ?: ""
        holder.subtitle.text = subtitle
        holder.title.text = title
        // The color must be a string that Color.parseColor accepts, such as "#RRGGBB".
        holder.card.setCardBackgroundColor(Color.parseColor(courseList[position].color))

        if (courseList[position].isPremium)
            Utils.ensureVisibility(holder.premium, true)
        else
            Utils.ensureVisibility(holder.premium, false)


        holder.questionNumber.visibility = View.VISIBLE
        holder.questionNumber.text = "${courseList[position].questionNumber} " + context.resources.getString(R.string.HOM_EXAM_COUSER_SEMESTER_item_text_one)

        // An exam with no user record counts as 0 progress, so its bar stays hidden.
        val currentUserProgress = userExamMap[courseList[position].id]?.questionProgress ?: 0
        val numberOfQuestions = courseList[position].questionNumber

        // Integer percentage, for example 3 of 12 answered gives 300 / 12 = 25 and 5 of 12 gives
        // 41 after truncation. The numberOfQuestions > 0 check avoids division by zero. INVISIBLE
        // keeps the bar's layout space.
        if (currentUserProgress > 0 && numberOfQuestions > 0) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = (currentUserProgress * 100) / numberOfQuestions
        } else {
            holder.progress.visibility = View.INVISIBLE
        }

        holder.card.setOnClickListener {

            // Locked courses show the popup instead of opening any activity.
            if(isEnableShowPremiumPopup(courseList[position].isPremium)) {
                listener.showActivatePremiumPopup()
            } else {
                // Setup intent
                val intentUserTestExam = IntentUserTestExam()
                intentUserTestExam.levelId = courseList[position].levelId
                intentUserTestExam.subjectId = courseList[position].subjectId
                intentUserTestExam.testExamId = courseList[position].id
                intentUserTestExam.topicId = courseList[position].topicId
                // versionCount is 0 when there is no record or when the record's value is null.
                intentUserTestExam.versionCount = if(userExamMap.containsKey(courseList[position].id)) userExamMap[courseList[position].id]?.versionCount ?: 0 else 0
                // With no record, testScore is an empty list.
                intentUserTestExam.testScore = userExamMap[courseList[position].id]?.testScore ?: arrayListOf()

                // There are three routes. A finished record opens ExamResultActivity, an
                // unfinished record opens ExamTestCardActivity, and no record opens
                // ExamContainActivity.
                if (userExamMap.containsKey(courseList[position].id)) {
                    //User already start this exam
                    if(userExamMap[courseList[position].id]?.isTestDone == true) {
                        //User has done this test and navigate to result
                        val examResultIntent = Intent(context, ExamResultActivity::class.java)
                        examResultIntent.putExtra("USER_TEST_EXAM_DATA", intentUserTestExam)
                        // Flags to the result screen that the user came from the course list.
                        examResultIntent.putExtra("INTENT_TAG_USER_TEST_EXAM_IS_FROM_COURSE", true);
                        context.startActivity(examResultIntent)
                    } else {
                        // User has in progress, navigate to card activity
                        val intent = Intent(context, ExamTestCardActivity::class.java)
                        intent.putExtra("USER_TEST_EXAM_DATA", intentUserTestExam)
                        context.startActivity(intent)
                    }
                } else {
                    //User has never opened this exam, start a new test
                    val intent = Intent(context, ExamContainActivity::class.java)
                    intent.putExtra("USER_TEST_EXAM_DATA", intentUserTestExam)
                    // Only a newly started test receives the library test id.
                    intent.putExtra("INTENT_TAG_TEST_EXAM_LIB_ID", courseList[position].libTestId)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * The popup is shown only for a premium course when the user is neither premium nor has role
     * status. For example, a premium course with a non-premium user who has role status returns
     * false, so the exam opens.
     */
    private fun isEnableShowPremiumPopup(isPremium : Boolean) =
        isPremium && !listener.userPremiumStatus && !listener.userRoleStatus

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card : CardView = itemView.findViewById(R.id.cardView)
        val subtitle : AppCompatTextView = card.findViewById(R.id.textCardSubtitle)
        val title : TextView = card.findViewById(R.id.textCardTitle)
        val pattern : AppCompatImageView = card.findViewById(R.id.imagePattern)
        val premium : AppCompatImageView = card.findViewById(R.id.imagePremium)
        val progress : ProgressBar = card.findViewById(R.id.progressBar)
        val questionNumber : TextView = card.findViewById(R.id.tvQuestionNumber)
    }

    /**
     * Implemented by the host. Its two flags are read on every card tap, so they reflect the
     * status at tap time, not at bind time.
     */
    interface ExamCourseSemesterListener {

        fun showActivatePremiumPopup()
        val userPremiumStatus: Boolean
        val userRoleStatus: Boolean
    }
}
