/*
 * Takes the month's track query for the user and student. With no match it builds a new track from
 * the day, month and student; otherwise it asks the repository to record the day unless the last
 * recorded day already equals it.
 */
package com.soldenia.tesdopi.repository

import android.util.Log
import com.soldenia.tesdopi.model.UserTrack
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class UserTrackListSuccessListener(
    val owner: UserTrackCompleteListener,
    val date: Int,
    val monthUid: String
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(result: QuerySnapshot) {
        Log.d(owner.repository.TAG, "getUserTracks: onSuccess!")
        if (result.isEmpty) {
            Log.d(
                owner.repository.TAG,
                "result: empty"
            )
            val newUserTrack = owner.repository.createUserTrack(
                date, monthUid,owner.studentUidValue.element as String
            )
            owner.repository.addUserTrack(newUserTrack)

        } else {
            Log.d(
                owner.repository.TAG,
                "result not empty"
            )
            // The query is limited to one document, so this loop runs at most once.
            for (tracksSnapshot in result) {
                val currentTrackDocId = tracksSnapshot.id
                try {
                    val currentUserTrack =
                        tracksSnapshot.toObject(UserTrack::class.java)
                    currentUserTrack.id = tracksSnapshot.id

                    // Only the last active date is compared. For example, activeDates [3, 5] with
                    // date 5 does nothing, and date 4 triggers an update.
                    val lastActiveDate =
                        (currentUserTrack.activeDates.last() as Number).toInt()
                    if (lastActiveDate != date) {
                        Log.d(
                            owner.repository.TAG,
                            "date $date not exist yet!"
                        )

                        owner.repository.updateUserTrackDate(currentTrackDocId, date)
                    } else
                        Log.d(
                            owner.repository.TAG,
                            "date $date already exist!"
                        )
                } catch (ex: RuntimeException) {
                    // This catches deserialization errors and also an empty activeDates list,
                    // whose last() throws NoSuchElementException; the track is then left
                    // unchanged.
                    Log.d(
                        owner.repository.TAG,
                        "could not deserialize userTrack!. reason: ",
                        ex
                    )
                }

            }
        }
    }
}
