/*
 * Sets up the generic test view model for competency tests by giving it an activity type, the
 * names of the done, last activity, last score and score fields, and its three flow tag numbers.
 */
package com.soldenia.tesdopi.view.course.competency

import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.course.test.TestViewModel

class CompetencyViewModel : TestViewModel() {

    override val TAG: String = "COMPETENCY_VM"
    override val firestore = FirestoreRepository()
    override val ACTIVITY_TYPE: String = "COMPETENCY"
    override var FIELD_IS_TEST_DONE_NAME: String = "isCompetencyDone"
    override val FIELD_LAST_ACTIVITY_ID: String = "lastCompetencyActivityId"
    override val FIELD_LAST_SCORE_NAME: String = "lastCompetencyScore"
    override val FIELD_SCORE_NAME: String = "competencyScore"

    override var FLOW_TAG_FIRST_TIME_RETAKE: Int = 3
    /**
     * This is the same value 6 that CompetencyTestActivity sets for its own retake-wrong tag.
     */
    override var FLOW_TAG_RETAKE_WRONG_FLOW: Int = 6
    override var FLOW_TAG_RETAKE_ALL_FLOW: Int = 7
}
