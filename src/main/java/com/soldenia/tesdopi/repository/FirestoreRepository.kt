/*
 * Wraps Cloud Firestore and FirebaseAuth for the app: most methods only build collection or
 * document references, many of them under users/{uid} of the signed-in user, and the write methods
 * add "id" and "userId" into the caller's map before writing it. Changes that touch several
 * documents go through firestore.runBatch, so a section, its activity, course counters and coin
 * totals commit or fail as one. Finishing a test or exam grades the answers on the device, writes
 * each result and the score lists, and adds coins only on the first attempt. Track and token
 * checks query first, then update the found document or create one.
 */
package com.soldenia.tesdopi.repository

import android.content.Context
import android.util.Log
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.ExamQuestionDataSet
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.FinishExamItem
import com.soldenia.tesdopi.model.FinishTestItem
import com.soldenia.tesdopi.model.QuestionOptionItem
import com.soldenia.tesdopi.model.RegisterData
import com.soldenia.tesdopi.model.SchoolClassAPI
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.TestScoreItem
import com.soldenia.tesdopi.model.UserDevices
import com.soldenia.tesdopi.model.UserTestQuestion
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import org.json.JSONObject
import java.io.Serializable
import java.util.Calendar
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ

/**
 * Reads questionId from whichever of the five model classes the receiver is, and gives "" for any
 * other type, so code holding questions typed as Any can get an id without casting first.
 */
private val Any.questionId: String
    get() {
        // Inside each branch the smart cast makes this.questionId resolve to the class's own
        // member, since in Kotlin a member always wins over an extension, so the getter does not
        // call itself.
        return when (this) {
            is ExamQuestionLink -> {
                this.questionId
            }
            is ExamQuestion -> {
                this.questionId
            }
            is UserExamQuestionLink -> {
                this.questionId
            }
            is UserExamQuestionMCQ -> {
                this.questionId
            }
            is UserExamQuestionInput -> {
                this.questionId
            }
            else -> {
                ""
            }
        }
    }

/**
 * Same pattern as questionId, but only ExamQuestionLink and ExamQuestion carry a type here; any
 * other receiver, the user answer classes included, gives "", which matches none of "MCQ", "LINK"
 * or "INPUT".
 */
private val Any.type: String
    get() {
        return when (this) {
            is ExamQuestionLink -> {
                this.type
            }
            is ExamQuestion -> {
                this.type
            }
            else -> {
                ""
            }
        }
    }


/**
 * Holds no state apart from the Firestore and instance-id handles, so any caller can make its own
 * instance; every user-scoped reference is rebuilt from the current auth user on each call rather
 * than cached.
 */
class FirestoreRepository{

    internal val TAG = "FIREBASE_REPOSITORY"

    private val firestore = Firebase.firestore
    /**
     * Only checkAndUpdateUserToken uses this, to read the device's current push token.
     */
    private val firebaseInstanceId : FirebaseInstanceId = FirebaseInstanceId.getInstance()

    private fun getAppUpdates() : CollectionReference = firestore.collection("appUpdates")

    /**
     * Update info for this platform is one fixed document, appUpdates/android.
     */
    fun getAppUpdate(): DocumentReference = getAppUpdates().document("android")

    /**
     * Throws through !! when nobody is signed in, and getUser and every path built from it go
     * through here, so all of these calls need a signed-in user.
     */
    fun userId(): String = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * Gives "" when the auth user has no phone number, such as after a non-phone sign-in, so the
     * phoneNumber fields written by addUserStudentAndOwnership, initUserInDatabase and addUser
     * hold a string rather than null.
     */
    private fun phoneNumber(): String {
        return when (FirebaseAuth.getInstance().currentUser!!.phoneNumber) {
            null -> ""
            else -> FirebaseAuth.getInstance().currentUser!!.phoneNumber.toString()
        }
    }

    fun getPremiumOffers(): CollectionReference = firestore.collection("premiumOffers")

    private fun getUsers(): CollectionReference = firestore.collection("users")

    /**
     * The user's document id is the auth uid, so there is one user document per account.
     */
    fun getUser(): DocumentReference = getUsers().document(userId())

    fun updateUserCoin(coinToAdd : Int){
        // The increment is applied by the server, so concurrent coin updates add up instead of
        // overwriting each other, and a negative coinToAdd subtracts. update fails if the user
        // document does not exist, and the returned Task is dropped.
        getUser().update("totalCoin", FieldValue.increment(coinToAdd.toLong()))
    }

    /**
     * Returns null rather than throwing when Firestore rejects the path; a document path needs an
     * even number of segments, so "users/abc" gives a reference while "users" lands in the catch.
     */
    fun getDocumentByPath(path: String): DocumentReference? {
        var firestoreReference: DocumentReference? = null
        try {
            firestoreReference = firestore.document(path)
        } catch (rtE: RuntimeException) {
            Log.d(TAG, "error getDocumentByPath! reason: ", rtE)
        }
        return firestoreReference
    }

    fun getUserTracks() : CollectionReference = getUser().collection("userTracks")

    /**
     * Marks today as active in the track document for studentUid and the current month, and
     * creates that document on the first active day of a month. The day comes from the timestamp
     * returned by getServerTimestamp, not the device clock, though Calendar reads it in the
     * device's default time zone.
     */
    fun checkAndUpdateUserTrack(studentUid : String){
        // An empty studentUid stands for the signed-in user's own uid.
        val studentUidChecked = studentUid.ifEmpty {
            userId()
        }
        val functions = FirebaseFunctions()
        functions.getServerTimestamp().addOnCompleteListener(OnCompleteListener<HashMap<String, Any>> { task ->
            if (!task.isSuccessful) return@OnCompleteListener
            // The result map must hold the timestamp as a Long of milliseconds; the cast throws
            // otherwise, and a failed call simply ends the check.
            val serverTimestamp = task.result!!["serverTimestamp"] as Long
            val cal = Calendar.getInstance()
            cal.timeInMillis = serverTimestamp
            val date = cal[Calendar.DAY_OF_MONTH]
            // MONTH is zero-based, hence the +1: a MONTH of 11 in year Y gives "12-Y", with no
            // zero padding, so January is "1-Y".
            val monthUid = (cal[Calendar.MONTH] + 1).toString() + "-" + cal[Calendar.YEAR]
            // Tracks live under the signed-in user even when studentUid belongs to someone else,
            // and limit(1) means only the first match is updated if several exist.
            getUserTracks().whereEqualTo("monthUid", monthUid).whereEqualTo("studentUid", studentUidChecked).limit(1)
                .get().addOnCompleteListener { trackTask ->
                    if (!trackTask.isSuccessful) return@addOnCompleteListener
                    val userTracks = trackTask.result
                    if (userTracks != null && !userTracks.isEmpty) {
                        // arrayUnion in updateUserTrackDate makes repeat calls on the same day
                        // leave activeDates unchanged.
                        updateUserTrackDate(userTracks.documents[0].id, date)
                    } else {
                        // No track yet for this month and student, so a fresh one starts with just
                        // today's day.
                        val userTrack = createUserTrack(date, monthUid, studentUidChecked)
                        addUserTrack(userTrack)
                    }
                }
        })
    }

