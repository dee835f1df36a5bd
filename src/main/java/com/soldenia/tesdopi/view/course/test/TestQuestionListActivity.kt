/*
 * Shows the list of questions in a test section and returns the user's choice to the calling
 * activity through its result. setUpAdapter reads course, section, user and retake parameters from
 * the launching intent and picks the question source by section type. It builds the list adapter
 * only after both the question list and the user's answers have been delivered. Tapping a question
 * returns RESULT_OK with its index, and the continue button returns RESULT_CANCELED. The back
 * button opens a leave-confirmation popup: its cancel callback finishes with result code 2, and
 * its ok callback only closes the popup.
 */
package com.soldenia.tesdopi.view.course.test

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.QuestionListItem
import com.soldenia.tesdopi.model.UserTestQuestion
import com.soldenia.tesdopi.view.course.competency.CompetencyViewModel
import com.soldenia.tesdopi.view.diagnose.DiagnoseViewModel

import java.util.HashSet

class TestQuestionListActivity : BaseActivity(), View.OnClickListener,
    TestQuestionListAdapter.QuestionListListener, ConfirmLeavePopup.OnPopupButtonClick {

    private lateinit var viewModel: TestViewModel
    private lateinit var confirmLeavePopup: ConfirmLeavePopup
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_question_list)
        setUpToolbar(findViewById(R.id.toolbar))
        setUpAdapter()
    }

    override fun onClick(v: View?) {
        // v!! throws if the view is null; only the two toolbar buttons wired in setUpToolbar are
        // routed here.
        when (v!!.id) {
            R.id.btnBack -> {
                val cLPopupData = ConfirmLeavePopupData()
                cLPopupData.btnCancelLabel =
                    resources.getString(R.string.COS_SEC_COM_QUE_LIST_popup_button_text_one)
                cLPopupData.btnOkLabel =
                    resources.getString(R.string.COS_SEC_COM_QUE_LIST_popup_button_text_two)
                cLPopupData.subtitle =
                    resources.getString(R.string.COS_SEC_COM_QUE_LIST_popup_des)
                cLPopupData.title =
                    resources.getString(R.string.COS_SEC_COM_QUE_LIST_popup_title)
                // A new popup is built on every back tap. confirmLeavePopup is set only here, so
                // both popup callbacks rely on this branch having run first.
                confirmLeavePopup = ConfirmLeavePopup(this, cLPopupData, this)
                confirmLeavePopup.show()
            }

            R.id.btnContinueTest -> {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onQuestionClick(position: Int) {
        // The index is added to this activity's own launching intent, which is then returned as
        // the result data.
        setResult(RESULT_OK, intent.putExtra("QUESTION_INDEX", position))
        finish()
    }

    override fun onOkClicked() {
        confirmLeavePopup.dismiss()
    }

    /**
     * This is the only path that finishes with result code 2, which lets the caller tell it apart
     * from RESULT_OK and RESULT_CANCELED.
     */
    override fun onCancelClicked() {
        confirmLeavePopup.dismiss()
        setResult(2)
        finish()
    }


    private fun setUpToolbar(toolbarView: View) {
        toolbarView.findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener(this)
        toolbarView.findViewById<AppCompatButton>(R.id.btnContinueTest).setOnClickListener(this)
    }

    private fun setUpAdapter() {
        // The intent extras must be present, because !! throws otherwise. Missing string extras
        // fall back to empty ids, version falls back to 0 and the section type falls back to
        // COMPETENCY.
        val extras = intent.extras!!
        //COMPETENCY or DIAGNOSE decides which view model loads the questions
        val questionSectionType =
            extras.getString("QUESTION_TYPE", "COMPETENCY")
        val isRetake = extras.getBoolean("isRetake", false)
        val courseId = extras.getString("COURSE_ID", "")
        val sectionId = extras.getString("SECTION_ID", "")
        val uCourseId = extras.getString("USER_COURSE_ID", "")
        val uSectionId = extras.getString("USER_SECTION_ID", "")
        // The cast to a non-null HashSet throws if RETAKE_TEST_MAP is absent, so the extra must be
        // supplied even when isRetake is false.
        val retakeQuestions =
            extras.getSerializable("RETAKE_TEST_MAP") as HashSet<String>
        val version = extras.getInt("version", 0)

        val recyclerViewQuestionList = findViewById<RecyclerView>(R.id.recyclerViewQuestionList)
        recyclerViewQuestionList.layoutManager = LinearLayoutManager(this)

        // Any value other than DIAGNOSE, including the default, selects CompetencyViewModel. Both
        // view models are used through the TestViewModel type.
        when (questionSectionType) {
            "DIAGNOSE" -> {
                viewModel = ViewModelProvider(this).get(DiagnoseViewModel::class.java)
            }

            else -> {
                viewModel = ViewModelProvider(this).get(CompetencyViewModel::class.java)
            }
        }

        // A retake limits the question list to the ids in retakeQuestions; otherwise the whole
        // section's list is loaded.
        if (isRetake) {
            viewModel.getRetakeQuestionList(courseId, sectionId, retakeQuestions).observe(
                this,
                object : Observer<List<QuestionListItem>> {
                    override fun onChanged(data: List<QuestionListItem>) {
                        // User answers are observed only after a question list arrives, so the
                        // adapter always gets both. Each new answers map replaces the adapter with
                        // a fresh one built from the latest list.
                        viewModel.getUserQuestions(uCourseId, uSectionId, version).observe(
                            this@TestQuestionListActivity,
                            object : Observer<Map<String, UserTestQuestion>> {
                                override fun onChanged(userQuestion: Map<String, UserTestQuestion>) {
                                    //set up recycle view
                                    recyclerViewQuestionList?.adapter = TestQuestionListAdapter(
                                        this@TestQuestionListActivity,
                                        data,
                                        userQuestion,
                                        this@TestQuestionListActivity
                                    )
                                }
                            })
                    }
                })
        } else {
            viewModel.getQuestionList(courseId, sectionId).observe(this, object :
                Observer<List<QuestionListItem>> {
                override fun onChanged(data: List<QuestionListItem>) {
                    // Same nesting as the retake branch, with the full section list in place of
                    // the filtered one.
                    viewModel.getUserQuestions(uCourseId, uSectionId, version).observe(
                        this@TestQuestionListActivity,
                        object : Observer<Map<String, UserTestQuestion>> {
                            override fun onChanged(userQuestion: Map<String, UserTestQuestion>) {
                                //set up recycle view
                                recyclerViewQuestionList?.adapter = TestQuestionListAdapter(
                                    this@TestQuestionListActivity,
                                    data,
                                    userQuestion,
                                    this@TestQuestionListActivity
                                )
                            }
                        })
                }
            })
        }
    }

}
