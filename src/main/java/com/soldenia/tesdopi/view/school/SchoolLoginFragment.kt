/*
 * Lets a user pick a school from a two-column grid and sign in as one of its students, then
 * records that student under the user and navigates on. The view model's user stream drives the
 * screen: the first emission sets a role-based school filter and starts observing schools, and
 * later emissions only swap the filter. Picking a school opens the login sheet, whose submit shows
 * a loading popup, fetches the school's API URL and authorization, posts the ID and passcode, and
 * parses the JSON reply. A good reply is checked against the UIDs passed in the arguments and
 * against existing owner records before the student and ownership are added and made active. Every
 * failure path ends in showError.
 */
package com.soldenia.tesdopi.view.school

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.bottomsheet.school.StudentLoginBottomSheetDialog
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.component.popup.LoadingPopup
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.api.ApiRequest
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.School
import com.soldenia.tesdopi.model.SchoolUser
import com.soldenia.tesdopi.model.StringHashSet
import com.soldenia.tesdopi.model.UserStudentOwner
import com.soldenia.tesdopi.repository.FacebookAnalytics
import com.google.gson.Gson
import java.io.IOException
import java.util.HashMap
import kotlinx.android.synthetic.main.fragment_school_login.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The school adapter calls back through onSchoolClick and the login sheet through
 * onUserInputSubmitted, so this fragment is the listener for both.
 */
