/*
 * Keeps a live Firestore snapshot listener on the categories query, narrowed by a QueryFilter, and
 * publishes each snapshot as a list through LiveData. getCategory attaches the listener lazily
 * while no value is held, updateFilter swaps the filter and reattaches, and clearAllListener
 * detaches. hasStartListening records whether fetchCategory has run, so the lateinit registration
 * is only touched once it exists.
 */
package com.soldenia.tesdopi.view.resource

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.ResourceCategory
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class ResourceViewModel : BaseViewModel() {
    override val TAG = "RESOURCE_VIEW_MODEL"

    override val firestore = FirestoreRepository()

    private val categories = MutableLiveData<List<ResourceCategory>>()
    private var categoryFilter : QueryFilter = QueryFilter()
    lateinit var listenerCategory: ListenerRegistration

    var hasStartListening = false

    /**
     * Only stores the filter. It takes effect at the next fetchCategory, through updateFilter or
     * through a getCategory call made while categories is still null.
     */
    fun setFilter(filter: QueryFilter){
        categoryFilter = filter
    }

    fun updateFilter(filter: QueryFilter) {
        // remove previous listener to category list
        if(this::listenerCategory.isInitialized) {
            listenerCategory.remove()
        }
        categoryFilter = filter
        fetchCategory()
        hasStartListening = true
    }

    /**
     * Attaches a listener only while the value is null. After the first snapshot, later calls
     * return the same LiveData and rely on the running listener.
     */
    fun getCategory() : LiveData<List<ResourceCategory>>{
        if (categories.value == null) {
            if (this::listenerCategory.isInitialized) listenerCategory.remove()
            fetchCategory()
            hasStartListening = true
        }
        return categories
    }

    /**
     * Each call overwrites listenerCategory, so callers remove the previous registration first. An
     * overwritten registration can no longer be removed through this field.
     */
    private fun fetchCategory(){
        val ref = firestore.getCategories()
        listenerCategory = categoryFilter.setFilter(ref)
            .addSnapshotListener(EventListener<QuerySnapshot> { snapshots, error ->
            if (error != null) {
                Log.w(TAG, "Listen failed.", error)
                // Resetting to null makes the next getCategory call attach a fresh listener.
                categories.value = null
                return@EventListener
            }

            val list = mutableListOf<ResourceCategory>()
            for (item in snapshots!!){
                // A document that fails to map is logged and skipped instead of dropping the whole
                // list. For example, five documents with one bad one yield four categories.
                try {
                    val res = item.toObject(ResourceCategory::class.java)
                    res.id = item.id
                    list.add(res)

                } catch (e: RuntimeException){
                    Log.w(TAG,"error deserialize category: " + item.id + ". reason: ", e)
                }
            }
            categories.value = list
        })
    }

    fun clearAllListener() {
        Log.d(TAG, "VM.clearAllListener")
        // This guard keeps remove from reaching an uninitialized lateinit field. Every path that
        // calls fetchCategory sets the flag.
        if(hasStartListening){
            listenerCategory.remove()
            hasStartListening = false
        }
    }
}
