/*
 * Sends HTTP calls to a student service through one shared OkHttpClient. post builds a form login
 * request and get builds a query by student uuid. Both hand the built request to makeRequest,
 * which enqueues it and routes the outcome to the caller's two callbacks. Those callbacks run on
 * OkHttp's background threads, not the UI thread.
 */
package com.soldenia.tesdopi.helper.api

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ApiRequest {

    private val client = OkHttpClient()

    /**
     * Calls onResponse only for a 2xx status; a network error or any other status goes to
     * onFailure as an IOException.
     */
    private fun makeRequest(
        request: Request,
        onResponse: (Response) -> Unit,
        onFailure: (IOException) -> Unit
    ) {
        client.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                onFailure.invoke(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response when the block ends, so onResponse must read the body
                // before it returns.
                response.use {
                    if (!response.isSuccessful) {
                        onFailure.invoke(IOException("Unexpected code $response"))
                        return@use
                    }

                    onResponse.invoke(response)
                }
            }
        })
    }


    fun post(
        studentId: String,
        passcode: String,
        url: String,
        authorization: String,
        onResponse: (Response) -> Unit,
        onFailure: (IOException) -> Unit
    ) {
        val formBody: RequestBody = FormBody.Builder()
            .add("student_id", studentId)
            .add("student_passcode", passcode)
            .build()

        // The request goes to url plus /login, with authorization sent unchanged as the
        // Authorization header.
        val builder: Request.Builder = Request.Builder()
            .url("$url/login")
            .addHeader("Authorization", authorization)
            .post(formBody)

        val reqBuilder = builder.build()

        makeRequest(reqBuilder, onResponse, onFailure)
    }

    fun get(
        studentUid: String,
        url: String,
        authorization: String,
        onResponse: (Response) -> Unit,
        onFailure: (IOException) -> Unit
    ) {
        val builder = Request.Builder()
            .url("$url?student_uuid=$studentUid")
            .addHeader("Authorization", authorization)

        val reqBuilder = builder.build()

        makeRequest(reqBuilder, onResponse, onFailure)
    }
}