    /**
     * Builds the body of a new track; the document id and userId are added later by addUserTrack,
     * and lastUpdate is filled by the server on commit.
     */
    internal fun createUserTrack(date: Int, monthUid: String, studentUid: String): HashMap<String, Any> {
        Log.d(TAG, "createUserTrack")
        return hashMapOf(
            "activeDates" to listOf(date),
            "lastUpdate" to FieldValue.serverTimestamp(),
            "monthUid" to monthUid,
            "studentUid" to studentUid
        )
    }

    internal fun addUserTrack(userTrack: HashMap<String, Any>): Task<Void> {
        Log.d(TAG, "addUserTrack")
        // document() makes a random id locally before any write, so the id can be stored inside
        // the document itself; the caller's map is changed in place.
        return getUserTracks().document().apply {
            userTrack["id"] = this.id
            userTrack["userId"] = userId()
        }.set(userTrack)
    }

    /**
     * Adds the day to activeDates and refreshes lastUpdate in one batch so both change together;
     * arrayUnion leaves the array as is when the day is already present, and update fails if the
     * track document is missing.
     */
    internal fun updateUserTrackDate(userTrackId: String, date: Int): Task<Void> {
        Log.d(TAG, "updateUserTrackDate")
        val ref = getUserTracks().document(userTrackId)
        val batch = firestore.runBatch { batch ->
            batch.update(ref, "activeDates", FieldValue.arrayUnion(date))
            batch.update(ref, "lastUpdate", FieldValue.serverTimestamp())
        }

        return batch
    }

    fun getUserLeaderboards() : CollectionReference = firestore.collection("userLeaderboards")

    /**
     * Swaps one leaderboard entry for another atomically: the delete of removeDocRef and the new
     * document either both commit or neither does. itemToAdd gets its generated id and userId
     * before the batch runs.
     */
    fun exchangeUserLeaderboardItem(itemToAdd : HashMap<String, Any>, removeDocRef : String) : Task<Void> {
        val itemRef = getUserLeaderboards().document()
        val removeRef = getUserLeaderboards().document(removeDocRef)
        itemToAdd["id"] = itemRef.id
        itemToAdd["userId"] = userId()
        return firestore.runBatch { batch ->
            batch.delete(removeRef)
            batch.set(itemRef, itemToAdd)
        }
    }

    /**
     * Same path as getUser().collection("userHomes"), spelled out.
     */
    fun getUserHomes() : CollectionReference = firestore.collection("users").document(userId()).collection("userHomes")

    fun getSchools() : CollectionReference = firestore.collection("schools")

    fun getUserStudentOwners() : CollectionReference = firestore.collection("userStudentOwners")

    fun getUserStudents() : CollectionReference = getUser().collection("userStudents")

    /**
     * Classrooms hang under each student document, so they are found by that document's id, not by
     * studentUid.
     */
    private fun getStudentClassrooms(userStudentId : String) : CollectionReference = getUserStudents().document(userStudentId).collection("studentClassrooms")

    /**
     * Writes in one batch the student under the user with the caller's docId, an ownership record
     * with a generated id in the top-level userStudentOwners collection, and one studentClassrooms
     * document per entry of classList; an empty classList writes just the first two. Both maps are
     * changed in place before the batch runs.
     */
    fun addUserStudentAndOwnership(docId : String, userStudent : HashMap<String, Any>, userStudentOwner: HashMap<String, Any>, classList : Array<SchoolClassAPI>) : Task<Void> {
        Log.d(TAG, "addUserStudentAndOwnership")
        val userStudentDocRef = getUserStudents().document(docId)
        userStudent["created"] = FieldValue.serverTimestamp()
        userStudent["userId"] = userId()
        val userStudentOwnerDocRef = getUserStudentOwners().document()
        userStudentOwner["created"] = FieldValue.serverTimestamp()
        userStudentOwner["id"] = userStudentOwnerDocRef.id
        userStudentOwner["phoneNumber"] = phoneNumber()
        // Copies the student's studentUid into the ownership record, falling back to "" when the
        // student map has none.
        userStudentOwner["studentUid"] = userStudent["studentUid"] ?: ""
        userStudentOwner["userId"] = userId()

        return firestore.runBatch { batch ->
            batch.set(userStudentDocRef, userStudent)
            batch.set(userStudentOwnerDocRef, userStudentOwner)
            for (schoolClass in classList){
                Log.d(TAG, "schoolClass: " + schoolClass.class_id)
                // Each class gets a new random id, so calling this twice or listing a class twice
                // makes duplicate classroom documents rather than replacing them.
                val classRef = getStudentClassrooms(userStudentDocRef.id).document()
                val studentClassroom = convertToStudentClassroom(classRef.id, schoolClass)
                batch.set(classRef, studentClassroom)
            }
        }
    }

    /**
     * Maps the API's snake_case fields to the camelCase names stored in Firestore; values are Any?
     * so null API fields are written as given.
     */
    private fun convertToStudentClassroom(id : String, schoolClass : SchoolClassAPI) : HashMap<String, Any?>{
        return hashMapOf(
            "id" to id,
            "academicYear" to schoolClass.academic_year,
            "classId" to schoolClass.class_id,
            "className" to schoolClass.class_name,
            "programId" to schoolClass.program_id,
            "programName" to schoolClass.program_name,
            "programCode" to schoolClass.program_code,
            "levelCode" to schoolClass.level_code,
            "levelId" to schoolClass.level_id,
            "status" to schoolClass.status
        )
    }

    /**
     * update rather than set, so the user document must already exist or the Task fails.
     */
    fun updateUserActiveStudent(userStudentId : String) : Task<Void> = getUser().update("activeStudentId", userStudentId)

    fun updateUserStudentActiveClass(userStudentId : String, classId: String) : Task<Void> = getUserStudents().document(userStudentId).update("activeClassId", classId)

    fun getRecentCourses(userStudentId : String) : CollectionReference = getUserStudents().document(userStudentId).collection("recentCourses")

    /**
     * Error logs go into a top-level collection, each under a fresh id that is also stored in the
     * log as "id".
     */
    fun addSchoolErrorLog(errorLog : HashMap<String, Any>) : Task<Void> {
        val ref = firestore.collection("schoolErrorLogs").document()
        errorLog["id"] = ref.id
        errorLog["userId"] = userId()
        return ref.set(errorLog)
    }

    fun getCategories() : CollectionReference = firestore.collection("categories")

    fun getResources() : CollectionReference = firestore.collection("resources")

    fun getResourceById(resourceId: String) : DocumentReference = getResources().document(resourceId)

    fun getResourceLibraries(resourceId: String) : CollectionReference = getResources().document(resourceId).collection("resLibraries")

    private fun getLibraries() : CollectionReference = firestore.collection("libraries")

    fun getLibraryById(libId: String) : DocumentReference = getLibraries().document(libId)

    fun getSubjects() : CollectionReference = firestore.collection("subjects")

    fun getSubjectDetails() : CollectionReference = firestore.collection("subjectDetails")

    fun getLevels() : CollectionReference = firestore.collection("levels")

    fun getTestSemesters() : CollectionReference = firestore.collection("testSemesters")

