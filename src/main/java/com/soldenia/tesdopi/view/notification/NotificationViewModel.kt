/*
 * Loads two Firestore notification queries through snapshot listeners, merges their results and
 * groups them by creation date for display. getAllNotification starts both listeners on first use
 * and wraps their LiveData in an AllNotification mediator. The mediator waits until both sources
 * have delivered once, then merges the lists, sorts them newest first and buckets each
 * notification. The grouped result is published both on the mediator and in allNotifications,
 * whose non-null value stops later calls from adding listeners. Every listener registration is
 * kept and removed when the ViewModel is cleared.
 */
package com.soldenia.tesdopi.view.notification

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.model.Notification
import com.soldenia.tesdopi.model.NotificationGroup
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.threeten.bp.LocalDate

class NotificationViewModel : BaseViewModel() {

    override val TAG: String = "Notification_VM"
    override val firestore = FirestoreRepository()

    /**
     * Raw results of the two queries; each is fed only by its own snapshot listener via postValue.
     */
    private val notificationReleases = MutableLiveData<List<Notification>>()
    private val userNotifications = MutableLiveData<List<Notification>>()
    /**
     * Last grouped result, null until the first merge, and used by the getters as the
     * already-fetched check.
     */
    private val allNotifications = MutableLiveData<List<NotificationGroup>>()

    /**
     * Read when a query is built, so setFilter must run before getAllNotification to affect the
     * listeners it starts.
     */
    private var notificationFilter = QueryFilter()

    private val listenerRegistrations = ArrayList<ListenerRegistration>()

    override fun onCleared() {
        // Detaches every snapshot listener so Firestore stops pushing updates once the ViewModel
        // is gone.
        listenerRegistrations.forEach { it.remove() }
        listenerRegistrations.clear()
        super.onCleared()
    }

    fun setFilter(filter: QueryFilter){
        Log.d(TAG, "VM.setFilter")
        notificationFilter = filter
    }

    /**
     * Each call returns a new mediator over the same two LiveData sources, so several observers
     * share the underlying listeners.
     */
    fun getAllNotification(): LiveData<List<NotificationGroup>>{
        Log.d(TAG, "VM.fetchAllNotification")
        val ldNotificationRelease = getNotificationRelease()
        val ldUserNotification = getUserNotification()
        return AllNotification(ldNotificationRelease, ldUserNotification)
    }

    private fun getNotificationRelease(): LiveData<List<Notification>>{
        Log.d(TAG, "VM.getNotificationRelease")
        // Once a merge has produced a value, no new listener is added; the existing one keeps
        // updating notificationReleases.
        if (allNotifications.value == null) fetchNotificationRelease()
        return notificationReleases
    }

    private fun getUserNotification(): LiveData<List<Notification>>{
        Log.d(TAG, "VM.getUserNotification")
        if (allNotifications.value == null) fetchUserNotification()
        return userNotifications
    }

    private fun fetchNotificationRelease() {
        Log.d(TAG, "VM.fetchNotificationRelease")
        val query = firestore.getNotificationReleases()
        fetchNotification(notificationFilter.setFilter(query), notificationReleases, "fetchNotificationRelease")
    }

    private fun fetchUserNotification() {
        Log.d(TAG, "VM.fetchUserNotification")
        val query = firestore.getUserNotifications()
        fetchNotification(notificationFilter.setFilter(query), userNotifications, "fetchUserNotification")
    }

