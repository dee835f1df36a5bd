/*
 * Keeps a live copy of the signed-in user's most recent plan for the settings screen and returns
 * it paired with the user data from the base class. A Firestore snapshot listener, filtered by
 * user id, sorted by end date newest first and limited to one document, pushes that plan into
 * shared LiveData. The first request for the plan starts the listener, and later requests reuse
 * the held value. At most one plan registration is kept, and it is removed when the view model is
 * cleared.
 */
package com.soldenia.tesdopi.view.setting

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.main.HomeViewModel
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

class UserSettingViewModel : BaseViewModel() {

    override val TAG: String = "USER_SETTING_VM"
    override val firestore: FirestoreRepository = FirestoreRepository()

    private val activePlan: MutableLiveData<UserPlan> = MutableLiveData()

    private lateinit var requiredPlanData: HomeViewModel.UserInfoAndActivePlan

    private lateinit var listenerActivePlan: ListenerRegistration

    fun getUserInfoAndActivePlan(): HomeViewModel.UserInfoAndActivePlan {
        // Each call builds a new pair, but every pair holds the same plan LiveData, so all of them
        // see later updates.
        requiredPlanData = HomeViewModel.UserInfoAndActivePlan(this.getUser(), this.getUserActivePlan())
        return requiredPlanData
    }

    private fun getUserActivePlan(): LiveData<UserPlan> {
        // An error clears the value, so the next call here re-subscribes.
        if (activePlan.value == null) {
            fetchUserActivePlan()
        }
        return activePlan
    }

    // Listens for the user's plan with the latest end date
    private fun fetchUserActivePlan() {
        // Removing the earlier registration keeps two listeners from posting into the same
        // LiveData.
        if (::listenerActivePlan.isInitialized) {
            listenerActivePlan.remove()
        }
        listenerActivePlan = firestore.getUserPlans()
            .whereEqualTo("userId", firestore.userId())
            .limit(1)
            .orderBy("endDate", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed - fetchUserActivePlan", e)
                    activePlan.value = null
                    return@addSnapshotListener
                }

                if (snapshot!!.size() == 0) {
                    // With no matching plan, observers get a default UserPlan rather than null.
                    activePlan.postValue(UserPlan())
                } else {
                    snapshot.forEach { doc ->
                        try {
                            val data: UserPlan = doc!!.toObject(UserPlan::class.java)
                            data.id = doc.id
                            activePlan.postValue(data)
                        } catch (e: RuntimeException) {
                            // A document that cannot be mapped posts a default UserPlan and logs
                            // its id instead of throwing out of the listener.
                            activePlan.postValue(UserPlan())
                            Log.w(TAG, "error deserialize user plan: ${doc.id}")
                            Log.w(TAG, "from user: ${firestore.userId()}")
                            Log.w(TAG, "reason: ", e)
                        }
                    }
                }
            }
    }

    fun stopAllListener() {
        if (::listenerActivePlan.isInitialized) {
            listenerActivePlan.remove()
        }

        // Unlike onCleared, this also ends the base class's user listener.
        userListener.remove()
    }

    override fun onCleared() {
        if (::listenerActivePlan.isInitialized) {
            listenerActivePlan.remove()
        }
        super.onCleared()
    }
}
