/*
 * Shows one card per semester of exams, each holding a two-column grid of its test sections that
 * starts cut to four and can be expanded or collapsed with a button. onBindViewHolder first builds
 * preview copies of the courses in dataSection through limitChildItem, then binds the card's inner
 * grid, title and button from them. Button clicks swap the preview's section list between the full
 * list and its first four and call notifyItemChanged, which binds the card again. Premium and role
 * checks from the inner grids pass through this adapter to the outer listener.
 */
package com.soldenia.tesdopi.view.exam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.DpToPx
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.GridSpacingItemDecoration
import com.soldenia.tesdopi.model.ExamBySemester
import com.soldenia.tesdopi.model.TestSection
import com.soldenia.tesdopi.model.TestSemester
import com.soldenia.tesdopi.model.UserSectionTestExam

/**
 * Also serves as the listener for every inner semester adapter, so the inner grids reach the
 * screen's listener only through this class.
 */
class ExamCourseAdapter(
    val context: Context,
    private val courseList: List<ExamBySemester>,
    private val testSemesterMap: Map<String, TestSemester>,
    private val userExamMap: Map<String, UserSectionTestExam>,
    val listener: ExamCourseListener
): RecyclerView.Adapter<ExamCourseAdapter.CardListHolder>(), ExamCourseSemesterAdapter.ExamCourseSemesterListener {

    /**
     * Replaced by a new inner adapter on every card bind, so it holds the one made most recently.
     */
    lateinit var adapter: ExamCourseSemesterAdapter
    /**
     * Preview copies of the courses, matched to courseList by position, whose section list and
     * button caption change when a card is expanded or collapsed.
     */
    private var dataSection: ArrayList<ExamBySemester> = ArrayList()

    inner class CardListHolder(view: View): RecyclerView.ViewHolder(view) {
        // Widget
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.examCourseRecyclerView)
        val title = itemView.findViewById<TextView>(R.id.tv_title)
        val bntSeeMore = itemView.findViewById<AppCompatButton>(R.id.bntLoadMore)

        // The spacing decoration is added once per holder, since adding it on each bind would
        // stack the spacing.
        init {
            val spacingItemDecoration = GridSpacingItemDecoration()
            // Converts 15 dp to pixels for the current screen density.
            val dpToPx = DpToPx(context.resources).dpToPx(15)
            recyclerView.addItemDecoration(spacingItemDecoration.GridSpacingItem(2, dpToPx, true, false))
        }

        fun bindCard(item: ExamBySemester) {
            bindInnerRecycler(item)
        }

        // A new layout manager and adapter are set on every bind, so a rebound card always shows
        // the section list of the item passed in.
        private fun bindInnerRecycler(item: ExamBySemester) {
            adapter = ExamCourseSemesterAdapter(context, item.section, userExamMap, this@ExamCourseAdapter)
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            recyclerView.adapter = adapter
        }
    }

    interface ExamCourseListener {
        fun showActivatePremiumPopup()
        fun getUserPremiumStatus(): Boolean
        fun getUserRoleStatus(): Boolean
    }

    /**
     * Forwarded to the outer listener when an inner adapter asks.
     */
    override val userPremiumStatus: Boolean get() {
        return listener.getUserPremiumStatus()
    }

    override val userRoleStatus: Boolean get() {
        return listener.getUserRoleStatus()
    }

    override fun showActivatePremiumPopup() {
        listener.showActivatePremiumPopup()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_exam_course, parent, false)

        return CardListHolder(view)
    }

    override fun onBindViewHolder(holder: CardListHolder, position: Int) {
        limitChildItem(holder, position)
        val helper = LocaleHelper.getInstance()
        // Looks up the semester by id, then the translation for the current language, then its
        // "title" entry, and falls back to an empty string if any step is missing.
        holder.title.text = testSemesterMap[courseList[position].testSemesterId]?.translate?.get(helper.language)?.get("title") ?: ""

        // An empty caption means the course has four or fewer sections, so the button is hidden.
        if (dataSection[position].buttonText.isEmpty()) {
            holder.bntSeeMore.visibility = View.GONE
        } else {
            holder.bntSeeMore.visibility = View.VISIBLE
            holder.bntSeeMore.text = dataSection[position].buttonText
        }

        holder.bntSeeMore.setOnClickListener {
            // Expands only when the card shows exactly four sections and the course has more;
            // every other click collapses the card.
            if(dataSection[position].section.size == 4 && courseList[position].section.size > 4) {

                seeMoreItem(holder, position)
                dataSection[position].buttonText = "មើលបន្ថយ"
                notifyItemChanged(position)
            }else{
                seeLessItem(holder, position)
                dataSection[position].buttonText = "មើលបន្ថែម"
                notifyItemChanged(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return courseList.size
    }

    private fun limitChildItem(holder: CardListHolder, position: Int) {
        // Limit Section BY Card
        courseList.indices.forEach {
            val chapterArray = arrayListOf<TestSection>()

            // Takes sections 0 to 3 when there are more than four, otherwise all of them; six
            // sections give 4 items, three give 3, and zero sections give the empty range 0..-1.
            val limit = if (courseList[it].section.size > 4) 3 else courseList[it].section.size - 1
            for (i in 0 .. limit) {
                chapterArray.add(courseList[it].section[i])
            }
            // The caption is set only when some sections are left out of the preview.
            val caption = if (courseList[it].section.size > 4) "មើលបន្ថែម" else ""

            dataSection.add(ExamBySemester(buttonText = caption, testSemesterId = courseList[it].testSemesterId, section = chapterArray))
        }
        holder.bindCard(dataSection[position])
    }

    /**
     * Both branches put the course's full section list into the preview.
     */
    private fun seeMoreItem(holder: CardListHolder, position: Int) {
        if (dataSection[position].section.isEmpty()) {
            dataSection[position].section = courseList[position].section
        } else {
            dataSection[position].section = courseList[position].section
        }
        holder.bindCard(dataSection[position])
    }

    private fun seeLessItem(holder: CardListHolder, position: Int) {
        if (dataSection[position].section.isEmpty()) {

        } else {
            // Cuts the list back to the first four and rebinds only when more than four are
            // showing.
            if (dataSection[position].section.size > 4) {
                dataSection[position].section = courseList[position].section.take(4)
                holder.bindCard(dataSection[position])
            }
        }
    }
}
