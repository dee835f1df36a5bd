/*
 * Keeps a live view of one test exam's questions and of the signed-in user's saved answers, and
 * passes answer writes on to the base class's firestore object. getExamQuestions and
 * getUserExamQuestions each attach a Firestore snapshot listener. Each listener turns every
 * snapshot into model objects chosen by the document's "type" field and publishes the result to a
 * LiveData that the screen observes. Each call removes that stream's previous listener first, so
 * at most one of each is active, and onCleared removes both. The private extension properties at
 * the end let the untyped lists and maps read rank and questionId from the several model classes.
 */
package com.soldenia.tesdopi.view.exam

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.ExamQuestionDataSet
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.TestQuestion
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class ExamTestViewModel : ExamBaseViewModel() {
    override val TAG: String = "EXAM_TEST_VIEW_MODEL"

    private val firestoreRepository = FirestoreRepository()

    /**
     * Set again on every snapshot of the question query. Every call to getExamQuestions returns
     * this same instance, so observers keep receiving data after a switch to another exam.
     */
    private val questionDataSet = MutableLiveData<ExamQuestionDataSet>()
    private val questions = MutableLiveData<List<TestQuestion>>()

    // userQuestions key = questionId of each user question
    private val userQuestions = MutableLiveData<Map<String, Any>>()

    private val currentUserActivity = MutableLiveData<String>()

    /**
     * Kept so that the next call or onCleared can detach the listener; otherwise an earlier exam's
     * snapshots would keep overwriting the LiveData.
     */
    private var questionsRegistration: ListenerRegistration? = null
    private var userQuestionsRegistration: ListenerRegistration? = null

    fun getExamQuestions(testExamId: String): LiveData<ExamQuestionDataSet> {
        questionsRegistration?.remove()
        // The listener fires once with the current results and again on each change, and rebuilds
        // the whole data set each time rather than patching it.
        questionsRegistration = firestoreRepository.getTestQuestions(testExamId).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed for getExamQuestions. reason: ", e)
                    questions.setValue(null)
                    return
                }

                val questions = arrayListOf<Any>()
                val children = linkedMapOf<String, ExamQuestion>()

                snapshot!!.forEach { doc ->
                    when (doc["type"].toString()) {
                        "MCQ", "INPUT" -> {
                            try {
                                // A document that fails to map to ExamQuestion is logged and
                                // skipped, so one bad document does not stop the rest of the
                                // snapshot from loading.
                                val question = doc.toObject(ExamQuestion::class.java)
                                question.id = doc.id
                                // isParent is nullable, so both null and false put the question
                                // among the children, keyed by questionId; two children with the
                                // same questionId leave only the later one in the map.
                                if (question.isParent != null && question.isParent) {
                                    questions.add(question)
                                } else {
                                    children[question.questionId] = question
                                }
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize exam question: ${doc.id}")
                                Log.w(TAG, "from test exam: ${testExamId}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                        "LINK" -> {
                            try {
                                val link = doc.toObject(ExamQuestionLink::class.java)
                                link.id = doc.id
                                // Links share the top-level list with parent questions, so the
                                // list holds mixed types and is ordered through the Any.rank
                                // extension below.
                                questions.add(link)
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize exam question link: ${doc.id}")
                                Log.w(TAG, "from test exam: ${testExamId}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                    }
                }

                if (questions.size > 1) {
                    // sortBy is stable, so equal ranks keep snapshot order. For example, a link of
                    // rank 1 read after a parent question of rank 2 still ends up first.
                    questions.sortBy { it.rank }
                }

                val set = ExamQuestionDataSet(questions, children)
                questionDataSet.value = set
            }
        })

        return questionDataSet
    }

    fun getUserExamQuestions(testExamId: String, version: Int): LiveData<Map<String, Any>> {
        userQuestionsRegistration?.remove()
        // The query narrows the stored answers to the given version and to documents whose userId
        // is the signed-in user's, so answers from other attempts or other users are not mixed in.
        userQuestionsRegistration = firestoreRepository.getUserTestQuestions(testExamId).whereEqualTo("versionCount", version).whereEqualTo("userId", firestoreRepository.userId()).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed for getUserExamQuestions. reason: ", e)
                    userQuestions.setValue(null)
                    return
                }

                // Built fresh on each snapshot and published whole, so documents removed on the
                // server also disappear from the map.
                val temp = mutableMapOf<String, Any>()
                snapshot!!.forEach { doc ->
                    var userQuestion: Any = Any()
                    when (doc["type"].toString()) {
                        "MCQ" -> {
                            try {
                                userQuestion = doc.toObject(UserExamQuestionMCQ::class.java)
                                // The assignment smart-casts userQuestion to the concrete class,
                                // so this sets that class's own id rather than the read-only
                                // Any.id extension.
                                userQuestion.id = doc.id
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize user exam question mcq: ${doc.id}")
                                Log.w(TAG, "from test exam: ${testExamId}")
                                Log.w(TAG, "from user: ${firestoreRepository.userId()}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                        "INPUT" -> {
                            try {
                                userQuestion = doc.toObject(UserExamQuestionInput::class.java)
                                userQuestion.id = doc.id
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize user exam question input: ${doc.id}")
                                Log.w(TAG, "from test exam: ${testExamId}")
                                Log.w(TAG, "from user: ${firestoreRepository.userId()}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                        "LINK" -> {
                            try {
                                userQuestion = doc.toObject(UserExamQuestionLink::class.java)
                                userQuestion.id = doc.id
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize user exam question multipart: ${doc.id}")
                                Log.w(TAG, "from test exam: ${testExamId}")
                                Log.w(TAG, "from user: ${firestoreRepository.userId()}")
                                Log.w(TAG, "reason: ", e)
                            }
                        }
                    }
                    // The key comes from the Any.questionId extension, so the screen can look up
                    // an answer by its exam question's questionId; a later document with the same
                    // questionId replaces an earlier one.
                    temp[userQuestion.questionId] = userQuestion
                }
                userQuestions.value = temp
            }
        })

        return userQuestions
    }

    /**
     * Detaches both listeners so Firestore stops calling back into a discarded ViewModel, then
     * clears the fields so no registration is left referenced.
     */
    override fun onCleared() {
        questionsRegistration?.remove()
        questionsRegistration = null
        userQuestionsRegistration?.remove()
        userQuestionsRegistration = null
        super.onCleared()
    }

    /**
     * This and the next three methods hand their arguments unchanged to the base class's firestore
     * object; nothing is checked or transformed here.
     */
    fun addUserTestQuestionOnePart(testExamId: String, userTestQuestion: HashMap<String, Any>) {
        firestore.addUserExamQuestionOnePart(testExamId, userTestQuestion)
    }

    fun addUserTestExamWithOnePartQuestion(testExamId: String, userTestExam: HashMap<String, Any>, userTestQuestion: HashMap<String, Any>) {
        firestore.addUserTestExamWithOnePartQuestion(testExamId, userTestExam, userTestQuestion)
    }

    fun addUserTestQuestionMultipart(testExamId: String, userTestQuestionList: List<HashMap<String, Any>>) {
        firestore.addUserExamQuestionMultipart(testExamId, userTestQuestionList)
    }

    fun addUserTestExamWithMultipartQuestion(testExamId: String, userTestExam: HashMap<String, Any>, userTestQuestionList: List<HashMap<String, Any>>) {
        firestore.addUserTestExamWithMultipartQuestion(testExamId, userTestExam, userTestQuestionList)
    }
}

/**
 * Reads the sort key from the two exam question kinds held in the mixed list. Any other object
 * gets 0, which places it ahead of positive ranks.
 */
private val Any.rank: Int
    get() {
        return if (this is ExamQuestionLink) {
            this.rank
        } else if (this is ExamQuestion) {
            this.rank!!
        } else {
            0
        }
    }

/**
 * Reads the document id from either exam question kind and returns an empty string for any other
 * object.
 */
private val Any.id: String
    get() {
        return if (this is ExamQuestionLink) {
            this.id
        } else if (this is ExamQuestion) {
            this.id
        } else {
            ""
        }
    }

/**
 * Reads questionId from each of the three user answer classes, which are matched one by one
 * because they have no shared type in this code.
 */
private val Any.questionId: String
    get() {
        return when (this) {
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
