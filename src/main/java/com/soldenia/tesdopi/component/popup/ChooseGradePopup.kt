/*
 * Lets the user pick a grade level from a live Firestore query and hands the chosen level's id,
 * grade and translations to the listener. init attaches a snapshot listener whose results rebuild
 * levelList and the list adapter. onStop removes that listener and onStart reattaches it, so the
 * query is live only while the dialog is started. Taps come back from the adapter to
 * onSelectGrade, which reads the same levelList.
 */
package com.soldenia.tesdopi.component.popup

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.Level
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.soldenia.tesdopi.view.auth.GradeAdapter
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

class ChooseGradePopup(context: Context, private val listener: SelectGradeValueListener) :
    AlertDialog(context),
    GradeAdapter.SelectGradeActionListener {

    val firestore = FirestoreRepository()
    private val levelList  = mutableListOf<Level>()
    private var index: Int? = null
    /**
     * Null whenever no snapshot listener is attached, which onStart uses to decide whether to call
     * init.
     */
    private var registration: ListenerRegistration? = null

    interface SelectGradeValueListener {
        fun onSelectGradeValue(id: String, grade: Int, title: HashMap<String, HashMap<String, String>>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_choose_grade)
        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels
        window!!.setLayout((width * 0.7F).toInt(), (height * 0.5F).toInt())
        init()
    }

    override fun onStart() {
        super.onStart()
        // onCreate has already run init before the first onStart, so this check skips attaching a
        // second listener; after onStop it attaches a new one.
        if (registration == null) init()
    }

    override fun onStop() {
        registration?.remove()
        registration = null
        super.onStop()
    }

    private fun init() {
        findViewById<RecyclerView>(R.id.recyclerViewGrade)!!.also {
            it.layoutManager = LinearLayoutManager(context)
        }

        // Only levels with one fixed school id and status 1 are returned, sorted by rank, and each
        // later change to them calls onEvent again.
        registration = firestore.getLevels()
            .whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            .whereEqualTo("status", 1)
            .orderBy("rank")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    firebaseFirestoreException: FirebaseFirestoreException?
                ) {
                    if (firebaseFirestoreException != null) {
                        Log.w(ContentValues.TAG, "Listen failed.", firebaseFirestoreException)
                        levelList.isEmpty()
                        return
                    }

                    // Every snapshot carries the whole result set, so the list is rebuilt from
                    // scratch and a new adapter is set.
                    levelList.clear()
                    for (document in snapshot!!) {
                        var level = document.toObject<Level>(Level::class.java)
                        // Kept on the level so onSelectGrade can report the document id.
                        level.id = document.id
                        levelList.add(level)
                    }

                    val adapter = GradeAdapter(context, levelList, this@ChooseGradePopup)
                    findViewById<RecyclerView>(R.id.recyclerViewGrade)!!.adapter = adapter
                }
            })
    }

    override fun onSelectGrade(position: Int) {
        index = position
        listener.onSelectGradeValue(levelList[position].id, levelList[index!!].grade, levelList[index!!].translate)
        dismiss()
    }
}
