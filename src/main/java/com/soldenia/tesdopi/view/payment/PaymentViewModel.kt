/*
 * Supplies payment plans as LiveData from a live Firestore query. The query comes from
 * getFirestore().getPlans() and is narrowed by the current QueryFilter. setUpFilter must be called
 * before getPlan, since getPlan reads the filter when it registers the listener. Each snapshot
 * replaces the whole list. The listener is removed when the ViewModel is cleared.
 */
package com.soldenia.tesdopi.view.payment

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.firestore.ListenerRegistration

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.PaymentPlan
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.repository.FirestoreRepository

class PaymentViewModel : BaseViewModel() {
    override val TAG = "Payment_ViewModel"

    override val firestore = FirestoreRepository()

    private val plans = MutableLiveData<List<PaymentPlan>>()

    private var registration: ListenerRegistration? = null

    /**
     * Defaults to an empty QueryFilter until setUpFilter replaces it; a new filter takes effect
     * only on the next getPlan call.
     */
    private var filter: QueryFilter = QueryFilter()

    fun setUpFilter(filter: QueryFilter) {
        this.filter = filter
    }

    /**
     * Each call replaces the previous snapshot listener, which writes to the same LiveData.
     */
    fun getPlan() : LiveData<List<PaymentPlan>> {
        registration?.remove()
        registration = filter.setFilter(getFirestore().getPlans())
            .addSnapshotListener { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    // On a listener error, observers get null instead of a list, so they must
                    // handle null.
                    plans.value = null
                    return@addSnapshotListener
                }

                val result = mutableListOf<PaymentPlan>()
                // Each document is converted on its own: one that fails is logged and skipped, so
                // the list can be shorter than the snapshot, and an empty snapshot gives an empty
                // list.
                for (doc in value!!) {
                    try {
                        result.add(doc!!.toObject(PaymentPlan::class.java))
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize payment plan: ${doc.id}")
                        Log.w(TAG, "reason: ", e)
                    }
                }
                plans.value = result
            }

        return plans
    }

    override fun onCleared() {
        // Stops Firestore updates once the ViewModel is cleared.
        registration?.remove()
        registration = null
        super.onCleared()
    }
}
