/*
 * Keeps a live Firestore query of the ten leaderboard documents with the most coins, highest
 * first, and publishes it as LiveData. While handling each snapshot, it also records which entry
 * belongs to the signed-in user. checkAndUpdateUserLeaderboardInfo relies on that record and on
 * the latest list. It either refreshes the user's own document when its fields differ, or asks the
 * repository to exchange the last entry when the user now has more coins. The snapshot listener
 * stays registered until onCleared removes it.
 */
package com.soldenia.tesdopi.view.mycourse

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserLeaderboard
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions

class MyCourseLeaderboardViewModel : BaseViewModel() {

    override val TAG = "MC_LEADERBOARD_VM"
    override val firestore = FirestoreRepository()
    private val userLeaderboards = MutableLiveData<List<UserLeaderboard>>()
    /**
     * Set during each snapshot to the entry matching the signed-in user. It stays null when the
     * user is not in the current top ten.
     */
    private var userLeaderboardItem: UserLeaderboard? = null

    //listener
    private var listenerUserLeaderboard: ListenerRegistration? = null



    /**
     * Builds the field map used both for the merge update and for the exchange of the last entry.
     * avatarType is always written as "png".
     */
    private fun createNewUserLeaderboardItem(
        firstName: String,
        lastName: String,
        avatar: String,
        totalCoin: Int,
        isPremium: Boolean
    ): HashMap<String, Any> {
        return hashMapOf(
            "avatar" to avatar,
            "avatarType" to "png",
            "firstName" to firstName,
            "isPremium" to isPremium,
            "lastName" to lastName,
            "totalCoin" to totalCoin
        )
    }

    fun getUserLeaderboard(): LiveData<List<UserLeaderboard>>? {
        if (userLeaderboards.value == null) {
            fetchUserLeaderboard()
        }

        return userLeaderboards
    }

    /**
     * The registration is stored so that onCleared can stop the listener.
     */
    private fun fetchUserLeaderboard() {
        listenerUserLeaderboard = getFirestore().getUserLeaderboards()
            .orderBy("totalCoin", Query.Direction.DESCENDING)
            .limit(10L)
            .addSnapshotListener(
                EventListener { value, e ->
                    if (e != null) {
                        Log.w(TAG, "listened failed - fetchUserLeaderboard in MyCourseLeaderboardViewModel. reason: ", e)
                        // A null value signals the failure to observers, and getUserLeaderboard
                        // will call fetchUserLeaderboard again on its next call.
                        userLeaderboards.value = null
                        return@EventListener
                    }

                    val data = ArrayList<UserLeaderboard> ()
                    // Cleared before each rebuild so that a user who has dropped out of the top
                    // ten is no longer treated as listed.
                    userLeaderboardItem = null

                    // Firestore passes a non-null snapshot whenever the error is null, which is
                    // the only case that reaches this line.
                    for (doc in value!!) {
                        try {
                            val obj = doc.toObject(UserLeaderboard::class.java)
                            obj.id = doc.id
                            data.add(obj)

                            if (obj.userId == getFirestore().userId()) {
                                userLeaderboardItem = obj

                                obj.isUser = true
                            }
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "error deserializing userleaderboard. reason:", e)
                        }
                    }

                    userLeaderboards.postValue(data)
                }
            )
    }

    fun checkAndUpdateUserLeaderboardInfo(user: User) {
        Log.d(TAG, "VM.checkAndUpdateUserCoin()")

        if (userLeaderboardItem != null) {
            Log.d(TAG, "userLeaderboardItem != null")
            // Any difference in coins, avatar, names or premium flag triggers a write. That write
            // fires the snapshot listener again, and on the next check the fields match, so no
            // further write follows.
            if (!(userLeaderboardItem?.totalCoin == user.totalCoin
                        && userLeaderboardItem?.avatar == user.avatar
                        && userLeaderboardItem?.firstName == user.firstName
                        && userLeaderboardItem?.lastName == user.lastName
                        && userLeaderboardItem?.isPremium == user.isPremium
            )) {
                Log.d(TAG, "user's coin is not the same")
                //update leaderboard info in firestore
                userLeaderboardItem?.id?.let { id -> updateUserCoinInLeaderboard(user, id) }
            }
            //else leaderboard info is the same
        } else {
            Log.d(TAG, "userLeaderboardItem == null")
            // When the user is not listed, the user is compared with the last entry, which has the
            // fewest coins. For example, if that entry has 120 coins and the user has 150, the
            // exchange is requested; at 120 nothing happens. This comparison is made even when the
            // list holds fewer than ten entries.
            if (!userLeaderboards.value.isNullOrEmpty()) {
                Log.d(TAG, "userLeaderboard has data")
                userLeaderboards.value?.last()?.let { last ->
                    Log.d(TAG, "userLeaderboards.last item exist")
                    if (last.totalCoin < user.totalCoin) {
                        Log.d(TAG, "user's coin should be in top 10")
                        //user should be in top 10
                        val newData = createNewUserLeaderboardItem(
                            user.firstName,
                            user.lastName,
                            user.avatar,
                            user.totalCoin,
                            user.isPremium
                        )

                        getFirestore().exchangeUserLeaderboardItem(newData, last.id)
                    }
                }
            }
        }
    }

    private fun updateUserCoinInLeaderboard(user: User, docRef: String) {
        Log.d(TAG, "VM.updateUserCoinInLeaderboard()")
        val data = createNewUserLeaderboardItem(
            user.firstName,
            user.lastName,
            user.avatar,
            user.totalCoin,
            user.isPremium
        )

        // With SetOptions.merge() only the mapped fields are overwritten, and any other fields in
        // the document are kept.
        getFirestore().getUserLeaderboards().document(docRef).set(data, SetOptions.merge())
    }

    override fun onCleared() {
        // Removing the listener when the view model is cleared stops snapshots from arriving after
        // the screen is gone.
        listenerUserLeaderboard?.remove()
        listenerUserLeaderboard = null
        super.onCleared()
    }
}
