/*
 * Calls named Firebase callable functions and turns each response into a Task of a string-keyed
 * map. The three public methods only choose a callable name and payload, then hand off to one
 * shared private helper. Because of that, they all handle errors the same way. A failed call
 * completes with an empty map instead of failing the Task, and a successful result is logged entry
 * by entry. Callers chain their own work on the returned Task.
 */
package com.soldenia.tesdopi.repository

import android.util.Log
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase

class FirebaseFunctions {
    private val TAG = "FIREBASE_FUNCTIONS"
    /**
     * Obtained once per object from the default Firebase app.
     */
    private val functions = Firebase.functions

    companion object {
        /**
         * Callable names sent to the server; each string must match the name of a deployed
         * function.
         */
        const val SERVER_TIMESTAMP = "getServerTimestamp"
        const val SCHOOL_API_URL = "getSchoolApiUrl"
        const val GOOGLE_PURCHASE_VERIFICATION = "getGooglePurchaseVerification"

    }

    // Calls the named callable function; on failure an empty map is returned
    private fun baseFunction(callableName: String, data: HashMap<String, out Any>?): Task<HashMap<String, Any>>{
        return functions
            .getHttpsCallable(callableName)
            .call(data)
            .continueWith(object: Continuation<HttpsCallableResult, HashMap<String, Any>>{
                // Runs once the call settles, whether it succeeded or failed. Its return value
                // becomes the result of the Task handed to callers.
                override fun then(task: Task<HttpsCallableResult>): HashMap<String, Any> {
                    var hashMap: HashMap<String, Any>
                    if (!task.isSuccessful){
                        val e = task.exception
                        // FirebaseFunctionsException gets its code and details logged. Other
                        // failures log the exception itself. Both return an empty map.
                        if (e is FirebaseFunctionsException){
                            val code = e.code
                            val details = e.details
                            Log.d(TAG, "$callableName is error! code: $code, detail: $details")
                        } else {
                            Log.d(TAG, "$callableName is error!", e)
                        }

                        hashMap = HashMap()
                    }else{
                        // The callable's data is cast unchecked to a HashMap. A null or non-map
                        // response throws here, and that exception fails the returned Task.
                        hashMap = task.result?.data as HashMap<String, Any>
                        Log.d(TAG, "$callableName result: ${task.result?.data}")
                        // Values are logged through toString, so a nested map or list prints as a
                        // single string.
                        for((key, value) in hashMap) {
                            val value_string = value.toString()
                            Log.d(TAG, "key: $key, value: $value_string")
                        }
                    }

                    return hashMap
                }
            })
    }

    fun getServerTimestamp(): Task<HashMap<String, Any>>{
        // This callable takes no payload, so null is passed as the call data.
        return baseFunction(SERVER_TIMESTAMP, null)
    }

    /**
     * The payload map is passed unchanged as the callable's data.
     */
    fun getSchoolApiUrl(data:HashMap<String, out Any>): Task<HashMap<String, Any>>{
        return baseFunction(SCHOOL_API_URL, data)
    }

    fun getGooglePurchaseVerification(data:HashMap<String, out Any>): Task<HashMap<String, Any>>{
        return baseFunction(GOOGLE_PURCHASE_VERIFICATION, data)
    }

}
