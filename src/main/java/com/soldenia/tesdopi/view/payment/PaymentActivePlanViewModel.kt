package com.soldenia.tesdopi.view.payment

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.PremiumAdvantage
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class PaymentActivePlanViewModel: BaseViewModel() {

    override val TAG = "Payment_Active_Plan_VM"

    override val firestore = FirestoreRepository()

    private val activePlan = MutableLiveData<UserPlan>()
    private var activePlanListener: ListenerRegistration? = null
    private var premiumOfferListener: ListenerRegistration? = null
    /**
     * Each call replaces the previous snapshot listener, which keeps pushing the user's newest
     * plan into the same LiveData until the ViewModel is cleared.
     */
    fun getUserActivePlan(): LiveData<UserPlan> {
        // Only the plan with the latest endDate for the current user is read, so at most one
        // document arrives per snapshot.
        activePlanListener?.remove()
        activePlanListener = getFirestore()
            .getUserPlans()
            .whereEqualTo("userId", getFirestore().userId())
            .limit(1)
            .orderBy("endDate", Query.Direction.DESCENDING)
            .addSnapshotListener(EventListener<QuerySnapshot> { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    // Observers get null when listening fails, the same value as when the user has
                    // no plan.
                    activePlan.value = null
                    return@EventListener
                } else if (value!!.size() == 0) {
                    activePlan.postValue(null)
                } else {
                    for (newDoc in value) {
                        Log.d(TAG, "userPlan's docId: ${newDoc.id}")
                        try {
                            val userPlan = newDoc.toObject(UserPlan::class.java)
                            // The document id is not a stored field, so it is copied in by hand
                            // for later lookups of this plan.
                            userPlan.id = newDoc.id
                            activePlan.postValue(userPlan)
                        } catch (ex: RuntimeException) {
                            // An unreadable plan yields an empty UserPlan rather than null, so
                            // observers can tell "plan exists" from "no plan".
                            activePlan.postValue(UserPlan())
                            Log.w(TAG, "error deserialize user plan: ${newDoc.id}")
                            Log.w(TAG, "from user: ${getFirestore().userId()}")
                            Log.w(TAG, "reason: ", ex)
                        }
                    }
                }
            })
        return activePlan
    }

    private val premiumOffer = MutableLiveData<List<PremiumAdvantage>>()
    /**
     * Like the plan listener, each call replaces the listener that writes into the same LiveData.
     */
    fun getPremiumOffers(): LiveData<List<PremiumAdvantage>> {
        premiumOfferListener?.remove()
        premiumOfferListener = getFirestore().getPremiumOffers()
            .orderBy("rank")
            .addSnapshotListener(EventListener<QuerySnapshot> { value, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    // Null on failure, while a query with no documents yields an empty list.
                    premiumOffer.value = null
                    return@EventListener
                } else {
                    // The list is rebuilt on every snapshot, so each emission replaces the
                    // previous one.
                    val list = mutableListOf<PremiumAdvantage>()
                    for (newDoc in value!!) {
                        try {
                            val offer = newDoc.toObject(PremiumAdvantage::class.java)
                            list.add(offer)

                            // Children are added right after their parent and marked with
                            // hasChildren = true, keeping rank order with parents first.
                            if (newDoc.contains("children")) {
                                try {
                                    val offerChild = newDoc.get("children")
                                    // A child without a Boolean isFree or with a different
                                    // translate shape throws here, which drops it and every later
                                    // child. Children already added stay in the list.
                                    offerChild as ArrayList<HashMap<String, Any>>
                                    for (child in offerChild) {
                                        val childOffer = PremiumAdvantage(
                                            isChild = true,
                                            isFree = child["isFree"] as Boolean,
                                            translate = child["translate"] as HashMap<String, HashMap<String, String>>
                                        )
                                        list.add(childOffer)
                                    }
                                } catch (ex: RuntimeException) {
                                    Log.w(TAG, "error converting premium offer child to Array List: ${newDoc.id}")
                                    Log.w(TAG, "reason: ", ex)
                                }
                            }
                        } catch (ex: RuntimeException) {
                            Log.w(TAG, "error deserialize premium offer: ${newDoc.id}")
                            Log.w(TAG, "reason: ", ex)
                        }


                    }
                    premiumOffer.value = list
                }
            })
        return premiumOffer
    }

    override fun onCleared() {
        activePlanListener?.remove()
        premiumOfferListener?.remove()
        super.onCleared()
    }
}