    fun getTestSemesterById(semesterId: String) : DocumentReference = getTestSemesters().document(semesterId)

    fun getPlans() : CollectionReference = firestore.collection("plans")

    fun getUserPlans() : CollectionReference = firestore.collection("users").document(userId()).collection("userPlans")

    fun addPaymentErrorLog(errorLog : HashMap<String, Any>) : Task<Void> {
        val ref = firestore.collection("paymentErrorLogs").document()
        errorLog["id"] = ref.id
        errorLog["userId"] = userId()
        return ref.set(errorLog)
    }

    /**
     * Path: users/{uid}/userCourses/{userCourseId}/userSections/{userSectionId}/userActivities.
     */
    fun getUserCourseActivities(userCourseId: String, userSectionId: String) : CollectionReference = firestore.collection("users").document(userId()).collection("userCourses").document(userCourseId).collection("userSections").document(userSectionId).collection("userActivities")

    fun addUserActivity(userActivity: HashMap<String, Any>) : Task<Void> {
        // Both ids come out of the activity map itself and must be present as Strings, or the
        // casts throw before anything is written.
        val userCourseId = userActivity["userCourseId"] as String
        val userSectionId = userActivity["userSectionId"] as String
        val ref = getUserCourseActivities(userCourseId, userSectionId).document()
        userActivity["id"] = ref.id
        userActivity["userId"] = userId()

        return ref.set(userActivity)
    }

    /**
     * Merge keeps any fields of the activity that userQuestion does not mention.
     */
    fun updateUserActivity(userCourseId: String, userSectionId: String, id: String, userQuestion: HashMap<String, Any>) : Task<Void>
            = getUserCourseActivities(userCourseId, userSectionId).document(id).set(userQuestion, SetOptions.merge())

    /**
     * Grades every question of a finished test, merges each answered activity's result, then
     * writes the section's score list, done flag and last score under the field names given, all
     * in one batch. flowType 6 and 9 extend the existing score entry at retakeCount; every other
     * flow inserts a new entry.
     */
    fun updateUserTestQuestionFinish(finishTestItem: FinishTestItem, questions : List<TestQuestion>, userQuestions : Map<String, UserTestQuestion>, isTestDoneFieldName : String, lastScoreFieldName : String, scoreFieldName : String) : Task<Void> = firestore.runBatch { batch ->
        val scoreTemp = finishTestItem.testScore
        // One point per correct question; question weights are not used for tests.
        var totalScore = 0
        // flow types 6 and 9 only count the questions in retakeMap
        if (finishTestItem.flowType != 6 && finishTestItem.flowType != 9) {
            for (index in questions.indices){
                // A question with no answer in userQuestions comes back as wrong.
                val (isCorrect, questionMap) = testCheckAndReturnUpdatedAnswer(questions[index], userQuestions[questions[index].id])
                if (isCorrect) { totalScore++ }
                val userActivityId = userQuestions[questions[index].id]?.id ?: ""
                // A question with no activity id still counts for the score but has nothing to
                // write.
                if (userActivityId.isNotEmpty()) {
                    val ref = getUserCourseActivities(finishTestItem.userCourseId, finishTestItem.userSectionId).document(userActivityId)
                    batch.set(ref, questionMap, SetOptions.merge())
                }
            }
            // add(index, item) inserts at retakeCount and shifts later entries right; it throws if
            // retakeCount is past the end. The new entry starts from totalScore with an empty
            // retake list.
            scoreTemp.add(finishTestItem.retakeCount, TestScoreItem(totalScore, arrayListOf(), totalScore))
            // The field names come from the caller so the same routine serves more than one kind
            // of section test; the score list is rewritten in full.
            val sectionMap = hashMapOf(
                scoreFieldName to scoreTemp,
                isTestDoneFieldName to true,
                lastScoreFieldName to totalScore,
                "lastUpdate" to FieldValue.serverTimestamp()
            )
            val ref = getUserCourseSections(finishTestItem.userCourseId).document(finishTestItem.userSectionId)
            batch.set(ref, sectionMap, SetOptions.merge())
        } else {
            for (index in questions.indices){
                val (isCorrect, questionMap) = testCheckAndReturnUpdatedAnswer(questions[index], userQuestions[questions[index].id])
                val retakeList = finishTestItem.retakeMap
                // Every answered activity still gets its result written, but only questions whose
                // id is in retakeMap add to the retake score.
                if (isCorrect && retakeList.contains(questions[index].id)) { totalScore++ }
                val userActivityId = userQuestions[questions[index].id]?.id ?: ""
                if (userActivityId.isNotEmpty()) {
                    val ref = getUserCourseActivities(finishTestItem.userCourseId, finishTestItem.userSectionId).document(userActivityId)
                    batch.set(ref, questionMap, SetOptions.merge())
                }
            }
            // This branch needs an entry already at retakeCount, as left by an earlier pass of the
            // other branch; otherwise the index throws.
            val firstScore = scoreTemp[finishTestItem.retakeCount].firstScore
            var oldRetakeScore = 0
            val newRetakeScoreIndex = scoreTemp[finishTestItem.retakeCount].retakeScore.size
            for (retakeScore in scoreTemp[finishTestItem.retakeCount].retakeScore) oldRetakeScore += retakeScore
            scoreTemp[finishTestItem.retakeCount].retakeScore.add(newRetakeScoreIndex, totalScore)
            // Example: firstScore 6, earlier retakes [2, 1] and 1 now give retakeScore [2, 1, 1]
            // and a total of 6 + 3 + 1 = 10, which is also written as the last score.
            val newScore = firstScore + oldRetakeScore + totalScore
            scoreTemp[finishTestItem.retakeCount].totalScore = newScore
            val sectionMap = hashMapOf(
                scoreFieldName to scoreTemp,
                isTestDoneFieldName to true,
                lastScoreFieldName to scoreTemp[finishTestItem.retakeCount].totalScore,
                "lastUpdate" to FieldValue.serverTimestamp()
            )
            val ref = getUserCourseSections(finishTestItem.userCourseId).document(finishTestItem.userSectionId)
            batch.set(ref, sectionMap, SetOptions.merge())
        }

        // Coins go only to the first attempt, retakeCount 0, one per counted correct answer;
        // retakes never add coins.
        if (finishTestItem.retakeCount == 0) {
            batch.update(getUser(), "totalCoin", FieldValue.increment(totalScore.toLong()))
            // Competency tests also add the same amount to the course's masteryScore.
            if (isTestDoneFieldName == "isCompetencyDone"){
                batch.update(getUserCourseById(finishTestItem.userCourseId), "masteryScore", FieldValue.increment(totalScore.toLong()))
            }
        }
    }

