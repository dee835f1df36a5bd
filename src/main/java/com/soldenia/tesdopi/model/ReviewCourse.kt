/*
 * A Review built with default values that also holds a separate Review as section.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class ReviewCourse(
        var section: Review = Review()
) : Review(), Serializable
