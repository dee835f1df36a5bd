/*
 * Sets up the shared test view model for the diagnostic activity. It supplies its own Firestore
 * repository, activity type and user-document field names. Only the first-time activity update
 * goes to a diagnostic-specific repository call.
 */
package com.soldenia.tesdopi.view.diagnose

import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.course.test.TestViewModel
import com.google.android.gms.tasks.Task

class DiagnoseViewModel : TestViewModel() {
    override val TAG = "DIAGNOSTIC_VM"
    override val firestore: FirestoreRepository = FirestoreRepository()

    override val ACTIVITY_TYPE: String = "DIAGNOSE"
    override var FIELD_IS_TEST_DONE_NAME: String = "isDiagnoseDone"
    override val FIELD_LAST_ACTIVITY_ID: String = "lastDiagnoseActivityId"
    override val FIELD_LAST_SCORE_NAME: String = "lastDiagnoseScore"
    override val FIELD_SCORE_NAME: String = "diagnoseScore"


    override var FLOW_TAG_FIRST_TIME_RETAKE: Int = 4
    override var FLOW_TAG_RETAKE_WRONG_FLOW: Int = 9
    override var FLOW_TAG_RETAKE_ALL_FLOW: Int = 10



    /**
     * Chooses the write path by isFirstTime. True goes to the repository's diagnose-specific
     * update, and false falls back to the inherited update. Both return the Firestore Task, so
     * callers can attach completion listeners.
     */
    override fun updateUserActivity(
        userCourseId: String,
        userSectionId: String,
        id: String,
        userActivity: HashMap<String, Any>,
        isFirstTime: Boolean
    ) : Task<Void> {
        return if(isFirstTime){
            firestore.updateUserActivityDiagnose(userCourseId, userSectionId, id, userActivity)
        }else{
            super.updateUserActivity(userCourseId, userSectionId, id, userActivity, isFirstTime)
        }
    }
}
