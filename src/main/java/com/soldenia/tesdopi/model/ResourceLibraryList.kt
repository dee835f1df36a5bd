/*
 * Maps a library link for a resource from Firestore; defaults on every field give a no-argument
 * constructor, and unknown document fields are ignored.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class ResourceLibraryList (
        val levelId: String = "",
        val libraryId: String = "",
        val resourceId: String = "",
        val subjectId:String = "",
        val topicId: String = "",
        val translate: HashMap<String, HashMap<String, String>> = HashMap()
) : Serializable