    /**
     * Prepares a retake: every answered but wrong question has isSelectOption cleared, the
     * section's done flag is set false and isRetake true, all in one batch. Unanswered questions
     * are neither counted nor touched.
     */
    fun resetUserTestQuestionForRetake(userCourseId: String, userSectionId: String, questions : List<TestQuestion>, userQuestions : Map<String, UserTestQuestion>, isTestDoneFieldName : String) : Task<Void> = firestore.runBatch { batch ->
        var wrongAnswer = 0
        for (index in questions.indices){
            val userQuestion = userQuestions[questions[index].id]
            if (userQuestion != null && !userQuestion.isCorrectOption) {
                wrongAnswer += 1
                val questionMap = hashMapOf(
                    "isSelectOption" to false
                )
                val userActivityId = userQuestions[questions[index].id]?.id ?: ""
                if (userActivityId.isNotEmpty()) {
                    val ref = getUserCourseActivities(userCourseId, userSectionId).document(userActivityId)
                    batch.set(ref, questionMap, SetOptions.merge())
                }
            }
        }

        val sectionRef = getUserSectionById(userCourseId, userSectionId)
        // These are updates, so the section document must exist or the whole batch fails.
        batch.update(sectionRef, isTestDoneFieldName, false)
        batch.update(sectionRef, "isRetake", true)

        // Diagnose sections drop completedDiagnose by the number of wrong answers, undoing the +1
        // that updateUserActivityDiagnose added for each; three wrong answers subtract 3.
        if (isTestDoneFieldName == "isDiagnoseDone") batch.update(sectionRef, "completedDiagnose", FieldValue.increment(-wrongAnswer.toLong()))

    }

    /**
     * Saves one diagnose answer and marks the section's diagnose as done together;
     * completedDiagnose rises by one on every call, so saving the same question twice counts it
     * twice.
     */
    fun updateUserActivityDiagnose(userCourseId: String, userSectionId: String, id: String, userQuestion: HashMap<String, Any>) : Task<Void> {
        val userActivityRef = getUserCourseActivities(userCourseId, userSectionId).document(id)
        val userSectionRef = getUserSectionById(userCourseId, userSectionId)
        return firestore.runBatch { batch ->
            batch.set(userActivityRef, userQuestion, SetOptions.merge())
            batch.update(userSectionRef, "isDiagnoseDone", true)
            batch.update(userSectionRef, "completedDiagnose", FieldValue.increment(1))
        }
    }

    fun getTestExams() : CollectionReference = firestore.collection("testExams")

    fun getTestQuestions(testExamId: String) : CollectionReference = getTestExams().document(testExamId).collection("testQuestions")

    fun getTestExamSemesterInfo(testExamId: String) : DocumentReference= firestore.collection("testExams").document(testExamId)

    fun getUserTestExams() : CollectionReference = firestore.collection("users").document(userId()).collection("userTestExams")

    /**
     * Answers of an exam sit under users/{uid}/userTestExams/{testExamId}/userTestQuestions.
     */
    fun getUserTestQuestions(testExamId: String) : CollectionReference = firestore.collection("users").document(userId()).collection("userTestExams").document(testExamId).collection("userTestQuestions")

    /**
     * Writes without returning the Task, so the caller cannot wait on it; success and failure are
     * only logged.
     */
    fun addUserExamQuestionOnePart(testExamId: String, userExamQuestion : HashMap<String, Any>) {

        val docRef = getUserTestQuestions(testExamId).document()

        userExamQuestion["id"] = docRef.id
        userExamQuestion["userId"] = userId()

        docRef.set(userExamQuestion)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
    }

    /**
     * All parts go in one batch, so either every part document is created or none.
     * addOnSuccessListener and addOnFailureListener return the same Task, so the caller still gets
     * the batch's Task.
     */
    fun addUserExamQuestionMultipart(testExamId: String, userExamQuestionList : List<HashMap<String, Any>>) : Task<Void> {

        return firestore.runBatch{ batch ->

            //loop question
            for (userQuestion in userExamQuestionList){

                //get ref
                val docRef = getUserTestQuestions(testExamId).document()
                // Each map in the list gains its generated id and userId in place.
                userQuestion["id"] = docRef.id
                userQuestion["userId"] = userId()
                batch.set(docRef, userQuestion)
            }

        }.addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
    }

