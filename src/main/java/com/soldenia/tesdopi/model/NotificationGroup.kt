/*
 * Pairs a nested title map with its notifications; the no-arg constructor yields an empty group.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class NotificationGroup(
    val title:HashMap<String,HashMap<String,String>>,
    val list:ArrayList<Notification>
):Serializable{
    constructor():this(HashMap(),ArrayList())
}
