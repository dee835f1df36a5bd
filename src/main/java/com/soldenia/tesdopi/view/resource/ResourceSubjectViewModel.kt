/*
 * Loads resources, their libraries, subjects and levels from Firestore through snapshot listeners
 * and combines them into a list grouped by subject and then by level. A caller first calls
 * getTotalResource, which starts the resources listener. getRequiredResourceData then starts the
 * subject, level and library listeners and returns a MediatorLiveData that builds its list only
 * after all four sources have delivered a non-null value. Library listeners are registered only
 * for resources already held in resources at that call, so the order of these two calls matters.
 * Each filter is read when its listener is created, so it must be set before the matching getter
 * runs, and every listener is removed in onCleared.
 */
package com.soldenia.tesdopi.view.resource

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.soldenia.tesdopi.component.viewmodel.BaseViewModel
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.ResourceDataByLevel
import com.soldenia.tesdopi.model.ResourceDataBySubject
import com.soldenia.tesdopi.model.ResourceItem
import com.soldenia.tesdopi.model.ResourceLibrary
import com.soldenia.tesdopi.model.ResourceWithLibraries
import com.soldenia.tesdopi.model.Subject
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class ResourceSubjectViewModel: BaseViewModel() {
    /**
     * These registrations are lateinit and assigned only when a fetch runs, so removal code checks
     * isInitialized first.
     */
    private lateinit var listenerLevelMap: ListenerRegistration
    private lateinit var listenerSubjectMap: ListenerRegistration
    private lateinit var listenerResources: ListenerRegistration
    /**
     * Holds the last combined LiveData handed out by getRequiredResourceData; each call builds a
     * new instance and replaces this one.
     */
    private lateinit var requiredResourceData: RequiredResourceData

    override val TAG: String = "RESOURCE_SUBJECT_VM"
    override val firestore: FirestoreRepository = FirestoreRepository()

    private val totalResources: MutableLiveData<Int> = MutableLiveData()
    private val resources: MutableLiveData<List<ResourceItem>> = MutableLiveData()
    private val librariesMap: MutableLiveData<Map<String, List<ResourceLibrary>>> = MutableLiveData()
    private val subjectMap: MutableLiveData<Map<String, Subject>> = MutableLiveData()
    private val levelMap: MutableLiveData<Map<String, Level>> = MutableLiveData()

    /**
     * One registration per resource whose id is not empty; a non-empty list also marks that
     * library fetching has already started.
     */
    private val listenerLibrariesMap: ArrayList<ListenerRegistration> = ArrayList()

    /**
     * The filters are applied to each query inside its fetch method, so a change after the
     * listener exists has no effect on it.
     */
    private var subjectFilter: QueryFilter = QueryFilter()
    private var levelFilter: QueryFilter = QueryFilter()
    private var resourceFilter: QueryFilter = QueryFilter()

    fun setLevelFilter(filter: QueryFilter) {
        levelFilter = filter
    }

    fun setSubjectFilter(filter: QueryFilter) {
        subjectFilter = filter
    }

    fun setResourceFilter(filter: QueryFilter) {
        resourceFilter = filter
    }

    fun getTotalResource(): LiveData<Int> {
        Log.d(TAG, "VM.getTotalResource")
        // A call made before the first snapshot replaces the pending resources listener. Later
        // updates arrive through the same LiveData while the listener stays registered.
        if (totalResources.value == null) {
            removeResourceListener()
            fetchResources()
        }
        // The same instance is returned on every call, so observers keep receiving later
        // snapshots.
        return totalResources
    }

    private fun getResources(): LiveData<List<ResourceItem>> {
        Log.d(TAG, "VM.getResources")
        return resources
    }


    fun getRequiredResourceData(): RequiredResourceData {
        Log.d(TAG, "VM.getRequiredResourceData")
        val resources = getResources()
        val librariesMap = getLibrariesMap()
        val subjectMap = getSubjectMap()
        val levelMap = getLevelMap()
        // Building this calls the three getters, which start any listener whose data is still
        // missing; the libraries getter depends on resources already holding a list.
        val data = RequiredResourceData(resources, librariesMap, subjectMap, levelMap)
        requiredResourceData = data
        return data
    }

    private fun getLibrariesMap(): LiveData<Map<String, List<ResourceLibrary>>> {
        Log.d(TAG, "VM.getLibrariesMap")
        // Both checks keep listeners from being registered twice: the list is non-empty once
        // fetching has started, even before any map arrives.
        if (librariesMap.value == null && listenerLibrariesMap.isEmpty()) {
            fetchLibrariesMap()
        }
        return librariesMap
    }

    private fun getSubjectMap(): LiveData<Map<String, Subject>> {
        Log.d(TAG, "VM.getSubjectMap")
        // Only a missing map triggers a fetch; once a map is present the existing listener keeps
        // it current.
        if (subjectMap.value == null) {
            fetchSubjectMap()
        }
        return subjectMap
    }

    private fun getLevelMap(): LiveData<Map<String, Level>> {
        Log.d(TAG, "VM.getLevelMap")
        if (levelMap.value == null) {
            fetchLevelMap()
        }
        return levelMap
    }


    private fun fetchResources() {
        Log.d(TAG, "VM.fetchResources")

        // The resource filter shapes the base resources query before the listener is attached, and
        // the registration is kept so getTotalResource and onCleared can remove it.
        listenerResources = resourceFilter.setFilter(firestore.getResources()).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(snap: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed for fetchResources. reason: ", e)
                    // Both LiveData are cleared on failure; RequiredResourceData ignores a null
                    // list and keeps the last one it stored.
                    resources.value = null
                    totalResources.value = null
                    return
                }

                val listOfResource: ArrayList<ResourceItem> = ArrayList()
                for (document in snap!!) {
                    // A document that fails to convert is logged and skipped, so the posted total
                    // counts only converted items. For example, 5 documents with 1 bad one post a
                    // size of 4.
                    try {
                        val resource = document.toObject<ResourceItem>(ResourceItem::class.java)
                        resource.id = document.id
                        listOfResource.add(resource)
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize resourceItem: ${document.id}. reason: ", e)
                    }
                }
                // The list and its size are posted together from the same snapshot, so both
                // describe the same set of resources.
                resources.postValue(listOfResource)
                totalResources.postValue(listOfResource.size)
            }
        })
    }

    private fun fetchLibrariesMap() {
        Log.d(TAG, "VM.fetchLibrariesMap")
        // Without a loaded, non-empty resource list nothing is registered, and the libraries
        // LiveData stays unset; because the listener list stays empty, a later getLibrariesMap
        // call tries again.
        if(resources.value.isNullOrEmpty()){
            return
        }

        // One map is shared by every per-resource listener, keyed by resource id, and the same
        // instance is posted each time the count is reached.
        val tmpMap: MutableMap<String, MutableList<ResourceLibrary>> = mutableMapOf()

        // Counts finished library queries; the map is posted once every resource has reported
        var evenTriggerCount = 0

        resources.value?.forEach{ item ->
            Log.d(TAG, "VM.fetchLibrariesMap - resourceId: ${item.id}")
            if (item.id.isNotEmpty()) {
                Log.d(TAG, "VM.fetchLibrariesMap - resourceId is not empty!")
                // Each resource gets its own libraries query, ordered by rank.
                val query = firestore.getResourceLibraries(item.id).orderBy("rank")
                listenerLibrariesMap.add(query.addSnapshotListener(object: EventListener<QuerySnapshot>{
                    override fun onEvent(snap: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // A failed query still counts toward the total, so the map can be posted
                        // without its entry.
                        if (e != null) {
                            Log.w(TAG, "Listen failed - fetchLibrariesMap - resourceId: ${item.id}. reason: ", e)
                            evenTriggerCount+=1
                            // The target is recomputed from the current resource list at every
                            // event. For 3 resources with one empty id, the map is first posted
                            // when the count reaches 2.
                            if(evenTriggerCount>= (resources.value?.count { it.id.isNotEmpty() } ?: 0)) {
                                librariesMap.postValue(tmpMap)
                            }
                            return
                        }
                        val listLibraries: ArrayList<ResourceLibrary> = ArrayList()
                        for (document in snap!!) {
                            try {
                                val library = document.toObject(ResourceLibrary::class.java)
                                library.id = document.id
                                listLibraries.add(library)
                            } catch (e: RuntimeException) {
                                Log.w(TAG, "error deserialize resourceLibrary : ${document.id}")
                                Log.w(TAG, "from resourceId : ${item.id}")
                            }
                        }
                        Log.d(TAG, "VM.fetchLibrariesMap - resource (done) : ${item.id}")
                        // A later snapshot for the same resource replaces its entry, and because
                        // the count is already past the target, the map is posted again.
                        tmpMap[item.id] = listLibraries
                        evenTriggerCount+=1
                        // The counter never resets, so once the target is reached, every further
                        // event from any listener reposts the map.
                        if(evenTriggerCount>= (resources.value?.count { it.id.isNotEmpty() } ?: 0)) {
                            librariesMap.postValue(tmpMap)
                        }
                    }
                }))
            }
        }
    }

    private fun fetchSubjectMap() {
        Log.d(TAG, "VM.fetchSubjectMap")
        // The subject filter is applied to the subjects query, and the registration is stored so
        // removeAllListener can remove it.
        listenerSubjectMap = subjectFilter.setFilter(firestore.getSubjects()).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(snap: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    subjectMap.value = null
                    return
                }
                val tempMap: MutableMap<String, Subject> = mutableMapOf()
                for (document in snap!!) {
                    try {
                        val subject = document.toObject<Subject>(Subject::class.java)
                        subject.id = document.id
                        // Subjects are keyed by document id, which prepareData matches against
                        // each resource's subjectId.
                        tempMap[subject.id] = subject
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize subject: ${document.id}. reason: ", e)
                    }
                }
                // The map is set directly with value here, while the level and resource fetches
                // use postValue.
                subjectMap.value = tempMap
            }
        })
    }

    private fun fetchLevelMap() {
        Log.d(TAG, "VM.fetchLevelMap")

        listenerLevelMap = levelFilter.setFilter(firestore.getLevels()).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(snap: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.w(TAG, "Listen failed for fetchLevelMap. reason: ", e)
                    levelMap.value = null
                    return
                }
                val tempMap: MutableMap<String, Level> = mutableMapOf()
                for (document in snap!!) {
                    try {
                        val level = document.toObject<Level>(Level::class.java)
                        level.id = document.id
                        // Levels are keyed by document id, which prepareData matches against each
                        // resource's levelId.
                        tempMap[level.id] = level
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "error deserialize level: ${document.id}. reason: ", e)
                    }
                }
                levelMap.postValue(tempMap)
            }
        })
    }


    private fun removeResourceListener() {
        Log.d(TAG, "VM.removeResourceListener")
        // Reading an uninitialized lateinit property throws, so the check is needed before the
        // first fetch has run.
        if (this::listenerResources.isInitialized) {
            Log.d(TAG, "VM.listenerResources removed")
            listenerResources.remove()
        }
    }

    private fun removeLibrariesMapListener() {
        Log.d(TAG, "VM.removeLibrariesMapListener")
        // The list is not cleared after removal, so getLibrariesMap will not register new library
        // listeners afterwards.
        if(listenerLibrariesMap.isNotEmpty()) {
            listenerLibrariesMap.forEach{ listener ->
                Log.d(TAG, "VM.removeQuestionsListener...")
                listener.remove()
            }
        }
    }

    private fun removeAllListener() {
        Log.d(TAG, "VM.removeAllListener")
        removeResourceListener()
        removeLibrariesMapListener()
        // The subject and level listeners exist only if getRequiredResourceData was called, hence
        // the isInitialized checks.
        if (this::listenerSubjectMap.isInitialized) {
            listenerSubjectMap.remove()
        }
        if (this::listenerLevelMap.isInitialized) {
            listenerLevelMap.remove()
        }
    }

    /**
     * All resources, library, subject and level listeners are removed here.
     */
    override fun onCleared() {
        Log.d(this.TAG, "VM.onCleared")
        super.onCleared()
        removeAllListener()
    }

    /**
     * A MediatorLiveData that joins the four sources and emits the grouped list whenever any
     * source changes after all four are ready. Sources are observed only while this LiveData has
     * an active observer.
     */
    class RequiredResourceData(
        ldResource: LiveData<List<ResourceItem>>,
        ldResourceLibraries: LiveData<Map<String, List<ResourceLibrary>>>,
        ldSubject: LiveData<Map<String, Subject>>,
        ldLevel: LiveData<Map<String, Level>>,
    ): MediatorLiveData<List<ResourceDataBySubject>>() {

        val TAG: String = "RESOURCE_SUBJECT_VM"

        /**
         * Each flag turns true at the first non-null value from its source and is never reset, so
         * a later null keeps the previous data in place.
         */
        private var hasQueryResource = false
        private var hasQueryLibraries = false
        private var hasQuerySubject = false
        private var hasQueryLevel = false
        private var listResource: List<ResourceItem> = emptyList()
        private var mapLibraries: Map<String, List<ResourceLibrary>> = emptyMap()
        private var mapSubject: Map<String, Subject> = emptyMap()
        private var mapLevel: Map<String, Level> = emptyMap()


        init {
            Log.d(TAG, "init RequiredResourceData")
            // Each source callback stores its value and rebuilds the whole list only when all four
            // flags are set.
            addSource(ldResource) { resource ->
                Log.d(TAG, "addSource ldResource")
                if (resource != null) {
                    Log.d(TAG, "hasQueryResource: true")
                    listResource = resource
                    hasQueryResource = true
                }
                if (hasQueryAll()) {
                    prepareData()
                }
            }

            addSource(ldResourceLibraries) { mapResourceLibraries ->
                Log.d(TAG, "addSource ldResourceLibraries")
                if (mapResourceLibraries != null) {
                    Log.d(TAG, "hasQueryLibraries: true")
                    mapLibraries = mapResourceLibraries
                    hasQueryLibraries = true
                }
                if (hasQueryAll()) {
                    prepareData()
                }
            }

            addSource(ldSubject) { mapSubject ->
                Log.d(TAG, "addSource ldSubject")
                if (mapSubject != null) {
                    Log.d(TAG, "hasQuerySubject: true")
                    this.mapSubject = mapSubject
                    hasQuerySubject = true
                }
                if (hasQueryAll()) {
                    prepareData()
                }
            }

            addSource(ldLevel) { mapLevel ->
                Log.d(TAG, "addSource ldLevel")
                if (mapLevel != null) {
                    Log.d(TAG, "hasQueryLevel: true")
                    this.mapLevel = mapLevel
                    hasQueryLevel = true
                }
                if (hasQueryAll()) {
                    prepareData()
                }
            }
        }

        private fun hasQueryAll(): Boolean {
            return hasQueryResource && hasQueryLibraries && hasQuerySubject && hasQueryLevel
        }

        // Groups resources by subject and then by level, both sorted by rank
        private fun prepareData() {
            Log.d(TAG, "prepareData")
            val tempResourceList = mutableListOf<ResourceDataBySubject>()
            val tempSubjectMap = mutableMapOf<String, Int>()
            val tempLevelMap = mutableMapOf<String, Int>()

            listResource.forEach { item ->
                val list = mapLibraries[item.id] ?: emptyList()
                val resourceWithLibraries = ResourceWithLibraries(item, list)
                // The subject and level ids are joined into one key, so the same level under two
                // subjects gets separate groups.
                val tempKeyLevelId: String = item.subjectId + item.levelId
                // The value -1 means this subject has no group yet. Resources whose subject or
                // level is missing from the maps are dropped.
                val mapSubjectIdPos = tempSubjectMap[item.subjectId] ?: -1
                if (mapSubjectIdPos == -1) {
                    val subject = mapSubject[item.subjectId]
                    if (subject != null) {
                        val level = mapLevel[item.levelId]
                        if (level != null) {
                            val arrayResourceWithLibraries =
                                arrayListOf(resourceWithLibraries)
                            val resourceByLevel =
                                ResourceDataByLevel(level, arrayResourceWithLibraries)
                            val resourceBySubject =
                                ResourceDataBySubject(subject, arrayListOf(resourceByLevel))
                            tempResourceList.add(resourceBySubject)
                            // A new subject group holds exactly one level, so that level's index
                            // is 0 and the subject's index is the last slot of the list.
                            tempLevelMap[tempKeyLevelId] = 0
                            // Example: resources r1(s1,l1), r2(s1,l2), r3(s2,l1). r1 creates
                            // subject s1 at 0 with level index 0 for key s1l1. r2 finds s1 and
                            // adds level l2 at index 1. r3 creates subject s2 at 1.
                            tempSubjectMap[subject.id] = tempResourceList.size - 1
                        }
                    }
                } else {
                    val mapLevelIdPos = tempLevelMap[tempKeyLevelId] ?: -1
                    if (mapLevelIdPos == -1) {
                        val level = mapLevel[item.levelId]
                        if (level != null) {
                            val arrayResourceWithLibraries =
                                arrayListOf(resourceWithLibraries)
                            val resourceByLevel =
                                ResourceDataByLevel(level, arrayResourceWithLibraries)
                            // The subject already exists, so only a new level group is appended to
                            // its list, and its index is stored under the joined key.
                            tempResourceList[mapSubjectIdPos].levelList.add(resourceByLevel)
                            tempLevelMap[tempKeyLevelId] =
                                tempResourceList[mapSubjectIdPos].levelList.size - 1
                        }
                    } else {
                        // Both the subject and the level already have groups, so the resource is
                        // appended to the existing level group.
                        tempResourceList.get(mapSubjectIdPos)
                            .levelList[mapLevelIdPos].resourceList
                            .add(resourceWithLibraries)
                    }
                }
            }

            // Sorting happens only after grouping, because the stored positions refer to insertion
            // order. sortBy is stable, so equal ranks keep the order in which they were first
            // seen.
            if (tempResourceList.size > 1) {
                tempResourceList.sortBy { it.subject.rank }
            }
            tempResourceList.forEach { resourceBySubject ->
                if (resourceBySubject.levelList.size > 1) {
                    resourceBySubject.levelList.sortBy { it.level.rank }
                }
            }

            // Setting value directly requires the main thread; the addSource callbacks that call
            // prepareData run there.
            this.value = tempResourceList
        }
    }
}
