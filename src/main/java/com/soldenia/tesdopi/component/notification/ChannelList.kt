/*
 * Holds one shared notification channel definition with high importance, built from an id, a
 * display name and a description.
 */
package com.soldenia.tesdopi.component.notification

import androidx.core.app.NotificationManagerCompat

object ChannelList {

    val generalChannel = Channel(
        "GENERAL_CHANNEL",
        "General Notification",
        "General notification from Tesdopi such as new contents, features, promotions, events, etc.",
        NotificationManagerCompat.IMPORTANCE_HIGH
    )

}
