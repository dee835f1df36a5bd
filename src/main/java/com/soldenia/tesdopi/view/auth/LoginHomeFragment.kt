/*
 * Shows the login home screen, with Facebook login, a move to phone login and a link to the terms
 * page. A Facebook tap first creates a login-log document through the view model, then starts the
 * Facebook login. The result comes back through onActivityResult into callbackManager, which calls
 * the registered FacebookCallback. On success, handleFacebookAccessToken swaps the Facebook token
 * for a Firebase sign-in: new users are set up in the database and sent to registration, and
 * returning users go through isAuth. Failures and the Facebook id are written into the same
 * login-log document whenever its id is set.
 */
package com.soldenia.tesdopi.view.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue

class LoginHomeFragment : Fragment(), View.OnClickListener {

    /**
     * Tag used by every Log.d call in this fragment.
     */
    val TAG: String = "LoginActivity123"

    /**
     * Scoped to this fragment by ViewModelProvider(this), so userLoginLogDocId and facebookId
     * outlive configuration changes and carry the current login-log document between clicks and
     * callbacks.
     */
    lateinit var viewModel: LoginHomeViewModel

    // auth
    lateinit var auth: FirebaseAuth
    /**
     * Receives the results forwarded from onActivityResult and passes them to the FacebookCallback
     * registered in initFacebookLogInCallback.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var loginManager: LoginManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_home, container, false)
    }

    /**
     * initFacebookLogInCallback must run before setUpButtons, because onClick reads the lateinit
     * viewModel and loginManager, and a click can only arrive once the listeners are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initFacebookLogInCallback()
        setUpButtons()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLoginFacebook -> {
                // create new user login log
                if (viewModel.userLoginLogDocId.isEmpty()) {
                    val userLoginLog = createNewUserLoginLog()
                    viewModel.addUserLoginLog(userLoginLog)
                }

                // logout if already logged in with facebook
                if (this::loginManager.isInitialized) {
                    loginManager.logOut()
                }

                // Log in with Facebook
                val permissions = mutableListOf("public_profile", "email")
                // The outcome arrives later, through onActivityResult and then callbackManager, in
                // onSuccess, onCancel or onError.
                loginManager.logInWithReadPermissions(this, permissions)
            }
            R.id.btnLoginPhone -> {
                val toPhoneLoginFragment =
                    LoginHomeFragmentDirections.actionLoginHomeFragmentToPhoneLoginFragment()
                findNavController().navigate(toPhoneLoginFragment)
            }
            R.id.tvTerms -> {
                val openURL = Intent(Intent.ACTION_VIEW)
                // The terms address comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for it.
                openURL.data = Uri.parse(resources.getString(R.string.tesdopi_terms_and_conditions_url))
                startActivity(openURL)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, none of the Facebook callbacks would ever fire.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The view!! calls hold because this runs from onViewCreated, after onCreateView has returned
     * the inflated layout.
     */
    private fun setUpButtons() {
        // set up buttons
        view!!.findViewById<AppCompatButton>(R.id.btnLoginFacebook).setOnClickListener(this)
        view!!.findViewById<AppCompatButton>(R.id.btnLoginPhone).setOnClickListener(this)
        view!!.findViewById<AppCompatTextView>(R.id.tvTerms).setOnClickListener(this)
    }

