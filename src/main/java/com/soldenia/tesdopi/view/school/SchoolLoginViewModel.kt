/*
 * Supplies the school list for the school login screen and wraps the Firestore and Cloud Functions
 * calls that screen makes. The list comes from one snapshot listener on the schools query, built
 * by applying the current QueryFilter. fetchSchools replaces any earlier listener, so updateFilter
 * restarts it, while setUpFilter only stores the filter for the next fetch. Snapshots are posted
 * into the schools LiveData, which getSchool starts on first access, and the listener is removed
 * in onCleared.
 */
package com.soldenia.tesdopi.view.school

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.SchoolClassAPI
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.repository.FirebaseFunctions
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class SchoolLoginViewModel : BaseViewModel() {

    override val TAG: String = "SCHOOL_VM"

    override val firestore: FirestoreRepository = FirestoreRepository()
    private val firebaseFunction = FirebaseFunctions()
    
    private val schools: MutableLiveData<List<School>> =  MutableLiveData()
    private var schoolFilter: QueryFilter = QueryFilter()

    /**
     * Affects the query only when it is called before the next fetch. An active listener keeps its
     * old filter.
     */
    public fun setUpFilter(filter: QueryFilter) {
        schoolFilter = filter

    }

    public fun updateFilter(filter: QueryFilter) {
        if (this::listenerSchool.isInitialized)
            this.listenerSchool.remove()

        this.schoolFilter = filter
        fetchSchools()


    }
    fun getSchool(): LiveData<List<School>> {
        // A null value means either no fetch has run yet or the last snapshot failed, so both
        // cases start a new listener.
        if (this.schools.value == null) {
            fetchSchools()
            hasStartListening = true
        }

        return this.schools
    }

    /**
     * Holds the active snapshot subscription. It is unset until the first fetch, hence the
     * isInitialized checks before each remove.
     */
    lateinit var listenerSchool: ListenerRegistration

    /**
     * Set to true by getSchool when it starts listening. Callers read or reset it through the
     * accessors below.
     */
    private var hasStartListening = false;
    fun getHasStartListening(): Boolean {
        return hasStartListening
    }
    fun setHasStartListening(value: Boolean) {
        this.hasStartListening = value
    }


    /**
     * Queries for at most one owner document whose studentUid matches the given uid.
     */
    fun getStudentOwner(studentUid: String): Task<QuerySnapshot> {
        var task = getFirestore().getUserStudentOwners()
            .whereEqualTo("studentUid", studentUid)
            .limit(1)
            .get()
        return task
    }

    fun getNewUserStudentDocRef(): String {
        return getFirestore().getUserStudents().document().id
    }

    fun addUserStudentAndOwnership (docId: String, userStudent: HashMap<String, Any>, classList: Array<SchoolClassAPI>): Task<Void> {
        // Falls back to an empty User when none is loaded, so the ownership map then holds that
        // User's default field values.
        val user = getUser().value as User? ?: User()
        val userOwnership = hashMapOf<String, Any>(
            "facebookId" to user.facebookId,
            "firstName" to user.firstName,
            "lastName" to user.lastName
        )
        return getFirestore().addUserStudentAndOwnership(docId, userStudent, userOwnership, classList)
    }

    fun updateActiveStudent(userStudentId: String): Task<Void> {
        return getFirestore().updateUserActiveStudent(userStudentId)
    }

    private fun fetchSchools() {
        if (this::listenerSchool.isInitialized)
            this.listenerSchool.remove()
        this.listenerSchool = schoolFilter
            .setFilter(getFirestore().getSchools())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(schoolSnapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG,e)
                        // Clearing the value to null on error makes the next getSchool call start
                        // a fresh listener.
                        schools.value = null
                        return
                    }
                    // For example, two valid documents and one malformed one give a posted list of
                    // three: the two schools plus the trailing empty School.
                    val schoolList: ArrayList<School> = arrayListOf()
                    for (doc in schoolSnapshots!!) {
                        // A document that fails to map to School is logged and skipped, so one bad
                        // record does not drop the whole list.
                        try {
                            val school = doc.toObject(School::class.java)
                            school.schoolIdUi = doc.id
                            schoolList.add(school)
                        } catch (exception: RuntimeException) {
                            Log.w(TAG, "error deserialize school: " + doc.id)
                            Log.w(TAG, "reason: ", exception)
                        }
                    }
                    // an empty School entry always closes the list
                    schoolList.add(School())
                    schools.postValue(schoolList)
                }

            } )
    }

    /**
     * Sends the school id together with the app's version code to the getSchoolApiUrl function and
     * returns its pending result map.
     */
    fun getSchoolApiUrl(schoolId: String): Task<HashMap<String, Any>> {
        val deviceInfo = DeviceInfoHelper()
        var body = hashMapOf(
            "schoolId" to schoolId,
            "appVersionCode" to deviceInfo.appVersionCode()
        )
        return firebaseFunction.getSchoolApiUrl(body)
    }

    /**
     * Removing the listener here stops Firestore callbacks from updating schools after the view
     * model is cleared.
     */
    override fun onCleared() {
        if (this::listenerSchool.isInitialized)
            this.listenerSchool.remove()
        super.onCleared()
    }


}
