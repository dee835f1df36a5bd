/*
 * Handles the HTTP response of a school-user request made for SchoolFragment. The JSON body's code
 * picks the path: 200 maps data to a SchoolUser, stores its role and its classes sorted by level,
 * then on the main thread shows or hides the class views and header banner by status and role; 404
 * starts a coroutine with the not-found banner block; any other code does nothing. The fragment's
 * userRole and studentStatus are written here and then read by the branching, and the loading
 * popup is dismissed as soon as a body exists.
 */
package com.soldenia.tesdopi.view.school

import android.util.Log
import android.widget.FrameLayout
import androidx.constraintlayout.widget.Group
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.SchoolUser
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Used as the callback for an okhttp Response, holding the fragment to update and the school whose
 * name, icon and id are shown or queried.
 */
internal class ResponseAction(
    private val fragment: SchoolFragment,

    private val school: School
) :
    (Response) -> Unit {
    override fun invoke(response: Response) {

        Log.d(fragment.TAG, "generateResponseAction")

        // A response with no body skips everything, so the loading popup stays up and no UI
        // changes.
        response.body?.let { responseBody ->

            fragment.dismissLoadingPopup()

            // string() reads the body once. Non-JSON text is dropped, and a missing "code" falls
            // to the else branch.
            val jsonResponse = try {
                JSONObject(responseBody.string())
            } catch (e: JSONException) {
                return@let
            }
            // A body without "code" yields -1, which, like any code other than 200 or 404, falls
            // into the empty else branch and is ignored.
            val responseCode = jsonResponse.optInt("code", -1)

            when (responseCode) {
                200 -> {
                    // success

                    Log.d(fragment.TAG, "jsonResponse code : 200")

                    // Only the JSON constructor is inside the try, so a missing "data" key throws
                    // from getString here.
                    val data = jsonResponse.getString("data")
                    // Gson fills SchoolUser by matching its field names, such as role, status,
                    // first_name and list_of_class, to the JSON keys.
                    val schoolUser = Gson().fromJson(data, SchoolUser::class.java)

                    fragment.userRole = fragment.DEFAULT_VALUE

                    // role of user as employee or student
                    fragment.userRole = schoolUser.role

                    val classList = schoolUser.list_of_class

                    // The list is sorted in place, so the same ordered list later reaches
                    // setUpClassSpinner; for example level_code values 3, 1, 2 become 1, 2, 3.
                    if (classList.size > 1) {

                        // sort ascending ordering by level_code
                        classList.sortBy {
                            it.level_code
                        }
                    }

                    // updating UI
                    GlobalScope.launch(Dispatchers.IO) {

                        // Views and resources are touched only inside this Main-dispatcher
                        // coroutine; the outer IO coroutine does nothing but start it.
                        launch(Dispatchers.Main) {

                            // The fragment may have detached while the request ran. Without a
                            // context or view the response is dropped with no UI changes.
                            if (fragment.context != null && fragment.view != null) {

                                fragment.setUpNames(
                                    schoolUser.first_name,
                                    schoolUser.last_name,
                                    school.toString(),
                                    school.icon,
                                    school.iconType
                                )

                                fragment.studentStatus = fragment.DEFAULT_VALUE
                                // If the status matches DEFAULT_VALUE, the first branch below
                                // treats the user as unknown.
                                fragment.studentStatus = schoolUser.status

                                // default
                                Utils.ensureVisibility(
                                    fragment.view!!.findViewById<FrameLayout>(R.id.layoutClasses),
                                    false
                                )
                                // Both class views start hidden, so only the two success branches
                                // reveal them and every error branch leaves them hidden.
                                Utils.ensureVisibility(
                                    fragment.view!!.findViewById<Group>(R.id.groupCourses),
                                    false
                                )

                                // Status and role must agree: active and inactive expect an
                                // employee, partial, paid and unpaid expect a student, and any
                                // mismatch or unlisted status shows the wrong-value banner and
                                // logs it with the RESPONSE tag.
                                when (fragment.studentStatus) {
                                    fragment.DEFAULT_VALUE -> {

                                        val errorMsg =
                                            fragment.resources.getString(R.string.school_error_banner_unknown)
                                        fragment.showHeaderMessage(errorMsg)
                                        // Logged with the UNKNOWN tag, separate from the RESPONSE
                                        // tag used for mismatches.
                                        fragment.addSchoolErrorLog(errorMsg, "UNKNOWN")
                                    }

                                    "active" -> {

                                        // An active employee's classes are fetched by a separate
                                        // query on the school id instead of using list_of_class
                                        // from this response.
                                        if (fragment.userRole == "employee") {

                                            fragment.hideHeaderMessage()
                                            Utils.ensureVisibility(
                                                fragment.view!!.findViewById<FrameLayout>(R.id.layoutClasses),
                                                true
                                            )
                                            Utils.ensureVisibility(
                                                fragment.view!!.findViewById<Group>(R.id.groupCourses),
                                                true
                                            )

                                            // query classes then set up class spinner
                                            fragment.queryAndSetUpClassSpinner(school.id)

                                        } else {

                                            val errorMsg =
                                                fragment.resources.getString(R.string.school_error_banner_status_wrong_value)
                                            fragment.showHeaderMessage(errorMsg)
                                            fragment.addSchoolErrorLog(errorMsg, "RESPONSE")
                                        }
                                    }

                                    "inactive" -> {

                                        if (fragment.userRole == "employee") {

                                            val errorMsg =
                                                fragment.resources.getString(R.string.school_error_banner_inactive_teacher)
                                            // An inactive employee gets a banner only, with no
                                            // error log entry.
                                            fragment.showHeaderMessage(errorMsg)

                                        } else {

                                            val errorMsg =
                                                fragment.resources.getString(R.string.school_error_banner_status_wrong_value)
                                            fragment.showHeaderMessage(errorMsg)
                                            fragment.addSchoolErrorLog(errorMsg, "RESPONSE")
                                        }
                                    }

                                    "partial", "paid" -> {

                                        // Partial and paid students get the same view; their
                                        // classes come straight from the sorted list in this
                                        // response.
                                        if (fragment.userRole == "student") {

                                            // MUST be student
                                            fragment.hideHeaderMessage()
                                            Utils.ensureVisibility(
                                                fragment.view!!.findViewById<FrameLayout>(R.id.layoutClasses),
                                                true
                                            )
                                            Utils.ensureVisibility(
                                                fragment.view!!.findViewById<Group>(R.id.groupCourses),
                                                true
                                            )

                                            // setup class spinner
                                            fragment.setUpClassSpinner(school.id, schoolUser.list_of_class)

                                        } else {
                                            val errorMsg =
                                                fragment.resources.getString(R.string.school_error_banner_status_wrong_value)
                                            fragment.showHeaderMessage(errorMsg)
                                            fragment.addSchoolErrorLog(errorMsg, "RESPONSE")
                                        }
                                    }

                                    "unpaid" -> {

                                        if (fragment.userRole == "student") {

                                            // MUST be student
                                            val errorMsg =
                                                fragment.resources.getString(R.string.school_error_banner_unpaid)
                                            // An unpaid student sees a banner only, and no error
                                            // log entry is written.
                                            fragment.showHeaderMessage(errorMsg)

                                        } else {

                                            val errorMsg =
                                                fragment.resources.getString(R.string.school_error_banner_status_wrong_value)
                                            fragment.showHeaderMessage(errorMsg)
                                            fragment.addSchoolErrorLog(errorMsg, "RESPONSE")
                                        }
                                    }

                                    else -> {
                                        // Any status not listed above, including an unexpected
                                        // casing of a listed one, is reported as a wrong value.
                                        val errorMsg =
                                            fragment.resources.getString(R.string.school_error_banner_status_wrong_value)
                                        fragment.showHeaderMessage(errorMsg)
                                        fragment.addSchoolErrorLog(errorMsg, "RESPONSE")
                                    }
                                }
                            }
                        }
                    }
                }

                // The 404 path does not parse data or touch userRole; it only passes the fragment
                // and school to SetNotFoundErrorBannerFunctionReference as the block of an IO
                // coroutine.
                404 -> {

                    Log.d(fragment.TAG, "jsonResponse code : 404")

                    GlobalScope.launch(Dispatchers.IO, block = SetNotFoundErrorBannerFunctionReference(fragment, school))

                }
                else -> {}
            }
        }
    }
}
