/*
 * Supplies the home screen with live Firestore data: the user's latest course cards and their
 * latest plan, each pushed into LiveData by a snapshot listener. Course cards are fetched on first
 * read through getLastCourse and fetched again whenever updateFilter swaps the QueryFilter. The
 * listener for each card type is kept in a map, so a new fetch detaches the old one, and onCleared
 * detaches all of them. getUserInfoAndActivePlan joins the user from getUser with the active plan
 * in a mediator that emits only after both have arrived.
 */
package com.soldenia.tesdopi.view.main

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.HomeCard
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class HomeViewModel : BaseViewModel() {
  override val TAG = "HOME_VIEW_MODEL"
  override val firestore = FirestoreRepository()


  /**
   * Null until the first snapshot arrives, and getLastCourse uses that null to decide whether to
   * start listening.
   */
  private val lastCourses = MutableLiveData<List<HomeCard>>()
  private val activePlan = MutableLiveData<UserPlan>()

  private var homeFilter: QueryFilter = QueryFilter()

  /**
   * Keyed by card type, such as "COURSE", so at most one card listener per type stays registered.
   */
  private val homeCardsRegistrations = mutableMapOf<String, ListenerRegistration>()

  override fun onCleared() {
    homeCardsRegistrations.values.forEach { it.remove() }
    homeCardsRegistrations.clear()
    super.onCleared()
  }

  /**
   * Only stores the filter, so it shapes the next fetch; updateFilter also re-runs the course
   * query at once.
   */
  fun setFilter(filter: QueryFilter) {
    homeFilter = filter
  }

  fun updateFilter(filter: QueryFilter) {
    homeFilter = filter
    fetchHomeCards("COURSE", lastCourses, 5)
  }

  fun getLastCourse(): LiveData<List<HomeCard>> {
    if (lastCourses.value == null) {
      fetchHomeCards("COURSE", lastCourses, 5)
    }

    return lastCourses
  }

  private lateinit var requiredPlanData: UserInfoAndActivePlan
  /**
   * Each call builds a new mediator with its own sources, and observers of an earlier instance
   * keep that instance.
   */
  fun getUserInfoAndActivePlan(): UserInfoAndActivePlan {
    requiredPlanData = UserInfoAndActivePlan(getUser(), getUserActivePlan())
    return requiredPlanData
  }

  private fun getUserActivePlan(): LiveData<UserPlan> {
    if (activePlan.value == null) {
      fetchUserActivePlan()
    }
    return activePlan
  }

  private fun fetchHomeCards(
    type: String,
    ldList: MutableLiveData<List<HomeCard>>,
    limit: Long? = null
  ) {

    var query =
        firestore.getUserHomes().whereEqualTo("type", type).whereEqualTo("userId", firestore.userId())
    // The limit is applied server-side, so with 5 a snapshot carries at most five cards.
    if (limit != null) query = query.limit(limit)

    // Detaching the previous registration first keeps a new fetch from leaving two listeners
    // writing the same LiveData.
    homeCardsRegistrations.remove(type)?.remove()
    homeCardsRegistrations[type] = homeFilter.setFilter(query).addSnapshotListener(object : EventListener<QuerySnapshot> {
      override fun onEvent(
        snapshot: QuerySnapshot?,
        e: FirebaseFirestoreException?
      ) {

        // Resetting to null on error lets the next getLastCourse call start a new listener.
        if (e != null) {
          Log.w(TAG, "Listen failed - fetchHomeCards's type: $type", e)
          ldList.value = null
          return
        }

        val list = mutableListOf<HomeCard>()
        for (doc in snapshot!!) {
          // A document that fails to map is logged and skipped, so one bad card doesn't empty the
          // whole list.
          try {
            val card = doc.toObject(HomeCard::class.java)
            list.add(card)
          } catch (e: RuntimeException) {
            Log.w(TAG, "error deserialize home cards: ${doc.id}")
            Log.w(TAG, "from user: ${firestore.userId()}")
            Log.w(TAG, "reason: ", e)
          }
        }

        // Course cards go newest first by created and other types go oldest first; with one card
        // or none, sorting is skipped.
        if (type == "COURSE") {
          if (list.size > 1) list.sortByDescending { it.created }
        } else {
          if (list.size > 1) list.sortBy { it.created }
        }

        ldList.postValue(list)
      }
    })
  }

  private fun fetchUserActivePlan() {
    // Asks for at most one plan for this user, ordered by endDate descending.
    firestore.getUserPlans().whereEqualTo("userId", firestore.userId()).limit(1)
        .orderBy("endDate", Query.Direction.DESCENDING)
        .addSnapshotListener(object : EventListener<QuerySnapshot> {
          override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {

            if (e != null) {
              Log.w(TAG, "Listen failed - fetchUserActivePlan", e)
              activePlan.value = null
              return
            }

            // With no plans, an empty UserPlan is posted, so the mediator still receives a value
            // and can emit.
            if (snapshot!!.size() == 0) {
              activePlan.postValue(UserPlan())
            } else {
              for (document in snapshot) {
                try {
                  val plan = document!!.toObject(UserPlan::class.java)
                  plan.id = document.id
                  activePlan.postValue(plan)
                } catch (e: RuntimeException) {
                  activePlan.postValue(UserPlan())
                  Log.w(TAG, "error deserialize active plan : ${document.id}")
                  Log.w(TAG, "from user: ${firestore.userId()}")
                  Log.w(TAG, "reason: ", e)
                }
              }
            }
          }
        })
  }


  class UserInfoAndActivePlan(ldUser: LiveData<User>, ldActivePlan: LiveData<UserPlan>) :
      MediatorLiveData<Pair<User, UserPlan>>() {
    private var user: User = User()
    private var activePlan: UserPlan = UserPlan()
    /**
     * Each flag is set on its source's first non-null value and nothing is emitted until both are
     * set; after that, a change from either source re-emits the pair with the other's last value.
     */
    private var hasQueryUser = false
    private var hasQueryActivePlan = false

    init {
      addSource(ldUser, object : Observer<User> {
        override fun onChanged(userInfo: User) {
          userInfo?.apply {
            user = this
            hasQueryUser = true
          }

          if (hasQueryAll()) prepareData()
        }
      })

      addSource(ldActivePlan, object : Observer<UserPlan?> {
        override fun onChanged(planInfo: UserPlan?) {
          planInfo?.apply {
            activePlan = this
            hasQueryActivePlan = true
          }

          if (hasQueryAll()) prepareData()
        }
      })
    }

    private fun hasQueryAll(): Boolean {
      return hasQueryUser && hasQueryActivePlan
    }

    private fun prepareData() {
      value = Pair(user, activePlan)
    }
  }
}
