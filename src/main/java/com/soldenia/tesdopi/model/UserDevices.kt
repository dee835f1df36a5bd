/*
 * Describes one device a user runs the app on: hardware, OS, languages, theme and app version. It
 * is a Firestore model with a server-set creation time, and toString joins the fields into a
 * single debug string.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

import java.io.Serializable
import java.util.Date

@IgnoreExtraProperties
class UserDevices  : Serializable{
    var id: String = ""
    var userId: String = ""
    var deviceId: String = ""
    var deviceManufacturer: String = ""
    var deviceModel: String = ""
    var osVersion: String = ""
    var platform: String =""
    var deviceLanguage: String = ""
    var appLanguage: String = ""
    var appTheme: Int = 0
    var appVersionCode: Int = 0
    var appVersionName: String = ""
    /**
     * Stays null until the object is written, when Firestore stores the server time.
     */
    @ServerTimestamp
    var created: Date? = null

    override fun toString(): String {
        // Starts with a newline, then joins each label and value with no separator, so the output
        // reads like "appTheme : 1appVersionCode : 42".
        return "\nappLanguage :${appLanguage}" +
                "appTheme : ${appTheme}" +
                "appVersionCode : ${appVersionCode}" +
                "appVersionName : ${appVersionName}" +
                "created : ${created}" +
                "deviceId : ${deviceId}" +
                "deviceLanguage : ${deviceLanguage}" +
                "deviceManufacturer : ${deviceManufacturer}" +
                "deviceModel : ${deviceModel}" +
                "osVersion : ${osVersion}" +
                "platform : ${platform}" +
                "platform : ${userId}"
    }

}
