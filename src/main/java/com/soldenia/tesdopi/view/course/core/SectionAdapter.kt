/*
 * Shows a course's mixed list of sections (diagnostic tests, lessons and resources) in a
 * RecyclerView. Each section is paired with the learner's progress record from userSectionList,
 * looked up by section id, or with an empty default record when none exists. Each holder draws a
 * progress ring, score label and lock or premium styling. Tapping the ring builds an
 * IntentUserSection from the section, its progress and userCourseData, then starts an activity,
 * shows a bottom sheet or shows a popup. Lesson binds share unLockChildList, and the hosting
 * context must be a SectionActivity, since premium status, role and the premium popup come from
 * it.
 */
package com.soldenia.tesdopi.view.course.core

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.SectionBottomSheetDialog
import com.soldenia.tesdopi.component.circleprogress.CircularProgressIndicator
import com.soldenia.tesdopi.component.activity.DescriptionActivity
import com.soldenia.tesdopi.component.popup.DisableSectionPopup
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.DisableSectionPopupData
import com.soldenia.tesdopi.model.IntentUserCourse
import com.soldenia.tesdopi.model.IntentUserSection
import com.soldenia.tesdopi.model.ResourceCategory
import com.soldenia.tesdopi.model.SectionDiagnose
import com.soldenia.tesdopi.model.SectionLesson
import com.soldenia.tesdopi.model.SectionResource
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.model.TestScoreItem
import com.soldenia.tesdopi.model.UserResourceSection
import com.soldenia.tesdopi.model.UserSectionDiagnose
import com.soldenia.tesdopi.model.UserSectionLesson
import com.soldenia.tesdopi.view.course.resource.CourseResourceActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseResultActivity
import com.soldenia.tesdopi.view.diagnose.DiagnoseTestActivity
import com.google.firebase.Timestamp

/**
 * sectionList items must be SectionDiagnose, SectionLesson or SectionResource, or getItemViewType
 * throws. Values in userSectionList are cast to the user type matching the section, so a
 * mismatched record throws ClassCastException at bind time. categoryMap is keyed by category id
 * and subjectMap by subject id.
 */
