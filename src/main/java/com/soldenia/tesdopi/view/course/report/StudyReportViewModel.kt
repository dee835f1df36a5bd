package com.soldenia.tesdopi.view.course.report

import android.util.Log
import com.soldenia.tesdopi.model.Course
import com.soldenia.tesdopi.model.CourseGroupReport
import com.soldenia.tesdopi.model.SubjectData
import com.soldenia.tesdopi.model.UserCourse
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.school.SchoolCourseViewModel

class StudyReportViewModel : SchoolCourseViewModel() {

    override val TAG: String = "SCHOOL_COURSE_VM"

    override val firestore: FirestoreRepository = FirestoreRepository()

    /**
     * Groups courses by subject and returns one summary per subject, in the order of
     * subjects.subjectList.
     */
    override fun prepareCourseGroupData(
        subjects: SubjectData,
        listCourse: List<Course>,
        mapUserCourse: Map<String, UserCourse>
    ): MutableList<Any> {
        Log.d(TAG, "prepareData")

        // Jadi setiap course dimasukkan ke map [ map key = id mapel, value = info pembelajaran (total materi, total misi dll ) ]
        val map = mutableMapOf<String, CourseGroupReport>()
        // The first course of a subject starts a new group, and later courses add onto it. Both
        // branches must apply the same sums, or totals depend on course order.
        fun addCourse(course: Course, course1: UserCourse?) {
            if(map[course.subjectId]?.courseList.isNullOrEmpty()){
                // belum ada bab/puzzle course ini dalam entry map
                val courseGroupReport= CourseGroupReport()

                courseGroupReport.apply {
                    totalLearn+= course.totalLearn
                    // A course with no user record adds 0 to completedLearn and masteryScore but
                    // still counts toward totalLearn and totalMastery.
                    completedLearn+=course1?.completedLearn?:0
                    totalMastery+=course.totalMastery
                    masteryScore+=course1?.masteryScore?:0
                    // A course counts as finished only when the user's mastery score equals the
                    // course's full totalMastery.
                    if (course1?.masteryScore==course.totalMastery){
                        Log.d(TAG,"totalCompetencyFinished++")

                        totalCompetencyFinished++
                        Log.d(TAG,"totalCompetencyFinished = $totalCompetencyFinished")
                    }
                    courseList.add(course)
                }

                map[course.subjectId]=courseGroupReport

            }else{
                // sudah ada bab/puzzle course ini dalam entry map
                map[course.subjectId]?.apply {
                    totalLearn+= course.totalLearn
                    completedLearn+=course1?.completedLearn?:0
                    totalMastery+=course.totalMastery
                    masteryScore+=course1?.masteryScore?:0
                    if (course1?.masteryScore==course.totalMastery){
                        Log.d(TAG,"totalCompetencyFinished++")
                        totalCompetencyFinished++
                        Log.d(TAG,"totalCompetencyFinished = $totalCompetencyFinished")
                    }
                    courseList.add(course)
                }
            }
        }

        listCourse.forEach {
            // Courses are matched to user progress by course id. For example, courses with
            // totalLearn 10 and 5 in one subject give that group a totalLearn of 15.
            addCourse(course = it, course1 = mapUserCourse[it.id])
        }

        // masukin subject sesuai urutan subject info
        val finalListSorted= mutableListOf<Any>()



        // Subjects with no courses are skipped. Courses whose subjectId is not in subjectList
        // never reach the result. A subject id listed twice is added twice.
        subjects.subjectList.forEach{ subject->

            if(!map[subject.id]?.courseList.isNullOrEmpty()){
                // akan ada LEARN LINE jika list course dari subject ini ada (gak nol)
                // bisa masuk berarti ada course dari subject nya klo gak berarti course dari subject ini gak ada
                val learnLine= CourseGroupReport(
                    subject.id,
                    map.getValue(subject.id).totalLearn,
                    map.getValue(subject.id).completedLearn,
                    map.getValue(subject.id).totalMastery,
                    map.getValue(subject.id).masteryScore,
                    map.getValue(subject.id).totalCompetencyFinished,
                    map.getValue(subject.id).courseList
                )
                finalListSorted.add(learnLine)
            }
        }

        return finalListSorted
    }
}
