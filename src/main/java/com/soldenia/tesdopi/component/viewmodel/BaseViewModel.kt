/*
 * Keeps one live Firestore snapshot listener on the current user's document and publishes each
 * decoded User through a LiveData. Subclasses supply the tag and the repository. getUser starts
 * the listener lazily, and onCleared removes it. The @JvmName renames are needed because the
 * properties TAG, firestore, user and userId already compile to JVM getters named getTAG,
 * getFirestore, getUser and getUserId, which would clash with the functions of the same names.
 */
package com.soldenia.tesdopi.component.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.ListenerRegistration

abstract class BaseViewModel : ViewModel(){

    abstract val TAG: String

    abstract val firestore: FirestoreRepository

    // Subclasses also read them as getTAG() and getFirestore().
    @JvmName("tagOf") fun getTAG(): String = TAG
    @JvmName("firestoreOf") fun getFirestore(): FirestoreRepository = firestore

    // listener
    lateinit var userListener: ListenerRegistration

    // user
    val user = MutableLiveData<User>() // for observing

    // Callers read the user's id as userId: the same member as below.
    @get:JvmName("userIdValue") val userId: String get() = getUserId()

    fun getUserId(): String {
        return firestore.userId()
    }

    @JvmName("fetchedUser") fun getUser(): LiveData<User> {
        Log.d(TAG,"BaseVM.getUser()")
        // The listener starts only while no user value is held. After an error sets the value to
        // null, the next call attaches the listener again. A second call made before the first
        // snapshot arrives also runs fetchUser, which removes the earlier registration first.
        if (user.value == null) fetchUser()
        return user
    }

    override fun onCleared() {
        if (::userListener.isInitialized) userListener.remove()
        super.onCleared()
    }

    fun updateCoins(coinNumber: Int){
        firestore.updateUserCoin(coinNumber)
    }

    private fun fetchUser() {
        Log.d(TAG,"BaseVM.fetchUser()")
        // Removing the old registration before assigning the new one keeps at most one user
        // listener active.
        if (::userListener.isInitialized) userListener.remove()
        userListener = firestore.getUser().addSnapshotListener{ snapshot, e ->
            if (e != null) {
                Log.w(TAG, "Listen failed - getUser", e)
                user.value = null
                return@addSnapshotListener
            }
            // A null snapshot, a missing document or a failed deserialization leaves the last
            // published user unchanged.
            if (snapshot != null && snapshot.exists()) {
                try{
                    val user: User? = snapshot.toObject(User::class.java)
                    // The id is always taken from the document id, overriding any id the stored
                    // data held.
                    user?.id = snapshot.id

                    // notify observers
                    this.user.value = user
                } catch (e: RuntimeException) {
                    Log.w(TAG, "error deserialize user: ${snapshot.id}")
                    Log.w(TAG, "reason: ", e)
                }
            }
        }
    }
}
