/*
 * Sends three kinds of custom events to the Facebook App Events logger, each with a Bundle of
 * parameters keyed by the companion constants. One logger is built from the Context when the
 * object is created, and every method reuses it. Callers need no setup order beyond constructing
 * the object.
 */
package com.soldenia.tesdopi.repository

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger

class FacebookAnalytics(context: Context) {
    private val TAG = "FACEBOOK_ANALYTICS"

    private var logger = AppEventsLogger.newLogger(context)

    /**
     * Parameter keys shared by the events below; the event names themselves are written inline in
     * each method.
     */
    companion object {
        const val COIN_VALUE = "coin_value"
        const val USER_ID    = "user_id"
        const val USER_PAYMENT_STATUS = "user_payment_status"
        const val STUDENT_TYPE = "student_type"
    }

    fun logUpdateCoinEvent(coinValue: Int, userId: String){
        val params = Bundle()
        params.putInt(COIN_VALUE, coinValue)
        params.putString(USER_ID, userId)

        logger.logEvent("updateCoin", params)
    }

    fun logUserPaymentStatusEvent(status: String, userId: String){
        val params = Bundle()
        params.putString(USER_PAYMENT_STATUS, status)
        params.putString(USER_ID, userId)

        logger.logEvent("updatePaymentStatus", params)
    }

    /**
     * Unlike the other two events, this one carries no user id, only the type string.
     */
    fun logStudentTypeEvent(type: String){
        val params = Bundle()
        params.putString(STUDENT_TYPE, type)

        logger.logEvent("updateStudentStatus", params)
    }
}