    /**
     * The exam document's id is testExamId itself, so its "id" equals testExamId and a second call
     * replaces the whole exam document, while the question always gets a new id.
     */
    fun addUserTestExamWithOnePartQuestion(testExamId: String, userTestExam : HashMap<String, Any>, userExamQuestion : HashMap<String, Any>) : Task<Void> {

        val testExamRef = getUserTestExams().document(testExamId)
        val questionRef = getUserTestQuestions(testExamId).document()

        userTestExam["id"] = testExamRef.id
        userTestExam["userId"] = userId()
        userExamQuestion["id"] = questionRef.id
        userExamQuestion["userId"] = userId()

        return firestore.runBatch { batch ->

            batch.set(testExamRef, userTestExam)
            batch.set(questionRef, userExamQuestion)

        }.addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }

    }

    fun getUserTestExamInfo(testExamId: String) : DocumentReference = getUserTestExams().document(testExamId)

    /**
     * Like addUserTestExamWithOnePartQuestion but with any number of parts; an empty list writes
     * only the exam document.
     */
    fun addUserTestExamWithMultipartQuestion(testExamId: String, userTestExam : HashMap<String, Any>, userExamQuestionList : List<HashMap<String, Any>>) : Task<Void> {

        return firestore.runBatch{ batch ->

            val testExamRef = getUserTestExams().document(testExamId)

            userTestExam["id"] = testExamRef.id
            userTestExam["userId"] = userId()

            batch.set(testExamRef, userTestExam)

            //loop question
            for (userQuestion in userExamQuestionList){

                //get ref
                val questionRef = getUserTestQuestions(testExamId).document()
                userQuestion["id"] = questionRef.id
                userQuestion["userId"] = userId()
                batch.set(questionRef, userQuestion)
            }

        }.addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
    }

    /**
     * On the first answer to a question the exam's questionProgress goes up by one in the same
     * batch; later edits only merge the answer. The caller decides which case applies.
     */
    fun updateUserExamQuestion(testExamId: String, id: String, userQuestion : HashMap<String, Serializable>, isFirstTime : Boolean) : Task<Void> {

        val questionRef = getUserTestQuestions(testExamId).document(id)

        return if (isFirstTime){

            val testExamRef = getUserTestExams().document(testExamId)
            firestore.runBatch { batch ->
                batch.set(questionRef, userQuestion, SetOptions.merge())
                batch.update(testExamRef, "questionProgress", FieldValue.increment(1))
            }.addOnSuccessListener { Log.d(TAG, "DocumentSnapshot id: $id successfully update! $userQuestion") }
                .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }

        } else {
            questionRef.set(userQuestion, SetOptions.merge())
                .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot id: $id successfully update! $userQuestion") }
                .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
        }

    }

    /**
     * Saves a sub-question answer and its parent's done state together, and bumps questionProgress
     * only when isFirstTime is true.
     */
    fun updateUserExamQuestionAndParentDoneState(testExamId: String, userQuestionId: String, userQuestion : HashMap<String, Serializable>, parentUserQuestionId: String, parentUserQuestion: HashMap<String, Serializable>, isFirstTime : Boolean) : Task<Void> {

        val questionRef = getUserTestQuestions(testExamId).document(userQuestionId)
        val parentQuestionRef = getUserTestQuestions(testExamId).document(parentUserQuestionId)

        return firestore.runBatch{ batch ->

            batch.set(questionRef, userQuestion, SetOptions.merge())
            batch.set(parentQuestionRef, parentUserQuestion, SetOptions.merge())

            if (isFirstTime){
                //update field value
                val testExamRef = getUserTestExams().document(testExamId)
                batch.update(testExamRef, "questionProgress", FieldValue.increment(1))
            }

        }.addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully written!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
    }

    /**
     * Grades a finished exam on the device by type: MCQ by the chosen option index, INPUT by
     * matching the typed text, and LINK by grading each linked sub-question from subQuestionMap
     * the same way. Each correct answer adds the question's own score to finalScore and one coin,
     * and each graded result is merged into its answer document.
     */
    fun updateUserExamQuestionFinish(finishExamItem: FinishExamItem, dataSet: ExamQuestionDataSet, userQuestions : Map<String, Any>) : Task<Void> = firestore.runBatch { batch ->
        val scoreTemp = finishExamItem.testScore
        // finalScore is weighted by each question's score; coinToAdd counts correct answers.
        var finalScore = 0
        var coinToAdd = 0
        for (index in dataSet.questionList.indices){
            val item = dataSet.questionList[index]

            when (item.type) {
                "MCQ" -> {
                    item as ExamQuestion

                    var isCorrect = false
                    // Answers are of mixed classes, so each is turned into JSON with Gson and read
                    // back by field name. getValue throws when the question has no answer, and
                    // getInt throws when the JSON lacks selectOptionIndex.
                    val qOption = JSONObject(Gson().toJson(userQuestions.getValue(item.questionId))).getInt("selectOptionIndex")

                    // A chosen index outside the option list counts as wrong instead of stopping
                    // the batch.
                    isCorrect = try {
                        val option = item.options[qOption] as QuestionOptionItem
                        option.isCorrect
                    } catch (iobE: IndexOutOfBoundsException) {
                        Log.d(TAG, "error finding isCorrect value. " + iobE.message)
                        false
                    }
                    val questionDoc = hashMapOf(
                        "isCorrectOption" to isCorrect
                    )
                    if (isCorrect) {
                        finalScore += item.score
                        coinToAdd++
                    }

                    // The answer's own document id is read from the same JSON as "id".
                    val userActivitiesRef =
                        getUserTestQuestions(finishExamItem.testExamId).document(JSONObject(Gson().toJson(userQuestions.getValue(item.questionId))).getString("id"))

                    batch.set(userActivitiesRef, questionDoc, SetOptions.merge())
                }
                "LINK" -> {

                    item as ExamQuestionLink

                    // Linked questions missing from subQuestionMap are skipped and score nothing;
                    // sub-question types other than MCQ and INPUT are ignored.
                    for (linkedQuestion in item.questions){
                        val nestedQuestion = dataSet.subQuestionMap[linkedQuestion.questionId]
                        if (nestedQuestion != null){

                            when(nestedQuestion.type){
                                "MCQ" -> {

                                    val qOption =
                                        JSONObject(Gson().toJson(userQuestions[nestedQuestion.questionId])).getInt(
                                            "selectOptionIndex"
                                        )
                                    val isCorrect: Boolean = try {
                                        val option = nestedQuestion.options[qOption] as QuestionOptionItem
                                        option.isCorrect
                                    } catch (iobE: IndexOutOfBoundsException) {
                                        Log.d(TAG, "error finding isCorrect value. " + iobE.message)
                                        false
                                    }

                                    val questionDoc = hashMapOf(
                                        "isCorrectOption" to isCorrect
                                    )
                                    if (isCorrect){
                                        finalScore += nestedQuestion.score
                                        coinToAdd++
                                    }

                                    val questionId =
                                        JSONObject(Gson().toJson(userQuestions.getValue(nestedQuestion.questionId))).getString("id")
                                    // An answer with an empty id is still scored but has no
                                    // document to update.
                                    if (questionId.isNotEmpty()){
                                        val userActivitiesRef =
                                            getUserTestQuestions(finishExamItem.testExamId).document(questionId)

                                        batch.set(userActivitiesRef, questionDoc, SetOptions.merge())
                                    }
                                }
                                "INPUT" -> {

                                    val inputAnswer =
                                        JSONObject(Gson().toJson(userQuestions.getValue(nestedQuestion.questionId))).getString("inputOption")
                                    // -1 means no option matched the typed answer.
                                    val matchOptionIndex = examCheckAnswerUserInput(nestedQuestion, inputAnswer)
                                    val questionDoc = hashMapOf(
                                        "matchOptionIndex" to matchOptionIndex
                                    )

                                    if (matchOptionIndex != -1){
                                        finalScore += nestedQuestion.score
                                        coinToAdd++
                                    }

                                    val userActivitiesRef =
                                        getUserTestQuestions(finishExamItem.testExamId).document(JSONObject(Gson().toJson(userQuestions.getValue(nestedQuestion.questionId))).getString("id"))

                                    batch.set(userActivitiesRef, questionDoc, SetOptions.merge())
                                }
                            }

                        }
                    }

                }
                "INPUT" -> {

                    item as ExamQuestion

                    val inputAnswer =
                        JSONObject(Gson().toJson(userQuestions.getValue(item.questionId))).getString("inputOption")
                    val matchOptionIndex = examCheckAnswerUserInput(item, inputAnswer)
                    val questionDoc = hashMapOf(
                        "matchOptionIndex" to matchOptionIndex
                    )

                    if (matchOptionIndex != -1){
                        finalScore += item.score
                        coinToAdd++
                    }

                    val userActivitiesRef =
                        getUserTestQuestions(finishExamItem.testExamId).document(JSONObject(Gson().toJson(userQuestions.getValue(item.questionId))).getString("id"))

                    batch.set(userActivitiesRef, questionDoc, SetOptions.merge())
                }
            }
        }

        // Scores are kept one per version: inserting finalScore at versionCount turns [7] into [7,
        // finalScore] on version 1.
        scoreTemp.add(finishExamItem.versionCount, finalScore)

        // Only version 0 records the coins on the exam and, below, adds them to the user's total;
        // later versions change just the score list and done flag.
        val examRefData = if (finishExamItem.versionCount == 0){
            hashMapOf(
                "coin" to coinToAdd,
                "testScore" to scoreTemp,
                "isTestDone" to true,
                "lastUpdate" to FieldValue.serverTimestamp()
            )
        } else {
            hashMapOf(
                "testScore" to scoreTemp,
                "isTestDone" to true,
                "lastUpdate" to FieldValue.serverTimestamp()
            )
        }
        val ref2 = getUserTestExams().document(finishExamItem.testExamId)
        batch.set(ref2, examRefData, SetOptions.merge())

        if (finishExamItem.versionCount == 0) {
            batch.update(getUser(), "totalCoin", FieldValue.increment(coinToAdd.toLong()))
        }
    }

    /**
     * Compares the typed answer, ignoring case, with the English title of each option whose status
     * is 1 and returns the index of the last such match, or -1. Example: titles "Red" (status 1)
     * and "red" (status 0) with input "RED" give 0. An option without an "en" entry throws.
     */
    private fun examCheckAnswerUserInput(question: ExamQuestion, userInput: String): Int {

        var qOption = -1
        for (optionIndex in question.options.indices) {
            val option = question.options[optionIndex] as QuestionOptionItem
            if (option.status == 1){
                val optionTranslation = option.translate["en"]!! as HashMap<*, *>
                if (userInput.equals(other = optionTranslation["title"] as String?, ignoreCase = true)) {
                    qOption = optionIndex
                }
            }
        }
        return qOption
    }

    /**
     * Opens the next version of an exam: versionCount goes up and isTestDone goes back to false
     * together. updateUserExamQuestionFinish uses versionCount as the slot for the next score.
     */
    fun updateExamVersionCount(testExamId: String) : Task<Void> {

        return firestore.runBatch{ batch ->

            //update field value
            val testExamRef = getUserTestExams().document(testExamId)
            batch.update(testExamRef, "versionCount", FieldValue.increment(1))
            batch.update(testExamRef, "isTestDone", false)

        }
    }

    /**
     * Merge, so only lastExamActivityId changes, and the exam document is created if it does not
     * exist.
     */
    fun updateLastActivityIdExam(testExamId: String, activityId: String): Task<Void> {
        val data = hashMapOf("lastExamActivityId" to activityId)
        return getUserTestExamInfo(testExamId).set(data, SetOptions.merge())
    }

    fun getReviews() : CollectionReference = firestore.collection("reviews")

    fun getReviewInfo(reviewId: String) : DocumentReference = getReviews().document(reviewId)

    fun getReviewActivities(reviewId: String) : CollectionReference = getReviews().document(reviewId).collection("reviewActivities")

    fun getUserReviews() : CollectionReference = getUser().collection("userReviews")

    fun getUserReviewActivities(userReviewId: String) : CollectionReference = getUserReviews().document(userReviewId).collection("userReviewActivities")

    /**
     * The caller picks which last-activity field of the user review to merge.
     */
    fun updateLastActivityIdReview(userReviewId: String, activityId: String, lastActivityIdFieldName : String): Task<Void> {
        val userReviewRef = getUserReviews().document(userReviewId)
        val data = hashMapOf(lastActivityIdFieldName to activityId)
        return userReviewRef.set(data, SetOptions.merge())
    }

    /**
     * The reviewId from the activity map is also used as the user review's document id. The batch
     * adds the activity, merges the review's last-activity fields, then lets
     * AddUserActivityReviewBatch add its writes to the same batch, so all commit together.
     */
    fun addUserActivityReview(userActivity: HashMap<String, Any>) : Task<Void> {
        val reviewId = userActivity["reviewId"] as String
        val userReviewRef = getUserReviews().document(reviewId)
        val userActivityRef = getUserReviewActivities(reviewId).document()
        userActivity["id"] = userActivityRef.id
        userActivity["userId"] = userId()

        return firestore.runBatch { batch ->
            batch.set(userActivityRef, userActivity)

            val batchData = hashMapOf<String, Any>()
            batchData["lastUpdateActivity"] = FieldValue.serverTimestamp()
            batchData["lastActivityReviewId"] = userActivityRef.id
            batch.set(userReviewRef, batchData, SetOptions.merge())
            AddUserActivityReviewBatch(userReviewRef, userActivityRef, userActivity).apply(batch)
        }

    }

    /**
     * userReview must carry its own "id", which names its document; set without merge replaces the
     * whole review document.
     */
    fun addUserActivityReviewAndReview(userReview: HashMap<String, Any>, userActivity: HashMap<String, Any>) : Task<Void> {
        val reviewId = userReview["id"] as String
        val userReviewRef = getUserReviews().document(reviewId)
        val userActivityRef = getUserReviewActivities(reviewId).document()
        userReview["userId"] = userId()
        userActivity["id"] = userActivityRef.id
        userActivity["userId"] = userId()
        return firestore.runBatch { batch ->
            batch.set(userReviewRef, userReview)
            batch.set(userActivityRef, userActivity)
        }
    }

    fun getCourses() : CollectionReference = firestore.collection("courses")

    fun getCourseById(courseId : String) : DocumentReference = getCourses().document(courseId)

    fun getCourseActivities(courseId: String, sectionId: String) : CollectionReference = firestore.collection("courses").document(courseId).collection("sections").document(sectionId).collection("activities")

    fun getUserCourses() : CollectionReference = getUser().collection("userCourses")

    private fun getUserCourseById(userCourseId: String) : DocumentReference = getUserCourses().document(userCourseId)

    fun getUserCourseSections(userCourseId : String) : CollectionReference = getUserCourses().document(userCourseId).collection("userSections")

    fun getUserSectionById(userCourseId: String, userSectionId: String) : DocumentReference = getUserCourseSections(userCourseId).document(userSectionId)

    /**
     * Merges the last-activity field into the section and stamps the course's lastUpdate in one
     * batch; the update fails the batch if the course document does not exist.
     */
    fun updateLastActivityId(
        userCourseId: String,
        userSectionId: String,
        activityId: String,
        lastActivityIdFieldName : String
    ): Task<Void> {
        val userSectionRef = getUserSectionById(userCourseId, userSectionId)
        val userCourseRef = getUserCourseById(userCourseId)
        val data = hashMapOf(
            lastActivityIdFieldName to activityId
        )

        return firestore.runBatch { batch ->
            batch.set(userSectionRef, data, SetOptions.merge())

            //update field value
            batch.update(userCourseRef, "lastUpdate", FieldValue.serverTimestamp())
        }
    }

    /**
     * Creates or merges a section and adds an activity, while the course's completedSection rises
     * by one on each call and its lastActivityId points at the new activity.
     */
    fun addUserActivityAndSection(userSection: HashMap<String, Any>, userActivity: HashMap<String, Any>): Task<Void> {
        val courseUserId = userSection["userCourseId"] as String
        val sectionUserId = userSection["id"] as String

        val userCourseRef = getUserCourseById(courseUserId)
        val userSectionRef = getUserCourseSections(courseUserId).document(sectionUserId)
        val userActivityRef = getUserCourseActivities(courseUserId, sectionUserId).document()
        userSection["userId"] = userId()
        userActivity["id"] = userActivityRef.id
        userActivity["userId"] = userId()

        return firestore.runBatch { batch ->
            batch.set(userSectionRef, userSection, SetOptions.merge())
            batch.set(userActivityRef, userActivity)

            //update field value
            batch.update(userCourseRef, "completedSection", FieldValue.increment(1))
            // The activity id is known before commit because document() made it locally.
            batch.update(userCourseRef, "lastActivityId", userActivityRef.id)
            batch.update(userCourseRef, "lastUpdate", FieldValue.serverTimestamp())
        }
    }

    /**
     * Creates course, section and first activity in one batch, each with a plain set that replaces
     * any existing document of that id.
     */
    fun addUserActivityAndSectionAndCourse(userCourse: HashMap<String, Any>,
                                           userSection: HashMap<String, Any>, userActivity: HashMap<String, Any>): Task<Void> {

        val courseUserId = userCourse["id"] as String
        val sectionUserId = userSection["id"] as String

        val userCourseRef = getUserCourses().document(courseUserId)
        val userSectionRef = getUserCourseSections(courseUserId).document(sectionUserId)
        val userActivityRef = getUserCourseActivities(courseUserId, sectionUserId).document()
        userCourse["userId"] = userId()
        userSection["userId"] = userId()
        userActivity["id"] = userActivityRef.id
        userActivity["userId"] = userId()

        return firestore.runBatch { batch ->
            batch.set(userCourseRef, userCourse)
            batch.set(userSectionRef, userSection)
            batch.set(userActivityRef, userActivity)
            // This update follows the set of the same document in the batch, so the document
            // exists when it applies.
            batch.update(userCourseRef, "lastUpdate", FieldValue.serverTimestamp())
        }
    }

    /**
     * Same matching as examCheckAnswerUserInput, on the option list nested in a TestQuestion.
     */
    private fun testCheckAnswerUserInput(question: TestQuestion, userInput: String): Int {

        var qOption = -1
        for (optionIndex in question.question.option.indices) {
            val option = question.question.option[optionIndex] as QuestionOptionItem
            if (option.status == 1){
                val optionTranslation = option.translate["en"]!! as HashMap<*, *>
                if (userInput.equals(other = optionTranslation["title"] as String?, ignoreCase = true)) {
                    qOption = optionIndex
                }
            }
        }
        return qOption
    }

    /**
     * Returns whether the answer is right plus the fields to merge into its activity: INPUT
     * questions store isCorrectOption and matchOptionIndex, all other types only isCorrectOption.
     * A null userQuestion is graded as an empty input or as no selection.
     */
    private fun testCheckAndReturnUpdatedAnswer(question: TestQuestion, userQuestion: UserTestQuestion?) : Pair<Boolean, HashMap<String, Any>> {

        return if (question.question.questionType == "INPUT"){
            val inputAnswer = userQuestion?.inputOption ?: ""
            val matchOptionIndex = testCheckAnswerUserInput(question, inputAnswer)
            val isCorrect = matchOptionIndex != -1
            val dbData = hashMapOf<String, Any>(
                "isCorrectOption" to isCorrect,
                "matchOptionIndex" to matchOptionIndex
            )
            Pair(isCorrect, dbData)
        } else {
            val selectIndex = userQuestion?.selectOptionIndex
            // No selection at all counts as wrong.
            val isCorrect = if (selectIndex == null) false else {
                try {
                    val option = question.question.option[selectIndex] as QuestionOptionItem
                    option.isCorrect
                } catch (iobE: IndexOutOfBoundsException) {
                    Log.d(TAG, "error finding isCorrect value. " + iobE.message)
                    false
                }
            }
            val dbData = hashMapOf<String, Any>(
                "isCorrectOption" to isCorrect
            )
            Pair(isCorrect, dbData)
        }
    }

    fun getSections(courseId: String) : CollectionReference = firestore.collection("courses").document(courseId).collection("sections")

    /**
     * Adds a learn activity and, in the same batch, marks its section done, points section and
     * course at the activity and adds one to completedSection; AddUserActivityLearnBatch then
     * appends its own writes. Section and course must exist, since these are updates.
     */
    fun addUserActivityLearn(userActivity: HashMap<String, Any>): Task<Void> {
        val userCourseId = userActivity["userCourseId"] as String
        val userSectionId = userActivity["userSectionId"] as String

        val userCourseRef = getUserCourseById(userCourseId)
        val userSectionRef = getUserSectionById(userCourseId, userSectionId)
        val userActivityRef = getUserCourseActivities(userCourseId, userSectionId).document()
        userActivity["id"] = userActivityRef.id
        userActivity["userId"] = userId()

        return firestore.runBatch { batch ->
            batch.set(userActivityRef, userActivity)

            batch.update(userSectionRef, "lastActivityId", userActivityRef.id)
            batch.update(userSectionRef, "lastUpdate", FieldValue.serverTimestamp())
            batch.update(userSectionRef, "isSectionDone", true)

            batch.update(userCourseRef, "completedSection", FieldValue.increment(1))
            batch.update(userCourseRef, "lastActivityId", userActivityRef.id)
            batch.update(userCourseRef, "lastUpdate", FieldValue.serverTimestamp())
            AddUserActivityLearnBatch(userCourseRef, userSectionRef, userActivityRef, userActivity).apply(batch)
        }
    }

    /**
     * Like addUserActivityLearn, but sets the section document from the caller's map in the same
     * batch, so the section need not exist beforehand; completedSection is not incremented here.
     */
    fun addUserActivityAndSectionLearn(userSection: HashMap<String, Any>, userActivity: HashMap<String, Any>): Task<Void> {
        val userCourseId = userSection["userCourseId"] as String
        val userSectionId = userSection["id"] as String

        val userCourseRef = getUserCourseById(userCourseId)
        val userSectionRef = getUserCourseSections(userCourseId).document(userSectionId)
        val userActivityRef = getUserCourseActivities(userCourseId, userSectionId).document()
        userSection["userId"] = userId()
        userActivity["userId"] = userId()
        userActivity["id"] = userActivityRef.id

        return firestore.runBatch { batch ->
            batch.set(userSectionRef, userSection)
            batch.set(userActivityRef, userActivity)

            batch.update(userCourseRef, "lastActivityId", userActivityRef.id)
            batch.update(userCourseRef, "lastUpdate", FieldValue.serverTimestamp())
            AddUserActivityAndSectionLearnBatch(userCourseRef, userSectionRef, userSection, userActivityRef, userActivity).apply(batch)
        }
    }

    /**
     * For a resource activity both counters move: the section's completedActivity and the course's
     * completedSection each gain one, and both point at the new activity.
     */
    fun addUserActivityResource(userActivity: HashMap<String, Any>): Task<Void> {
        val userCourseId = userActivity["userCourseId"] as String
        val userCourseRef = getUserCourseById(userCourseId)
        val userSectionId = userActivity["userSectionId"] as String
        val userSectionRef = getUserSectionById(userCourseId, userSectionId)

        val userActivityRef = getUserCourseActivities(userCourseId, userSectionId).document()
        userActivity["id"] = userActivityRef.id
        userActivity["userId"] = userId()

        return firestore.runBatch { batch ->
            batch.set(userActivityRef, userActivity)

            batch.update(userSectionRef, "isSectionDone", true)
            batch.update(userSectionRef, "lastActivityId", userActivityRef.id)
            batch.update(userSectionRef, "completedActivity", FieldValue.increment(1))
            batch.update(userSectionRef, "lastUpdate", FieldValue.serverTimestamp())

            batch.update(userCourseRef, "completedSection", FieldValue.increment(1))
            batch.update(userCourseRef, "lastActivityId", userActivityRef.id)
            batch.update(userCourseRef, "lastUpdate", FieldValue.serverTimestamp())
            AddUserActivityResourceBatch(userSectionRef, userActivityRef, userActivity, userCourseRef).apply(batch)
        }
    }

    fun updateUserSectionDoneStatus(userCourseId: String, userSectionId: String, isSectionDoneFieldName : String) : Task<Void> = getUserSectionById(userCourseId, userSectionId).update(isSectionDoneFieldName, true)

    /**
     * addUserActivityMCQ and addUserActivityInput do the same merge-set on a document the caller
     * already chose.
     */
    fun addUserActivityMCQ(docRef: DocumentReference, userActivityData: HashMap<String, Any>): Task<Void> {
        return docRef.set(userActivityData, SetOptions.merge()) //add activity
    }

    fun addUserActivityInput(docRef: DocumentReference, userActivityData: HashMap<String, Any>): Task<Void> {
        return docRef.set(userActivityData, SetOptions.merge()) //add activity
    }

    /**
     * A correct answer (isCorrectOption true) also earns one coin in the same batch; a wrong one
     * is a plain merge. The flag must be present as a Boolean or the cast throws.
     */
    fun addUserActivityMCQCheckAnswer(docRef: DocumentReference, userActivityData: HashMap<String, Any>): Task<Void> {
        val isCorrect = userActivityData["isCorrectOption"] as Boolean
        return if (isCorrect) {
            firestore.runBatch { batch ->
                batch.set(docRef, userActivityData, SetOptions.merge()) //add activity
                batch.update(getUser(), "totalCoin", FieldValue.increment(1))
            }
        } else {
            docRef.set(userActivityData, SetOptions.merge()) //add activity
        }
    }

    fun addUserActivityInputCheckAnswer(docRef: DocumentReference, userActivityData: HashMap<String, Any>): Task<Void> {
        val isCorrect = userActivityData["isCorrectOption"] as Boolean
        return if (isCorrect) {
            firestore.runBatch { batch ->
                batch.set(docRef, userActivityData, SetOptions.merge()) //add activity
                batch.update(getUser(), "totalCoin", FieldValue.increment(1))
            }
        } else {
            docRef.set(userActivityData, SetOptions.merge()) //add activity
        }
    }

    private fun getReportProblems() : CollectionReference = firestore.collection("reportProblems")

    /**
     * Reports get a fresh top-level document whose id is also stored as "id".
     */
    fun addReportProblem(reportProblem: HashMap<String, Any>) : Task<Void> {
        val ref = getReportProblems().document()
        reportProblem["id"] = ref.id
        reportProblem["userId"] = userId()
        return ref.set(reportProblem)
    }

    private fun getUserDeviceById(deviceId: String) : DocumentReference = getUser().collection("userDevices").document(deviceId)

    fun getUserLoginLogs(): CollectionReference = firestore.collection("userLoginLogs")

    /**
     * The device document is keyed by deviceId, so each device has one document per user and
     * repeat logins merge into it; userDevices must be non-null.
     */
    fun addUserDevice(registerData: RegisterData) : Task<Void> {
        registerData.userDevices!!.userId = userId()
        val ref = getUserDeviceById(registerData.userDevices!!.deviceId).apply {
            registerData.userDevices!!.id = this.id
        }
        return ref.set(registerData.userDevices!!, SetOptions.merge())
    }

    /**
     * docId is the device document id, so the version info merges into that device's document.
     */
    fun updateUserAppVersion(docId: String, versionInfo : HashMap<String, Any>) : Task<Void> {
        versionInfo["userId"] = userId()
        return getUserDeviceById(docId).set(versionInfo, SetOptions.merge())
    }

    /**
     * Merge keeps fields not listed, but the listed ones are reset: calling this for an existing
     * user sets totalCoin back to 0, role to 0 and status to 1.
     */
    fun initUserInDatabase(facebookId: String): Task<Void> {
        val userRef = getUser()

        val initUserField = hashMapOf(
            "appleId" to "",
            "created" to FieldValue.serverTimestamp(),
            "facebookId" to facebookId,
            "id" to userRef.id,
            "phoneNumber" to phoneNumber(),
            "role" to 0,
            "status" to 1,
            "totalCoin" to 0
        )

        return userRef.set(initUserField, SetOptions.merge())
    }

    /**
     * Saves user data and its device together; both merge, so existing fields not in the maps
     * stay.
     */
    fun addUser(userData: HashMap<String, Any>, userDeviceData: UserDevices) : Task<Void> {
        val userRef = getUser()
        val userDevicesRef = getUserDeviceById(userDeviceData.deviceId)

        userData["phoneNumber"] = phoneNumber()

        userDeviceData.id = userDevicesRef.id
        userDeviceData.userId = userId()

        return firestore.runBatch { batch ->

            //add user data
            batch.set(userRef, userData, SetOptions.merge())
            batch.set(userDevicesRef, userDeviceData, SetOptions.merge())
        }
    }

    fun updateUser(registerData: HashMap<String, Any>) : Task<Void> {
        val userRef = getUser()

        return userRef.set(registerData, SetOptions.merge())
    }

    fun addUserLoginLog(logData: HashMap<String, Any>) : Task<Void> {
        // The log's document id must already be in logData as "id", for example one taken from a
        // new document reference.
        val docRef = getUserLoginLogs().document(logData["id"] as String)
        return docRef.set(logData, SetOptions.merge())
    }

    fun updateUserLoginLog(docId : String, updateData : HashMap<String, Any>) : Task<Void> {
        val docRef = getUserLoginLogs().document(docId)
        // update fails if no log document has docId.
        return docRef.update(updateData)
    }

    fun getNotificationReleases() : CollectionReference = firestore.collection("notificationReleases")

    internal fun getUserNotificationTokens() : CollectionReference = firestore.collection("notificationTokens")

    fun getUserNotifications() : CollectionReference = getUser().collection("userNotifications")

    /**
     * Creates one token document for this user and device under a fresh id.
     */
    internal fun addUserToken(token: String, context: Context): Task<Void> {
        val newDoc = getUserNotificationTokens().document()

        // notification token document
        val notificationDataItem = hashMapOf(
            "created" to FieldValue.serverTimestamp(),
            "deviceId" to DeviceInfoHelper().deviceId(context),
            "id" to newDoc.id,
            "token" to token,
            "userId" to userId()
        )

        return newDoc.set(notificationDataItem)
    }

    /**
     * Keeps one token document per user and device current: fetches the device's push token, looks
     * up the matching document, rewrites its token only when it changed, and adds a document when
     * none exists. Failures are only logged.
     */
    fun checkAndUpdateUserToken(context: Context) {

        Log.d(TAG, "checkAndUpdateUserToken...")

        firebaseInstanceId.instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A successful fetch without a token ends the check quietly.
                val token = task.result?.token ?: return@addOnCompleteListener
                getUserNotificationTokens().whereEqualTo("userId", userId()).whereEqualTo("deviceId", DeviceInfoHelper().deviceId(context)).limit(1).get().addOnCompleteListener { taskUserToken ->
                    if (taskUserToken.isSuccessful) {
                        val querySnapshot = taskUserToken.result
                        if (!querySnapshot!!.isEmpty) {
                            Log.d(TAG, "user firebase token available in firebase...")
                            val doc = querySnapshot.documents[0]
                            val tokenInDB = doc["token"] as String?
                            if (tokenInDB != token) {
                                doc.reference.update("token", token)
                            }
                        } else {
                            Log.d(TAG, "token not available in firebase. adding to firebase...")
                            addUserToken(token, context)
                        }
                    } else {
                        Log.d(TAG, "error get token user in firebase! reason: " + taskUserToken.exception)
                    }
                }
            }
        }
    }

}