class SchoolLoginFragment : BaseFragment(), SchoolAdapter.SchoolAdapterListener,
    StudentLoginBottomSheetDialog.StudentLoginBottomSheetDialogListener {
    internal val TAG = "SchoolLoginFragment"
    /**
     * Shown when the student API answers with code 404.
     */
    private val msgStudentNotExist = "Student ID ឬ Passcode នេះមិនត្រឹមត្រូវទេ! " +
            "សូមពិនិត្យមើលម្តងទៀត ឬ ទាក់ទងទៅសាលារៀនរបស់អ្នក។"
    /**
     * Shown when the returned UID is already in the argument set, or its owner record belongs to
     * the current user.
     */
    private val msgAlreadyLogIn = "ប្អូនបានប្រើគណនីនេះដើម្បីចូលរៀនរួចម្តងហើយ។ " +
            "សូមទៅកន្លែងប្តូរគណនី ដើម្បីប្តូរប្រើគណនីថ្មី។"
    private val msgSomethingWentWrong = "មានបញ្ហាបច្ចេកទេស! សូមព្យាយាមម្ដងទៀត!"
    /**
     * Shown when a 200 reply has an empty uuid or a role other than "employee" or "student".
     */
    private val msgErrorInfo = "មានបញ្ហាបច្ចេកទេស! សូមទាក់ទងខាងសាលា!"

    internal lateinit var viewModel: SchoolLoginViewModel
    /**
     * Created on the first school click and reused afterwards; other members check isInitialized
     * before touching it.
     */
    lateinit var logInBottomSheet: StudentLoginBottomSheetDialog

    /**
     * Created on the first submit; showError and the success path read it without checking, so
     * they rely on onUserInputSubmitted having run first.
     */
    internal lateinit var loadingPopup: LoadingPopup

    companion object {
        @JvmStatic
        fun newInstance() = SchoolLoginFragment()
    }

    override fun getMainLayoutResourceId(): Int {
        return R.layout.fragment_school_login
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onSchoolClick() {
        if (!::logInBottomSheet.isInitialized) logInBottomSheet =
            StudentLoginBottomSheetDialog(this)

        logInBottomSheet.let {
            // The visibility check stops a second show while the sheet is already open.
            if (!it.isVisible) {
                // The sheet goes on the activity's fragment manager, so the fragment's context
                // must be a FragmentActivity.
                val mFragmentActivity = context as FragmentActivity

                it.show(
                    mFragmentActivity.supportFragmentManager,
                    "StudentLogin"
                )
            }
        }
    }

    override fun onUserInputSubmitted(studentId: String, passcode: String) {
        // An existing popup is shown again only when hidden, so repeated submits don't stack it.
        if (::loadingPopup.isInitialized) {
            if (!loadingPopup.isShowing) loadingPopup.show()
        } else {
            loadingPopup = LoadingPopup(requireContext())
            loadingPopup.show()
        }

        requestStudentAuthentication(studentId, passcode)
    }

    /**
     * Returns an empty set when there are no arguments, otherwise the set from the navigation
     * args.
     */
    internal fun getStudentUidSet(): StringHashSet {
        var studentSet = StringHashSet()

        arguments?.let {
            it.run { studentSet = SchoolLoginFragmentArgs.fromBundle(it).studentUidSet }
        }

        return studentSet
    }

    private fun init() {
        viewModel = ViewModelProvider(this).get(SchoolLoginViewModel::class.java)
        // Each user emission refreshes coin and avatar; the view model's listening flag chooses
        // between first setup and a filter update.
        viewModel.getUser().observe(viewLifecycleOwner, Observer { user ->
            updateUserCoin(user.totalCoin.toString())
            updateUserAvatar(user.avatar, user.isPremium)
            if (viewModel.getHasStartListening()) updateSchoolData(user.role)
            else initSchoolData(user.role)
        })
    }

    private fun initSchoolData(role: Int) {
        viewModel.setUpFilter(getSchoolFilter(role))
        // Each school list emission rebuilds the grid through setUpSchools.
        viewModel.getSchool().observe(viewLifecycleOwner, Observer { schools -> setUpSchools(schools) })
    }

    private fun updateSchoolData(role: Int) {
        viewModel.updateFilter(getSchoolFilter(role))
    }

    /**
     * The filter restricts schools by the user's role and orders them by "rank".
     */
    private fun getSchoolFilter(role: Int): QueryFilter {
        return QueryFilter().apply {
            checkUserRole(role)
            orderBy("rank")
        }
    }

    private fun setUpSchools(list: List<School>) {
        // Each call installs a new two-column layout and a new adapter over the given list.
        requireView().recyclerView.layoutManager = GridLayoutManager(context, 2)
        requireView().recyclerView.adapter = SchoolAdapter(requireContext(), list, this)
    }

    private fun requestStudentAuthentication(uuid: String, passCode: String) {
        Log.d(TAG, "requestStudentAuthentication")

        val failureAction = generateFailureAction()
        val responseAction = generateResponseAction()
        val apiRequest = ApiRequest()
        // The school ID comes from the current adapter's selection; the cast needs setUpSchools to
        // have run.
        val schoolAdapter = (requireView().recyclerView.adapter as SchoolAdapter)
        val schoolId = schoolAdapter.getSelectedSchool().id

        viewModel.getSchoolApiUrl(schoolId)
            .addOnCompleteListener { task ->
                Log.d(TAG, "getSchoolApiUrl: completed! result: $task")
                // A missing "code" counts as 0, which takes the error branch.
                val code = task.result["code"] ?: 0

                if (code == 200) {
                    Log.d(TAG, "getSchoolApiUrl: success! result: $task")
                    val authorization = task.result["authorization"]?.toString() ?: ""
                    val severUrl = task.result["severUrl"]?.toString() ?: ""

                    // Both values must be non-empty or no request is posted and the generic error
                    // is shown.
                    if (authorization.isNotEmpty() && severUrl.isNotEmpty())
                        apiRequest.post(
                            uuid,
                            passCode,
                            severUrl,
                            authorization,
                            responseAction,
                            failureAction
                        )
                    else showError(msgSomethingWentWrong)
                } else {
                    val message = task.result["message"] ?: ""
                    Log.d(TAG, "getSchoolApiUrl: error! code: $code, message: $message")

                    // On a non-200 result, the connectivity check picks between the generic
                    // message and the no-internet string.
                    InternetConnectionHelper.hasInternetConnection().subscribe { result ->
                        if (result) showError(msgSomethingWentWrong)
                        else showError(requireContext().getString(R.string.no_internet))
                    }
                }
            }
    }

    /**
     * Handed to ApiRequest.post for an IOException; it shows the generic error and logs the
     * exception.
     */
    private fun generateFailureAction(): (e: IOException) -> Unit {
        return { exception ->
            showError(msgSomethingWentWrong)
            Log.w(TAG, "error getting student info! :")
            Log.w(TAG, exception)
        }
    }

    private fun generateResponseAction(): (response: Response) -> Unit {
        return { response: Response ->
            response.body?.let {
                // The body is read once into a JSON object; a body that is not JSON or has no
                // "code" shows the generic error.
                val jsonObject = try {
                    // The body is consumed by string(), so it can be read only here.
                    JSONObject(it.string())
                } catch (e: JSONException) {
                    Log.w(TAG, "error parsing student info! ", e)
                    showError(msgSomethingWentWrong)
                    return@let
                }
                Log.d(TAG, "Response Code: " + jsonObject.optInt("code"))
                Log.d(TAG, "Response Description: " + jsonObject.optString("description"))

                when (jsonObject.optInt("code")) {
                    200 -> {
                        // "data" holds a JSON string that Gson maps onto SchoolUser.
                        val jsonData = jsonObject.getString("data")
                        val schoolUser = Gson().fromJson(jsonData, SchoolUser::class.java)

                        if (schoolUser.uuid.isNotEmpty() && (schoolUser.role == "employee" || schoolUser.role == "student")) {
                            // A UID already in the argument set is rejected at once, without
                            // querying owners.
                            if (getStudentUidSet().contains(schoolUser.uuid)) showError(
                                msgAlreadyLogIn
                            )
                            else viewModel.getStudentOwner(schoolUser.uuid)
                                .addOnSuccessListener {

                                    // No owner records means the student is free: it is added for
                                    // this user and an analytics event is logged with the type
                                    // "WEG".
                                    if (it.isEmpty) {
                                        addUserStudentAndOwnership(schoolUser)

                                        FacebookAnalytics(requireContext()).logStudentTypeEvent("WEG")
                                    } else for (document in it) {
                                        val userStudentOwner =
                                            document.toObject(UserStudentOwner::class.java)
                                        if (userStudentOwner.userId == viewModel.userId) showError(
                                            msgAlreadyLogIn
                                        )
                                        else showError(getAlreadyInUsed(userStudentOwner))
                                    }
                                }
                                .addOnFailureListener {
                                    Log.w(TAG, "error requesting student owner! ", it)
                                    showError(msgSomethingWentWrong)
                                }
                        } else showError(msgErrorInfo)
                    }
                    404 -> showError(msgStudentNotExist)
                    else -> showError(msgSomethingWentWrong)
                }
            }
        }
    }

    internal fun addUserStudentAndOwnership(schoolUser: SchoolUser) {
        val schoolAdapter = (requireView().recyclerView.adapter as SchoolAdapter)
        val school = schoolAdapter.getSelectedSchool()
        // The first class in the list becomes the active class, e.g. classes [A, B] give A's
        // class_id; an empty list gives "".
        val activeClass = if (schoolUser.list_of_class.size != 0)
            schoolUser.list_of_class[0].class_id
        else ""

        val userStudent = createUserStudent(
            schoolUser.first_name,
            schoolUser.last_name,
            schoolUser.uuid,
            school.id,
            school.schoolIdUi,
            activeClass
        )

        // The map's "id" entry, as a string, keys both this add and the later active-student
        // update.
        viewModel.addUserStudentAndOwnership(
            userStudent["id"].toString(),
            userStudent,
            schoolUser.list_of_class
        ).addOnSuccessListener {
            Log.d(TAG, "Firestore - Add User Student and User Student Owner: Success!")
            // The active student is set only after the add succeeds. The popup and sheet are
            // closed and navigation returns to the school screen only after both steps succeed.
            viewModel.updateActiveStudent(userStudent["id"].toString())
                .addOnSuccessListener {
                    Log.d(TAG, "Firestore - Update Active Student: Success!")
                    if (loadingPopup.isShowing) loadingPopup.dismiss()
                    if (::logInBottomSheet.isInitialized && logInBottomSheet.isVisible) logInBottomSheet.dismiss()
                    findNavController().navigate(R.id.action_schoolLoginFragment_to_schoolFragment)
                }
                .addOnFailureListener {
                    Log.d(TAG, "Firestore - Update Active Student: Failed!")
                    showError(msgSomethingWentWrong)
                }
        }.addOnFailureListener {
            Log.d(TAG, "Firestore - Add User Student and User Student Owner: Failed!")
            showError(msgSomethingWentWrong)
        }
    }

    internal fun showError(message: String) {
        // The popup is dismissed on the calling thread. The message is then posted to the sheet on
        // the main dispatcher, so callers on any thread can use showError.
        if (loadingPopup.isShowing) loadingPopup.dismiss()

        GlobalScope.launch(Dispatchers.IO) {
            launch(Dispatchers.Main) {
                if (::logInBottomSheet.isInitialized) logInBottomSheet.showErrorMessage(message)
            }
        }
    }

    private fun createUserStudent(
        firstName: String,
        lastName: String,
        studentUid: String,
        schoolId: String,
        schoolIdUi: String,
        activeClassId: String
    ): HashMap<String, Any> {
        // "id" is whatever getNewUserStudentDocRef returns; the other values come from the login
        // reply and the selected school.
        return hashMapOf(
            "id" to viewModel.getNewUserStudentDocRef(),
            "schoolId" to schoolId,
            "schoolIdUi" to schoolIdUi,
            "firstName" to firstName,
            "lastName" to lastName,
            "studentUid" to studentUid,
            "activeClassId" to activeClassId
        )
    }

    internal fun getAlreadyInUsed(userStudentOwner: UserStudentOwner): String {
        // A phone number takes precedence over facebookId. The first four and last three
        // characters are kept and the middle is replaced by X's, e.g. "012345678" gives "0123" +
        // "XX" + "678" = "0123XX678". Both other branches build the same text, with the last name
        // replaced by one X per character ("Sok" gives "XXX") followed by the first name.
        return if (userStudentOwner.phoneNumber.isNotEmpty()) {
            // Keep the first four and last three digits, mask the rest with X
            val phone = userStudentOwner.phoneNumber.substring(0, 4) +
                    "X".repeat(userStudentOwner.phoneNumber.substring(4, userStudentOwner.phoneNumber.length - 3).length) +
                    userStudentOwner.phoneNumber.substring(
                        (userStudentOwner.phoneNumber.length - 3).coerceAtLeast(
                            0
                        )
                    )

            "គណនីនេះត្រូវបានប្រើដោយអ្នកប្រើប្រាស់ដែលមានលេខទូរស័ព្ទ ${phone}។ " +
                    "សូមទាក់ទងទៅសាលារបស់ប្អូន!"
        } else if (userStudentOwner.facebookId.isNotEmpty()) {
            "គណនីនេះត្រូវបានប្រើដោយអ្នកប្រើប្រាស់ " +
                    "X".repeat(userStudentOwner.lastName.length) + " " + userStudentOwner.firstName + "។ " +
                    "សូមទាក់ទងទៅសាលារបស់ប្អូន!"
        } else {
            "គណនីនេះត្រូវបានប្រើដោយអ្នកប្រើប្រាស់ " +
                    "X".repeat(userStudentOwner.lastName.length) + " " + userStudentOwner.firstName + "។ " +
                    "សូមទាក់ទងទៅសាលារបស់ប្អូន!"
        }
    }
}