class SectionAdapter(
    private val context: Context,
    private val sectionList: List<Any>,
    private val userSectionList: Map<String, Any>,
    private val categoryMap: Map<String, ResourceCategory>,
    manager: FragmentManager,
    userCourseData: IntentUserCourse,
    private val subjectMap: Map<String, Subject>
) : RecyclerView.Adapter<SectionAdapter.BaseViewHolder<*>>() {

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on; the three
     * must stay distinct.
     */
    companion object {
        const val TYPE_DIAGNOSE = 0
        const val TYPE_LESSON = 1
        const val TYPE_RESOURCE = 2
    }

    /**
     * userSection is typed Any so onBindViewHolder can pass any progress record, and each subclass
     * casts it to its own user type.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(section: T, userSection: Any)
    }

    /**
     * Fragment manager used only to show SectionBottomSheetDialog when a lesson is opened.
     */
    val manager: FragmentManager
    /**
     * Ids of lessons unlocked by another lesson's progress. addUserLock appends to it during
     * onBindViewHolder and LessonViewHolder.bind reads it, so a lesson is found here only if the
     * lesson that unlocks it was bound earlier.
     */
    val unLockChildList: ArrayList<String>
    /**
     * Course-level ids and titles copied into every IntentUserSection this adapter builds.
     */
    val userCourseData: IntentUserCourse

    inner class DiagnoseViewHolder(itemView: View) :
        BaseViewHolder<SectionDiagnose>(itemView) {
        /**
         * Only a section flagged isRealDiagnose gets a progress ring, score and launch behaviour;
         * any other diagnose item is drawn greyed out, and tapping it shows a popup.
         */
        override fun bind(section: SectionDiagnose, userSection: Any) {
            if (section.isRealDiagnose) {
                itemView.findViewById<CircularProgressIndicator>(R.id.sectionDiagnosticProgress)
                    .apply {
                        // The ring works in percent: with completedDiagnose 3 and totalDiagnose
                        // 12, current progress is 3.0 / 12 * 100 = 25.0. When the total is null or
                        // 0, no current progress is set, which also avoids dividing by zero.
                        setMaxProgress(100.0)
                        val totalWords = section.totalDiagnose ?: 0
                        if (totalWords > 0) {
                            // onBindViewHolder passes this holder either a default
                            // UserSectionDiagnose or the stored record cast to that type, so the
                            // cast matches what it receives.
                            val userProgress = userSection as UserSectionDiagnose
                            setCurrentProgress(
                                (userProgress.completedDiagnose.toDouble() / totalWords) * 100
                            )
                        }
                        setProgressBackgroundColor(
                            ContextCompat.getColor(
                                this@SectionAdapter.context,
                                R.color.shade_purple_20
                            )
                        )
                    }
                val userProgress = userSection as UserSectionDiagnose
                // The score row appears only once at least one diagnose score exists, showing
                // lastDiagnoseScore over the total, e.g. "7/10". Without scores the whole row is
                // hidden.
                if (userProgress.diagnoseScore.size > 0) {
                    val index =
                        userProgress.lastDiagnoseScore
                    itemView.findViewById<TextView>(R.id.tvDiagnosticCompleteSection).text =
                        "${
                            index
                        }/${section.totalDiagnose}"
                } else {
                    itemView.findViewById<LinearLayout>(R.id.linearLayoutDiagnosticCompleteSection).visibility =
                        View.GONE
                }
                // The click handler reads section and userSection captured from this bind call, so
                // it acts on the data last bound to this holder.
                itemView.findViewById<CircularProgressIndicator>(R.id.sectionDiagnosticProgress)
                    .setOnClickListener {
                        val userDiagnose = userSection as UserSectionDiagnose
                        // Formats the last update time for the next screen; with no timestamp an
                        // empty string is passed.
                        val lastUpdate =
                            if (userDiagnose.lastUpdate != null)
                                NumberHelper.getDateAsStringFromTimestamp(userDiagnose.lastUpdate as Timestamp)
                            else ""
                        // Copies section, progress and course data into one serializable object
                        // that the destination activity receives under "USER_SECTION".
                        val intentSection = IntentUserSection().let {
                            it.totalDiagnose = section.totalDiagnose ?: 0
                            it.classId = userCourseData.classId
                            it.completedDiagnose = userDiagnose.completedDiagnose
                            it.courseId = userCourseData.courseId
                            it.courseTitle = userCourseData.courseTitle
                            it.courseLevel = userCourseData.courseLevel
                            it.testScore = userDiagnose.diagnoseScore
                            it.isDiagnoseDone = userDiagnose.isDiagnoseDone
                            // isOldUserCourse is true when the learner has any progress record in
                            // this course. isOldUserSection is true only when this section has its
                            // own record, so the default record made in onBindViewHolder yields
                            // false.
                            it.isOldUserCourse = if (userSectionList.isEmpty()) false else true
                            it.isOldUserSection = userSectionList[section.id] != null
                            it.isRetake = userDiagnose.isRetake
                            it.lastDiagnoseActivityId = userDiagnose.lastDiagnoseActivityId
                            it.lastUpdate = lastUpdate
                            it.levelCode = userCourseData.levelCode
                            it.levelId = userCourseData.levelId
                            it.programCode = userCourseData.programCode
                            it.programId = userCourseData.programId
                            it.retakeCount = userDiagnose.retakeCount
                            it.schoolId = userCourseData.schoolId
                            it.studentUid = userCourseData.studentUid
                            it.userCourseId = userCourseData.userCourseId
                            it.userSectionId = userDiagnose.id
                            it.userStudentId = userCourseData.userStudentId
                            it.sectionId = section.id
                            // The title is looked up in the translate map under the current
                            // locale's language; a missing language or key gives an empty title.
                            it.sectionTitle =
                                section.translate?.get(locale.language)?.get("title") ?: ""
                            it.subjectId = section.subjectId
                            it.subjectTitle = getSubjectTitle(section.subjectId)
                            it.topicId = section.topicId
                            it.type = section.type
                            it.diagnosticRetakeCount = userDiagnose.retakeCount
                            it.isRetakeDiagnostic = userDiagnose.isRetake
                            it
                        }
                        // Extras go into one Bundle that is attached to whichever intent is chosen
                        // below.
                        val bundle = Bundle()
                        // First diagnostic attempt shows the description screen instead of the test
                        val intent = if (context.applicationContext.getSharedPreferences(
                                "SP_FIRST_TIME",
                                Context.MODE_PRIVATE
                            ).getBoolean("FIRST_TIME_TAKE_DIAGNOSE", true)
                        ) {
                            bundle.putInt("FLOW_TYPE", 1)
                            Intent(context, DescriptionActivity::class.java)
                        } else {
                            // A finished diagnostic opens the result screen with USER_COINS 0;
                            // otherwise the test opens with FLOW_TYPE chosen in order: isRetake
                            // gives 9, else retakeCount above 0 gives 10, else 11. For example,
                            // isRetake false and retakeCount 2 give 10.
                            val destinationIntent = when {
                                intentSection.isDiagnoseDone -> {
                                    bundle.putInt("USER_COINS", 0)
                                    Intent(context, DiagnoseResultActivity::class.java)
                                }
                                else -> {
                                    Intent(context, DiagnoseTestActivity::class.java).apply {
                                        when {
                                            intentSection.isRetake -> bundle.putInt(
                                                "FLOW_TYPE", 9
                                            )
                                            intentSection.retakeCount > 0 -> bundle.putInt(
                                                "FLOW_TYPE", 10
                                            )
                                            else -> bundle.putInt("FLOW_TYPE", 11)
                                        }
                                    }
                                }
                            }
                            // IS_FROM_SECTION is added only on this branch, not on the first-time
                            // description flow.
                            bundle.putBoolean("IS_FROM_SECTION", true)
                            destinationIntent
                        }
                        // USER_SECTION is added on every branch, after the destination is chosen,
                        // so it reaches any of the three activities.
                        bundle.putSerializable("USER_SECTION", intentSection)
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
            } else {
                // The non-real branch sets no max or current progress, only the background colour,
                // and hides the score row through Utils.ensureVisibility.
                itemView.findViewById<CircularProgressIndicator>(R.id.sectionDiagnosticProgress)
                    .apply {
                        setProgressBackgroundColor(
                            ContextCompat.getColor(
                                this@SectionAdapter.context,
                                R.color.shade_purple_20
                            )
                        )
                    }
                Utils.ensureVisibility(
                    itemView.findViewById<LinearLayout>(R.id.linearLayoutDiagnosticCompleteSection),
                    false
                )
                itemView.findViewById<CircularProgressIndicator>(R.id.sectionDiagnosticProgress)
                    .setOnClickListener {
                        showDiagnosticNotAvailablePopup()
                    }
            }
        }
    }

    inner class LessonViewHolder(itemView: View) :
        BaseViewHolder<SectionLesson>(itemView) {
        /**
         * Lesson rows combine completion ring, competency score, premium badge and lock styling;
         * the lock test here decides both the greyed look and, later, whether tapping opens the
         * lesson.
         */
        override fun bind(section: SectionLesson, userSection: Any) {
            itemView.findViewById<TextView>(R.id.tvLearnTitle).text =
                section.translate?.get(locale.language)?.get("title") ?: ""
            // The section number is rendered through NumberHelper for the locale's language rather
            // than as a plain integer.
            itemView.findViewById<TextView>(R.id.tvSectionNumber).text =
                NumberHelper.getTranslatedIndexNum(section.sectionNumber, locale.language)
            itemView.findViewById<CircularProgressIndicator>(R.id.sectionLearnProgress).apply {
                setMaxProgress(100.0)
            }
            val userProgress = userSection as UserSectionLesson
            // A finished competency test tints the number background gold; when it is not
            // finished, no tint is applied here.
            if (userProgress.isCompetencyDone) {
                itemView.findViewById<AppCompatImageView>(R.id.tvSectionBackground).background.setTint(
                    Color.parseColor("#FFD949")
                )
            }
            // A locked section is still opened when an earlier lesson unlocked it
            var isOverrideChild = false
            // isOverrideChild becomes true if this section's id appears anywhere in
            // unLockChildList; repeated entries have no extra effect.
            for (id in unLockChildList) {
                if (id == section.id) {
                    isOverrideChild = true
                }
            }
            // With completedLearn 4 and totalLearn 8 the ring shows 50.0 percent; a null or zero
            // total sets no progress.
            val totalWords = section.totalLearn ?: 0
            if (totalWords > 0) {
                itemView.findViewById<CircularProgressIndicator>(R.id.sectionLearnProgress)
                    .setCurrentProgress((userProgress.completedLearn.toDouble() / totalWords) * 100)
            }
            // Premium lessons show the badge, and it switches to the shaded icon when the lesson
            // is inactive, locked with no stored progress (an empty id marks the default record),
            // or has neither learn nor competency items.
            if (section.isPremium) {
                if (itemView.findViewById<AppCompatImageView>(R.id.imagePremiumLearn).visibility == View.GONE) {
                    itemView.findViewById<AppCompatImageView>(R.id.imagePremiumLearn).visibility =
                        View.VISIBLE
                }
                if (section.status == 0 || (section.isLock && userProgress.id.isEmpty()) || (section.totalLearn == 0 && section.totalCompetency == 0)) {
                    itemView.findViewById<AppCompatImageView>(R.id.imagePremiumLearn)
                        .setImageResource(R.drawable.ic_shade_premium)
                    itemView.findViewById<AppCompatImageView>(R.id.imagePremiumLearn)
                        .setBackgroundResource(R.drawable.bg_ripple_effect_round)
                }
            } else {
                if (itemView.findViewById<AppCompatImageView>(R.id.imagePremiumLearn).visibility == View.VISIBLE) {
                    itemView.findViewById<AppCompatImageView>(R.id.imagePremiumLearn).visibility =
                        View.GONE
                }
            }
            // The lesson is drawn disabled when status is 0, when it is locked and not unlocked by
            // another lesson, or when totalLearn and totalCompetency both equal 0. A null total
            // does not equal 0 here, so a null count does not by itself mark the lesson empty.
            if (section.status == 0 || (section.isLock && !isOverrideChild) || (section.totalLearn == 0 && section.totalCompetency == 0)) {
                itemView.findViewById<LinearLayout>(R.id.linearLayoutCompleteSection).visibility =
                    View.GONE
                itemView.findViewById<CircularProgressIndicator>(R.id.sectionLearnProgress).apply {
                    setProgressBackgroundColor(
                        ContextCompat.getColor(
                            this@SectionAdapter.context,
                            R.color.shade_light_blue_20
                        )
                    )
                }
                itemView.findViewById<FrameLayout>(R.id.frameLayoutSectionNumber).background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_oval
                    )
                itemView.findViewById<FrameLayout>(R.id.frameLayoutSectionNumber).background.setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.shade_malibu_20
                    )
                )
                itemView.findViewById<TextView>(R.id.tvSectionNumber).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.shade_dark_blue_20
                    )
                )
                itemView.findViewById<TextView>(R.id.tvLearnTitle).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.shade_near_black_20
                    )
                )
            } else {
                // An enabled lesson with competency scores shows the last score over
                // totalCompetency, e.g. totalScore 8 with 10 items gives "8/10", on a gold number
                // background; without scores the score row is hidden.
                if (userProgress.competencyScore.size > 0) {
                    // Only the last entry of competencyScore is used, and it must be a
                    // TestScoreItem or the cast throws.
                    val index =
                        (userProgress.competencyScore[userProgress.competencyScore.size - 1] as TestScoreItem).totalScore
                    itemView.findViewById<FrameLayout>(R.id.frameLayoutSectionNumber).background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.bg_oval
                        )
                    itemView.findViewById<FrameLayout>(R.id.frameLayoutSectionNumber).background.setTint(
                        ContextCompat.getColor(
                            context,
                            R.color.supernova
                        )
                    )
                    itemView.findViewById<TextView>(R.id.tvCompleteSection).text =
                        "$index/${section.totalCompetency}"
                    itemView.findViewById<CircularProgressIndicator>(R.id.sectionLearnProgress).apply {
                        setProgressBackgroundColor(
                            ContextCompat.getColor(
                                this@SectionAdapter.context,
                                R.color.anakiwa
                            )
                        )
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.linearLayoutCompleteSection).visibility =
                        View.GONE
                    itemView.findViewById<CircularProgressIndicator>(R.id.sectionLearnProgress).apply {
                        setProgressBackgroundColor(
                            ContextCompat.getColor(
                                this@SectionAdapter.context,
                                R.color.anakiwa
                            )
                        )
                    }
                }
            }
            // Tap handling checks, in order: premium, availability and content, lock, premium
            // again, and only then opens the lesson sheet.
            itemView.findViewById<CircularProgressIndicator>(R.id.sectionLearnProgress)
                .setOnClickListener {
                    val userLesson = userSection as UserSectionLesson
                    Log.d(TAG, "courseId: ${userCourseData.courseId}")
                    Log.d(TAG, "sectionId: ${section.id}")
                    Log.d(TAG, "userCourseId: ${userLesson.userCourseId}")
                    Log.d(TAG, "userSectionId: ${userLesson.id}")
                    // Non-creators tapping a premium lesson without premium see the premium popup
                    // before any other check.
                    if (!contentCreator && section.isPremium && !premiumUser) {
                        showActivatePremiumPopup()
                    } else if ((contentCreator || section.status != 0) && !(section.totalLearn == 0 && section.totalCompetency == 0)) {
                        // Creators and lessons unlocked through unLockChildList bypass the lock;
                        // other locked lessons show DisableSectionPopup with no data.
                        if (!contentCreator && section.isLock && !isOverrideChild) {
                            DisableSectionPopup(context, null).show()
                        } else if (section.isPremium && !premiumUser) {
                            showActivatePremiumPopup()
                        } else {
                            val lastUpdate =
                                if (userLesson.lastUpdate != null)
                                    NumberHelper.getDateAsStringFromTimestamp(userLesson.lastUpdate as Timestamp)
                                else ""
                            // Built with apply, so assignments target the IntentUserSection's own
                            // properties; this.lastUpdate is written out because a local of the
                            // same name would otherwise shadow it.
                            val intentSection = IntentUserSection().apply {
                                totalLearn = section.totalLearn ?: 0
                                completedLearn = userLesson.completedLearn
                                classId = userCourseData.classId
                                totalCompetency = section.totalCompetency ?: 0
                                lastCompetencyScore = userLesson.lastCompetencyScore
                                testScore = userLesson.competencyScore
                                courseId = userCourseData.courseId
                                courseTitle = userCourseData.courseTitle
                                courseLevel = userCourseData.courseLevel
                                isCompetencyDone = userLesson.isCompetencyDone
                                isOldUserCourse = if (userSectionList.isEmpty()) false else true
                                isOldUserSection = userSectionList[section.id] != null
                                isRetake = userLesson.isRetake
                                isLearnDone = userLesson.isLearnDone
                                lastCompetencyActivityId = userLesson.lastCompetencyActivityId
                                lastLearnActivityId = userLesson.lastLearnActivityId
                                this.lastUpdate = lastUpdate
                                levelCode = userCourseData.levelCode
                                levelId = userCourseData.levelId
                                programCode = userCourseData.programCode
                                programId = userCourseData.programId
                                retakeCount = userLesson.retakeCount
                                schoolId = userCourseData.schoolId
                                studentUid = userCourseData.studentUid
                                userCourseId = userCourseData.userCourseId
                                userSectionId = userLesson.id
                                userStudentId = userCourseData.userStudentId
                                sectionId = section.id
                                sectionNumber = section.sectionNumber
                                sectionTitle =
                                    section.translate?.get(locale.language)?.get("title") ?: ""
                                subjectId = section.subjectId
                                subjectTitle = getSubjectTitle(section.subjectId)
                                topicId = section.topicId
                                type = section.type
                            }
                            // The course's diagnostic test, if any, is always the first item
                            if (sectionList[0] is SectionDiagnose && (sectionList[0] as SectionDiagnose).isRealDiagnose) {
                                // Links the lesson to the course's diagnostic so the bottom sheet
                                // knows whether one exists and its id.
                                intentSection.apply {
                                    hasDiagnosticTest = true
                                    diagnoseId = (sectionList[0] as SectionDiagnose).id
                                    // Completion and retake details are copied only when the
                                    // learner has a record for the diagnostic; otherwise those
                                    // fields keep IntentUserSection's defaults.
                                    if (userSectionList[(sectionList[0] as SectionDiagnose).id] != null) {
                                        isDiagnoseDone =
                                            (userSectionList[(sectionList[0] as SectionDiagnose).id] as UserSectionDiagnose).isDiagnoseDone
                                        diagnosticRetakeCount =
                                            (userSectionList[(sectionList[0] as SectionDiagnose).id] as UserSectionDiagnose).retakeCount
                                        isRetakeDiagnostic =
                                            (userSectionList[(sectionList[0] as SectionDiagnose).id] as UserSectionDiagnose).isRetake
                                    }
                                }
                            }
                            // The lesson opens in a bottom sheet rather than an activity, using
                            // the adapter's manager and a fixed tag.
                            SectionBottomSheetDialog(intentSection).show(
                                manager,
                                "supportFragmentManager"
                            )
                        }
                    } else {
                        showCourseNotAvailablePopup()
                    }
                }
        }
    }

    inner class ResourceViewHolder(itemView: View) :
        BaseViewHolder<SectionResource>(itemView) {
        /**
         * Resource rows show completion of the resource set, a category title and a premium badge;
         * tapping opens CourseResourceActivity directly.
         */
        override fun bind(section: SectionResource, userSection: Any) {
            itemView.findViewById<CircularProgressIndicator>(R.id.sectionResourceProgress).apply {
                setMaxProgress(100.0)
                // With completedResource 1 and totalResource 4 the ring shows 25.0 percent; a null
                // or zero total sets no progress.
                val totalWords = section.totalResource ?: 0
                if (totalWords > 0) {
                    val userProgress = userSection as UserResourceSection
                    setCurrentProgress(
                        (userProgress.completedResource.toDouble() / totalWords) * 100
                    )
                }
                // The title comes from the section's category in categoryMap for the current
                // language; when the category is absent, the text is not changed.
                if (categoryMap.containsKey(section.categoryId)) {
                    itemView.findViewById<TextView>(R.id.tvResourceTitle).text =
                        categoryMap[section.categoryId]?.translate?.get(locale.language)
                            ?.get("title") ?: ""
                }
                setProgressBackgroundColor(
                    ContextCompat.getColor(
                        this@SectionAdapter.context,
                        R.color.shade_soft_pink_30
                    )
                )
            }
            // The badge visibility is written only when it differs from what premium status needs.
            if (section.isPremium) {
                if (itemView.findViewById<ImageView>(R.id.imagePremiumResource).visibility == View.GONE) {
                    itemView.findViewById<ImageView>(R.id.imagePremiumResource).visibility =
                        View.VISIBLE
                }
            } else {
                if (itemView.findViewById<ImageView>(R.id.imagePremiumResource).visibility == View.VISIBLE) {
                    itemView.findViewById<ImageView>(R.id.imagePremiumResource).visibility =
                        View.GONE
                }
            }
            itemView.findViewById<CircularProgressIndicator>(R.id.sectionResourceProgress)
                .setOnClickListener {
                    // Resources have only a premium check: no content-creator bypass, lock or
                    // status test as lessons have.
                    if (section.isPremium && !premiumUser) {
                        showActivatePremiumPopup()
                    } else {
                        val userResource = userSection as UserResourceSection
                        val intentSection = IntentUserSection().let {
                            it.classId = userCourseData.classId
                            // A resource's rank is passed as its sectionNumber.
                            it.sectionNumber = section.rank
                            it.sectionTitle =
                                section.translate?.get(locale.language)?.get("title") ?: ""
                            it.completedResource = userResource.completedResource
                            it.totalResource = section.totalResource ?: 0
                            it.courseId = userCourseData.courseId
                            it.courseTitle = userCourseData.courseTitle
                            it.sectionId = section.id
                            it.lastResourceActivityId = userResource.lastResourceActivityId
                            it.levelCode = userCourseData.levelCode
                            it.levelId = userCourseData.levelId
                            it.programCode = userCourseData.programCode
                            it.programId = userCourseData.programId
                            it.schoolId = userCourseData.schoolId
                            it.studentUid = userCourseData.studentUid
                            it.userCourseId = userCourseData.userCourseId
                            it.userSectionId = userResource.id
                            it.userStudentId = userCourseData.userStudentId
                            it.subjectId = section.subjectId
                            it.subjectTitle = getSubjectTitle(section.subjectId)
                            it.topicId = section.topicId
                            it.isOldUserCourse = if (userSectionList.isEmpty()) false else true
                            it.isOldUserSection = userSectionList[section.id] != null
                            it.type = section.type
                            it
                        }
                        // The section object is put directly as an extra rather than through a
                        // Bundle as the diagnose flow does.
                        val intent = Intent(context, CourseResourceActivity::class.java)
                        intent.putExtra("USER_SECTION", intentSection)
                        context.startActivity(intent)
                    }
                }
        }
    }

    /**
     * Re-read from the hosting activity on every access, so each click sees the current status; a
     * context that is not a SectionActivity throws ClassCastException.
     */
    private val premiumUser: Boolean
        get() = (context as SectionActivity).userPremiumStatus

    /**
     * Same as premiumUser: read from SectionActivity each time and used to let content creators
     * bypass status and lock checks.
     */
    private val contentCreator: Boolean
        get() = (context as SectionActivity).userRoleStatus

    /**
     * Called on every lesson bind. When the learner's progress enables a child, the lesson's
     * unlockId is appended, so rebinding the same row can add the same id again.
     */
    private fun addUserLock(userSectionLesson: UserSectionLesson, position: Int) {
        if (userSectionLesson.isEnableChild) {
            unLockChildList.add((sectionList[position] as SectionLesson).unlockId)
        }
    }

    private fun showActivatePremiumPopup() {
        (context as SectionActivity).showActivatePremiumPopup()
    }

    /**
     * Shown when a lesson is inactive or has no content; it passes a popup data object holding a
     * fixed title string, while the lock case passes null.
     */
    private fun showCourseNotAvailablePopup() {
        DisableSectionPopup(
            context,
            DisableSectionPopupData().apply {
                this.title = "\u1785\u17c6\u178e\u17bb\u1785\u1793\u17c1\u17c7\u1798\u17b7\u1793\u1791\u17b6\u1793\u17cb\u17a2\u17b6\u1785\u179a\u17c0\u1793\u1794\u17b6\u1793\u1791\u17c1\u17d4"
            }
        ).show()
    }

    /**
     * Shown when a diagnose item is not a real diagnostic, using its own fixed title string.
     */
    private fun showDiagnosticNotAvailablePopup() {
        DisableSectionPopup(
            context,
            DisableSectionPopupData().apply {
                this.title = "\u1798\u17c1\u179a\u17c0\u1793\u1793\u17c1\u17c7\u1798\u17b7\u1793\u1798\u17b6\u1793\u178f\u17c1\u179f\u17d2\u178a\u1791\u17c1\u17d4"
            }
        ).show()
    }

    /**
     * Returns the subject's English name, or "SubjectNameOf:" followed by the id when subjectMap
     * has no entry for it.
     */
    private fun getSubjectTitle(subjectId: String): String {
        return subjectMap[subjectId]?.getEnglishName() ?: "SubjectNameOf:" + subjectId
    }

    /**
     * Its language selects which translation of titles is used, both when rows are bound and when
     * click handlers build intents.
     */
    val locale = LocaleHelper.getInstance()

    /**
     * Assigns the constructor values to the fields declared earlier and starts unLockChildList
     * empty for this adapter instance.
     */
    init {
        this.unLockChildList = ArrayList<String>()
        this.manager = manager
        this.userCourseData = userCourseData
    }

    /**
     * Tag for the debug logs written when a lesson row is tapped.
     */
    private val TAG: String = "SectionAdapter"

    /**
     * Picks the view type from the runtime class of the item; any other item type throws, naming
     * the position.
     */
    override fun getItemViewType(position: Int): Int {
        return when (sectionList[position]) {
            is SectionDiagnose -> TYPE_DIAGNOSE
            is SectionLesson -> TYPE_LESSON
            is SectionResource -> TYPE_RESOURCE
            else -> throw IllegalArgumentException("Invalid type of data " + position)
        }
    }

    /**
     * Each type gets its own layout, inflated without attaching to parent, as RecyclerView
     * attaches it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_DIAGNOSE -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_section_diagnostic_test, parent, false)
                DiagnoseViewHolder(view)
            }
            TYPE_LESSON -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_section_learn, parent, false)
                LessonViewHolder(view)
            }
            TYPE_RESOURCE -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_section_resource, parent, false)
                ResourceViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * For each holder type, casts the item to its section type and uses the stored progress record
     * when its id is present, otherwise a freshly built default record.
     */
    override fun onBindViewHolder(
        holder: BaseViewHolder<*>,
        position: Int
    ) {
        when (holder) {
            is DiagnoseViewHolder -> {
                val section = sectionList[position] as SectionDiagnose
                var userSection: UserSectionDiagnose =
                    UserSectionDiagnose()
                if (userSectionList.containsKey(section.id)) {
                    userSection = userSectionList[section.id] as UserSectionDiagnose
                }
                holder.bind(section, userSection)
            }
            is LessonViewHolder -> {
                val section = sectionList[position] as SectionLesson
                var userSection: UserSectionLesson =
                    UserSectionLesson()
                if (userSectionList.containsKey(section.id)) {
                    userSection = userSectionList[section.id] as UserSectionLesson
                }
                // addUserLock runs before bind so the child id is recorded as soon as this lesson
                // is bound; it affects the child only when the child is bound afterwards.
                addUserLock(userSection, position)
                holder.bind(section, userSection)
            }
            is ResourceViewHolder -> {
                val section = sectionList[position] as SectionResource
                var userSection: UserResourceSection =
                    UserResourceSection()
                if (userSectionList.containsKey(section.id)) {
                    userSection = userSectionList[section.id] as UserResourceSection
                }
                holder.bind(section, userSection)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * One row per section item.
     */
    override fun getItemCount(): Int {
        return sectionList.size
    }
}
