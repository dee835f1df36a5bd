/*
 * Keeps two Firestore snapshot listeners, one for a resource's library list ordered by rank and
 * one for a single resource document, and pushes each update into a LiveData. Each getter first
 * removes its previous listener and then registers a new one, so at most one listener of each kind
 * is active. Every call returns the same LiveData instance. On a listen error, the list becomes
 * empty or the item becomes null. onCleared removes both listeners when the ViewModel is
 * discarded.
 */
package com.soldenia.tesdopi.view.resource

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.ListenerRegistration
import com.soldenia.tesdopi.model.ResourceItem
import com.soldenia.tesdopi.model.ResourceLibraryList
import com.soldenia.tesdopi.repository.FirestoreRepository

class ResourceLibraryViewModel : ViewModel() {

    val TAG = "RS_LIBRARY_DETAIL_VM"
    val firestore = FirestoreRepository()

    private val library = MutableLiveData<List<ResourceLibraryList>>()
    private val resourceData = MutableLiveData<ResourceItem>()
    private var libraryListener: ListenerRegistration? = null
    private var resourceListener: ListenerRegistration? = null

    fun getLibrary(resourceId: String): LiveData<List<ResourceLibraryList>> {
        // Removing the old registration stops an earlier resourceId's query from writing into the
        // same LiveData after the id changes.
        libraryListener?.remove()
        libraryListener = firestore.getResourceLibraries(resourceId).orderBy("rank")
            .addSnapshotListener { snapshot, e ->
                // If snapshot returns an error, then show empty
                if (e != null) {
                    Log.w(TAG, "listen:error", e)
                    library.value = listOf()
                    return@addSnapshotListener
                }

                val data = mutableListOf<ResourceLibraryList>()
                // Firestore passes a non-null snapshot whenever e is null, so the assertion only
                // runs on that path.
                for (doc in snapshot!!) {
                    try {
                        val datum = doc.toObject(ResourceLibraryList::class.java)
                        data.add(datum)
                    } catch (e: RuntimeException){
                        Log.w(TAG, "error deserialize resourceLibraryList: ${doc.id}. reason: ", e)
                    }
                }

                library.value = data
            }



        // Observers from an earlier call keep receiving data, now for the newest resourceId.
        return library
    }

    fun getResourceById(resourceId: String): LiveData<ResourceItem> {
        resourceListener?.remove()
        resourceListener = firestore.getResourceById(resourceId).addSnapshotListener { snapshot, e ->
            if (e != null) {
                resourceData.value = null
                Log.w(TAG, "Listen failed.", e)
                return@addSnapshotListener
            }

            if (snapshot != null && snapshot.exists()) {
                try {
                    val resourceItem = snapshot.toObject(ResourceItem::class.java)
                    // toObject does not fill id here, so it is copied from the document's key.
                    resourceItem?.id = snapshot.id
                    resourceData.value = resourceItem
                    Log.d(TAG, "Current data: ${snapshot.data}")
                } catch (e: RuntimeException){
                    Log.w(TAG, "error deserialize resourceItem: ${snapshot.id}. reason: ", e)
                }
            } else {
                resourceData.value = null
                Log.d(TAG, "Current data: null")
            }
        }

        return resourceData
    }

    override fun onCleared() {
        libraryListener?.remove()
        libraryListener = null
        resourceListener?.remove()
        resourceListener = null
        super.onCleared()
    }

}