    /**
     * Sets up every lateinit field that onClick and the callbacks depend on, then registers one
     * callback that handles all three Facebook outcomes.
     */
    private fun initFacebookLogInCallback() {
        // init LoginHomeViewModel
        viewModel = ViewModelProvider(this).get(LoginHomeViewModel::class.java)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

        // init Facebook callback manager
        callbackManager = CallbackManager.Factory.create()

        // init a LoginManager instance
        loginManager = LoginManager.getInstance()

        // register the Callback with the LoginManager
        loginManager.registerCallback(callbackManager, object :
            FacebookCallback<LoginResult?> {
            override fun onSuccess(loginResult: LoginResult?) {
                Log.d(TAG, "Facebook log in : onSuccess!")
                Toast.makeText(context, "Facebook log in : Success!", Toast.LENGTH_SHORT).show()
                // A null result gives no token to sign in with, so the branch below only records
                // the problem on the login log.
                if (loginResult != null) {
                    Log.d(TAG, "Result: $loginResult")
                    Log.d(TAG, "AcessToken: ${loginResult.accessToken}")
                    handleFacebookAccessToken(loginResult.accessToken)
                } else {
                    Log.d(TAG, "Result is null!")
                    // The id is set only after a Facebook tap created the log, so this check skips
                    // writes to a document that does not exist.
                    if (viewModel.userLoginLogDocId.isNotEmpty()) {
                        val errorData: HashMap<String, Any> = hashMapOf(
                            "errorMessage" to "onSuccess is triggered but result is null"
                        )
                        viewModel.updateUserLoginLog(errorData)
                    }
                }
            }

            override fun onCancel() {
                Log.d(TAG, "Facebook log in : onCancel!")
                Toast.makeText(context, "Facebook log in : Canceled!", Toast.LENGTH_SHORT).show()
            }

            override fun onError(e: FacebookException?) {
                Log.d(TAG, "Facebook log in : onError! reason: ", e)
                if (viewModel.userLoginLogDocId.isNotEmpty()) {
                    val errorData: HashMap<String, Any> = hashMapOf(
                        "errorMessage" to e?.message.toString()
                    )
                    viewModel.updateUserLoginLog(errorData)
                }
                // This matches the exact message text, so only that string gets the #200 toast;
                // any other message, or a null exception, falls to the generic toast.
                when (e?.message) {
                    "Caught exception: (#200) Missing Permissions" -> {
                        Toast.makeText(
                            context,
                            "Facebook log in : Error! ErrorCode: #200",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        Toast.makeText(context, "Facebook log in : onError!", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        })
    }

    // sign-in with facebook
    private fun handleFacebookAccessToken(token: AccessToken) {
        // Stores the token's user id in the view model and on the login log first, so it is
        // recorded even if the Firebase sign-in below fails.
        Log.d(TAG, "handleFacebookAccessToken:" + token)
        // save facebook id
        viewModel.facebookId = token.userId
        if (viewModel.userLoginLogDocId.isNotEmpty()) {
            val facebookData: HashMap<String, Any> = hashMapOf(
                    "facebookId" to viewModel.facebookId
            )
            viewModel.updateUserLoginLog(facebookData)
        }
        // The raw token string becomes a Firebase credential, so the Firebase account is linked to
        // this Facebook login.
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
                .addOnSuccessListener { authResult ->
                    Log.d(TAG, " task is successful!")

                    // additionalUserInfo carries the isNewUser flag that picks between
                    // registration and the normal auth path.
                    val result =  authResult!!.additionalUserInfo!!

                    // A new user goes to registration only after initUserInDatabase succeeds; on
                    // failure the user stays on this screen with a toast.
                    if (result.isNewUser) {
                        Log.d(TAG, "newUser")
                        viewModel.initUserInDatabase()
                        .addOnSuccessListener {
                            viewModel.goToRegister(requireView())


                        }.addOnFailureListener {
                            Toast.makeText(context,
                                    resources.getText(R.string.something_went_wrong),
                                    Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Log.d(TAG, "not newUser")
                        // The sign-in listener can fire after the fragment has lost its view or
                        // context, and then requireContext and requireView would throw.
                        if (context != null && view != null) {
                            viewModel.isAuth(requireContext(), requireView())
                        } else {
                            Toast.makeText(context,
                                    resources.getText(R.string.something_went_wrong_try_again),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                }.addOnFailureListener { e ->
                    Log.d(TAG, " task is not successful!")
                    Log.d(TAG, " error: " + e.message)
                    // A failed Firebase sign-in stores its message on the login log when one
                    // exists, matching what onError does for Facebook failures.
                    if (viewModel.userLoginLogDocId.isNotEmpty()) {
                        val errorData: HashMap<String, Any> = hashMapOf(
                            "errorMessage" to e.message.toString()
                        )
                        viewModel.updateUserLoginLog(errorData)
                    }
                    Toast.makeText(context,
                            resources.getText(R.string.something_went_wrong),
                            Toast.LENGTH_LONG).show()
                }
    }

    /**
     * Builds the field map for a new Firebase-side login log and, as a side effect, reserves that
     * document's id in the view model.
     */
    private fun createNewUserLoginLog():HashMap<String, Any> {
        var newUserLoginLog: HashMap<String, Any>

        // Storing the id here makes userLoginLogDocId non-empty, which blocks a second log on the
        // next tap and enables the later update calls.
        viewModel.userLoginLogDocId = viewModel.getNewUserLoginLogDocRef().id

        val deviceInfoHelper = DeviceInfoHelper()
        // create a new userLoginLog
        newUserLoginLog = hashMapOf(
            "appVersionCode" to deviceInfoHelper.appVersionCode(),
            "appVersionName" to deviceInfoHelper.appVersionName(),
            "appleId" to "",
            "created" to FieldValue.serverTimestamp(),
            "deviceId" to deviceInfoHelper.deviceId(requireContext()),
            "deviceLanguage" to deviceInfoHelper.deviceLanguage(),
            "deviceManufacturer" to deviceInfoHelper.deviceManufacturer(),
            "deviceModel" to deviceInfoHelper.deviceModel(),
            "facebookId" to "",
            "id" to viewModel.userLoginLogDocId,
            "osVersion" to deviceInfoHelper.osVersion(),
            "phoneNumber" to "",
            "platform" to deviceInfoHelper.platform(),
            "type" to "FACEBOOK"
        )

        return newUserLoginLog
    }

}