    private fun fetchNotification(
        query: Query,
        resultLiveData: MutableLiveData<List<Notification>>,
        queryName: String
    ){
        // The listener fires on the first snapshot and on every later change, each time replacing
        // the whole list rather than appending to it.
        listenerRegistrations.add(query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.w(TAG, "Listen failed for notification of $queryName! reason: ", error)
                // An empty list on error still counts as a delivered result, so the mediator is
                // not left waiting for this source.
                resultLiveData.postValue(emptyList())
                return@addSnapshotListener
            }
            val list = ArrayList<Notification>()
            for (doc in snapshot!!){
                try{
                    val item = doc.toObject(Notification::class.java)
                    item.id = doc.id
                    item.path = doc.reference.path
                    list.add(item)
                }catch (e: RuntimeException){
                    Log.w(TAG, "error deserialize notification of $queryName! path: ${doc.reference.path}")
                    Log.w(TAG, "reason: ", e)
                }
            }
            resultLiveData.postValue(list)
        })
    }

    // Puts the notification into the "today", "thisWeek" (last seven days) or "old" group by its creation date
    private fun sortNotificationToGroup(
        notification: Notification,
        notificationGroupList: MutableList<NotificationGroup>,
        notificationGroupIndexMap: MutableMap<String, Int>
    ): MutableList<NotificationGroup>{
        // Notifications without a creation date are left out of every group.
        if (notification.created != null){
            val today = Timestamp.now()
            val titleDynamic: HashMap<String, HashMap<String, String>>
            val indexGroupName: String
            val todayLocalDate = getLocalDate(today)
            val notificationLocalDate = getLocalDate(notification.created!!)
            if (
                todayLocalDate != null &&
                todayLocalDate.isEqual(notificationLocalDate)
            ) {
                indexGroupName = "today"
                titleDynamic = hashMapOf(
                    "en" to hashMapOf("title" to "Today"),
                    "km" to hashMapOf("title" to "ថ្ងៃនេះ")
                )
            } else if (todayLocalDate?.minusDays(7)?.isBefore(notificationLocalDate) == true){
                // Example: with today on the 10th, minusDays(7) gives the 3rd, so dates from the
                // 4th to the 9th land here, and the 3rd or earlier falls to old; a date after
                // today also passes this check. If today's date could not be built, the comparison
                // is not true and the notification goes to old.
                indexGroupName = "thisWeek"
                titleDynamic = hashMapOf(
                    "en" to hashMapOf("title" to "This Week"),
                    "km" to hashMapOf("title" to "\u179f\u1794\u17d2\u178a\u17b6\u17a0\u17cd\u1793\u17c1\u17c7")
                )
            } else {
                indexGroupName = "old"
                titleDynamic = hashMapOf(
                    "en" to hashMapOf("title" to "Old"),
                    "km" to hashMapOf("title" to "ពីមុន")
                )
            }
            // The index map remembers where each group sits in the list, so each group is created
            // once, with the title chosen for its first notification, and later ones are appended
            // to it.
            if (notificationGroupIndexMap.contains(indexGroupName)){
                notificationGroupList[notificationGroupIndexMap[indexGroupName]!!].list.add(notification)
            } else {
                val list = ArrayList<Notification>()
                list.add(notification)
                notificationGroupList.add(NotificationGroup(titleDynamic, list))
                notificationGroupIndexMap[indexGroupName] = notificationGroupList.size - 1
            }
        }
        return notificationGroupList
    }

    /**
     * Formats the timestamp to a yyyy-MM-dd string, parses it back in the device's default time
     * zone and copies year, month (Calendar months start at 0, hence the +1) and day into a
     * LocalDate; a parse or null failure yields null.
     */
    private fun getLocalDate(timeStamp: Timestamp): LocalDate? {
        val date = NumberHelper.getDateFromTimestamp(timeStamp, "yyyy-MM-dd")
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return try {
            val mDate = format.parse(date)
            val c = Calendar.getInstance()
            c.time = mDate
            LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        } catch (e: NullPointerException) {
            null
        } catch (e: ParseException){
            null
        }
    }

    /**
     * Combines the two query LiveData sources; each source callback stores its list, marks that
     * source as delivered and regroups once both flags are set.
     */
    @Suppress("PrivatePropertyName")
    inner class AllNotification(
        ldNotificationRelease: LiveData<List<Notification>>,
        ldUserNotification: LiveData<List<Notification>>
    ): MediatorLiveData<List<NotificationGroup>>(){

        val TAG = "Notification_VM"

        var notificationRelease: List<Notification> = emptyList()
        var userNotification: List<Notification> = emptyList()
        /**
         * These flags only ever turn true, so after both sources have delivered, every later
         * update from either one triggers a full regroup.
         */
        var hasQueryNotificationRelease: Boolean = false
        var hasQueryUserNotification: Boolean = false

        init {
            Log.d(TAG, "init All Notification")
            addSource(ldNotificationRelease) {
                Log.d(TAG, "addSource ldNotificationRelease")
                it?.let {
                    Log.d(TAG, "hasQueryNotificationRelease: true")
                    notificationRelease = it
                    hasQueryNotificationRelease = true
                }
                if (hasQueryAll()){
                    prepareData()
                }
            }
            addSource(ldUserNotification) {
                Log.d(TAG, "addSource ldUserNotification")
                it?.let {
                    Log.d(TAG, "hasQueryUserNotification: true")
                    userNotification = it
                    hasQueryUserNotification = true
                }
                if (hasQueryAll()){
                    prepareData()
                }
            }
        }

        fun hasQueryAll(): Boolean{
            return hasQueryNotificationRelease && hasQueryUserNotification
        }

        /**
         * Runs on the main thread, as MediatorLiveData source callbacks do, so it can set value
         * directly.
         */
        fun prepareData(){
            val mergedList = (notificationRelease + userNotification) as MutableList<Notification>
            // The descending sort puts the newest first, and since a group is created when its
            // first member is met, groups end up ordered today, thisWeek, old, skipping any that
            // are empty.
            if (mergedList.size > 1) mergedList.sortByDescending { it.created }
            val notificationGroupList = arrayListOf<NotificationGroup>()
            val notificationGroupIndexMap = linkedMapOf<String, Int>()
            for (notification in mergedList){
                sortNotificationToGroup(notification, notificationGroupList, notificationGroupIndexMap)
            }
            value = notificationGroupList
            // Setting this marks the data as fetched for later getAllNotification calls.
            allNotifications.value = notificationGroupList
        }
    }

}
