/*
 * Supplies the payment detail screen with Firestore and Cloud Functions operations. Most methods
 * return the Task from the repository or functions wrapper unchanged, so callers attach their own
 * success and failure listeners. getUserPlanStatus instead runs its own one-time query and turns
 * the user's latest plan into a status label posted to LiveData.
 */
package com.soldenia.tesdopi.view.payment

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.repository.FirebaseFunctions
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class PaymentDetailViewModel : BaseViewModel() {

    override val TAG = "Payment_Option_ViewModel"
    override val firestore = FirestoreRepository()


    private val firebaseFunctions = FirebaseFunctions()
    /**
     * Reads one plan document by id; an id with no document still succeeds, with a snapshot whose
     * exists() is false.
     */
    fun getPlanById(planId: String): Task<DocumentSnapshot> {
        return getFirestore().getPlans()
            .document(planId)
            .get()
    }

    /**
     * Returns the user's plan with the latest endDate, one document at most, as a one-time read.
     */
    fun getUserPlan(): Task<QuerySnapshot> {
        return getFirestore().getUserPlans()
            .whereEqualTo("userId", getFirestore().userId())
            .orderBy("endDate", Query.Direction.DESCENDING)
            .limit(1)
            .get()
    }

    fun addPaymentErrorLog(errorLog: HashMap<String, Any>): Task<Void> {
        return getFirestore().addPaymentErrorLog(errorLog)
    }

    /**
     * Forwards the purchase data unchanged to the functions wrapper and hands back its Task.
     */
    fun getGooglePurchaseVerification(data: HashMap<String, out Any>): Task<HashMap<String, Any>> {
        return firebaseFunctions.getGooglePurchaseVerification(data)
    }

    private val userPaymentStatusLiveData = MutableLiveData<String>()
    /**
     * Maps the latest plan to a label: status 1 with price amount above 0 gives premium, status 1
     * with amount 0 or less gives trial, and any other status gives expired; for example, status 1
     * with amount 0 yields trial.
     */
    fun getUserPlanStatus(): LiveData<String> {
        var paymentStatus = ""
        var plan: UserPlan? = null

        getFirestore().getUserPlans()
            .whereEqualTo("userId", getFirestore().userId())
            .limit(1)
            .orderBy("endDate", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { documents ->
                for (doc in documents) {
                    if (doc.exists()) {
                        try {
                            plan = doc.toObject(UserPlan::class.java)
                            if (plan?.status == 1) {
                                // With status 1 but no price, the label keeps its initial value.
                                if (plan?.price != null) {
                                    if (plan?.price!!.amount > 0) {
                                        paymentStatus = "premium"
                                        Log.d(TAG, "User payment status: premium")
                                    } else {
                                        paymentStatus = "trial"
                                        Log.d(TAG, "User payment status: trial")
                                    }
                                }
                            } else {
                                paymentStatus = "expired"
                                Log.d(TAG, "User payment status: expired")
                            }
                        } catch (ex: RuntimeException) {
                            // When the document cannot be converted, the label is not changed, but
                            // the post below still runs.
                            Log.d(TAG, "error serializing userPlan! reason: ", ex)
                        }
                    } else {
                        paymentStatus = "free"
                        plan = null
                        Log.d(TAG, "Plan is null: ${plan == null}")
                    }
                    // Posting happens once per returned document; an empty result posts nothing,
                    // and a failed query is only logged.
                    userPaymentStatusLiveData.postValue(paymentStatus)
                }
            }.addOnFailureListener { exception ->
                Log.w(TAG, "Error getting documents: ", exception)
            }
        return userPaymentStatusLiveData
    }
}
