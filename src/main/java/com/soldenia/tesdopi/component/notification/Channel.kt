package com.soldenia.tesdopi.component.notification

/**
 * What a notification channel is registered with; importance is a NotificationManagerCompat
 * IMPORTANCE_ value.
 */
data class Channel(
    val id: String,
    val name: String,
    val description: String,
    val importance: Int
)
