/*
 * Drives a phone-number sign-in screen: once the view exists it starts SMS verification for the
 * number from the navigation arguments, writes a login-log document through the activity-scoped
 * view model, and runs a two-minute countdown that leaves the screen when it ends. Sign-in starts
 * from Firebase's verification callback or from the user entering six characters or pressing Done,
 * and each path builds a credential and calls signInWithPhoneAuthCredential. The
 * isEnableNextButton flag is shared by these paths to block a second submission, and failures
 * reset it. On success, new users get a database record and go to registration, while returning
 * users get analytics and crash ids, a default payment status and the view model's isAuth routing.
 */
package com.soldenia.tesdopi.view.auth

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.popup.IncorrectPhoneNumberPopup
import com.soldenia.tesdopi.component.popup.NoInternetConnection
import com.soldenia.tesdopi.component.progress.ProgressDialog
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.helper.StatusBarHeight
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.repository.FirebaseAnalytics
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The fragment is its own click listener, so the back button and the root layout both go through
 * onClick and are told apart by view id.
 */
class ConfirmCodeFragment : Fragment(), View.OnClickListener {
    companion object {
        fun newInstance() = ConfirmCodeFragment()
    }

    /**
     * Created and shown in onCreateView; the verification and sign-in callbacks dismiss it with
     * !!, so it has to exist before sendVerificationCode runs from init.
     */
    var dialog: Dialog? = null
    lateinit var viewModel: ConfirmCodeViewModel
    lateinit var mAuth: FirebaseAuth
    /**
     * Assigned in init after verification has started; the callbacks cancel it, and they run later
     * on the main thread, after init has returned.
     */
    lateinit var timer: CountDownTimer
    /**
     * Cleared when a code is submitted and set back to true when building the credential or
     * signing in fails, so the text watcher and the Done key cannot send the same code twice.
     */
    private var isEnableNextButton = true;
    private val args : ConfirmCodeFragmentArgs by navArgs()
    /**
     * Filled by onCodeSent and read by verifyVerificationCode; while it is still empty, building
     * the credential can throw, and that exception is caught there.
     */
    var mVerificationId = ""
    val TAG = "ConfirmCodeProcess"
    val firebaseAnalytics = FirebaseAnalytics()

    /**
     * Handed to verifyPhoneNumber; these methods report the outcome of the SMS request and of
     * automatic code retrieval.
     */
    private val mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
            val code = phoneAuthCredential.smsCode
            Log.d(TAG, "onVerificationCompleted")

            // With an SMS code, the code is put in the field and goes through the same credential
            // path as manual entry; without one, the ready credential is signed in directly.
            if (code != null) {
                Log.d(TAG, "code != null")

                // Cleared before setText because setText fires the TextWatcher, and a
                // six-character code would otherwise call handleValidCode and submit a second
                // time.
                isEnableNextButton = false
                val editText = requireView().findViewById<EditText>(R.id.editTextCode)
                editText?.setText(code)
                verifyVerificationCode(code)

                dialog!!.dismiss()
            }
            else {
                Log.d(TAG, "code == null")

                signInWithPhoneAuthCredential(phoneAuthCredential)
            }
        }

        override fun onVerificationFailed(e: FirebaseException) {
            Log.d(TAG, "onVerificationFailed")
            Log.d(TAG, "error: $e")

            // An empty userLoginLogDocId means no log document was created, so no update is sent.
            if (viewModel.userLoginLogDocId.isNotEmpty()) {
                val data = hashMapOf<String, Any>(
                    "hasSentSMS" to false,
                    "errorMessage" to e.message.toString(),
                )
                viewModel.updateUserLoginLog(data)
            }

            dialog!!.dismiss()
            // Cancelling stops the countdown from navigating away while the error popup is
            // showing.
            timer.cancel()

            // The kind of failure is chosen by exact match on the exception message, so any other
            // wording falls through to the generic popup in the last branch.
            if (e.message.toString() == "A network error (such as timeout, interrupted connection or unreachable host) has occurred.") {
                val noInternetConnection = NoInternetConnection(context!!, requireView())
                noInternetConnection.show()
            }
            else if (e.message.toString() == "We have blocked all requests from this device due to unusual activity. Try again later.") {
                IncorrectPhoneNumberPopup(context!!, e.message.toString(), resources.getString(R.string._okay), requireView()).show()
            }
            else {
                IncorrectPhoneNumberPopup(context!!, null, null, requireView()).show()
            }
        }

        override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
            super.onCodeSent(s, forceResendingToken)
            // Kept for verifyVerificationCode; the SMS has been sent, so the progress dialog is
            // closed.
            mVerificationId = s
            dialog!!.dismiss()
            Log.d(TAG, "onCodeSent!")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mAuth = FirebaseAuth.getInstance()

        // Makes the window resize when the soft keyboard opens.
        activity?.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Shown before the layout is inflated and kept up until a verification or sign-in callback
        // dismisses it.
        dialog = ProgressDialog.progressDialog(requireContext())
        dialog!!.show()

        return inflater.inflate(R.layout.fragment_confirm_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * Submits as soon as the trimmed text is six characters long: typing the sixth digit of
     * "123456" calls handleValidCode, while "12345 " trims to five and does nothing.
     */
    private fun autoSubmit() {
        requireView().findViewById<EditText>(R.id.editTextCode).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {

            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {

                // The text is read back from the field instead of charSequence, so it matches what
                // handleValidCode reads next.
                val value = requireView().findViewById<EditText>(R.id.editTextCode).text.toString()
                if (value.trim().length == 6 && isEnableNextButton) {
                    handleValidCode()
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    fun init() {
        // Activity scope lets userLoginLogDocId, set in createNewUserLoginLog, outlive this
        // fragment and be reached from other screens using the same view model.
        viewModel = ViewModelProvider(requireActivity()).get(ConfirmCodeViewModel::class.java)

        handleMarginHeader()

        autoSubmit()

        val mobile = args.phoneNumber
        // Verification starts before the timer is built; the timer still exists before any
        // callback can run, because the callbacks are delivered after init returns.
        sendVerificationCode(mobile)

        val editText = requireView().findViewById<EditText>(R.id.editTextCode)
        editText.isSelected = true

        // The number arrives without a leading zero: "12345678" is shown as "012345678" and sent
        // to Firebase as "+85512345678".
        requireView().findViewById<TextView>(R.id.tvPhone).text = "0$mobile"

        requireView().findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.layoutMain).setOnClickListener(this)

        // 120000 ms in total with 1000 ms ticks, so the label updates about once a second for two
        // minutes.
        timer = object: CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: millisUntilFinished 95000 gives 95 seconds, so minute 1 and second 35,
                // shown as "01: 35".
                val minute = ((millisUntilFinished / 1000) / 60).toInt()
                val second = ((millisUntilFinished / 1000) % 60).toInt()

                val currentTime = String.format(Locale.getDefault(), "%02d: %02d", minute, second)
                requireView().findViewById<TextView>(R.id.tvInfo).text = "${resources.getString(R.string.CON_description_two)} ${currentTime}"
            }

            // When the countdown runs out, the user is taken back to the previous screen.
            override fun onFinish() {
                timer.cancel()
                findNavController().navigateUp()
            }
        }
        timer.start()

        handleClickDoneKeyboard()
    }

    private fun sendVerificationCode(mobile: String) {
        Log.d(TAG, "sendVerificationCode")

        // The log document id is taken before verification starts, so every callback already finds
        // userLoginLogDocId set.
        val data = createNewUserLoginLog(mobile)
        viewModel.addUserLoginLog(data)

        // Automatic retrieval waits 60 seconds, half the length of the on-screen countdown.
        val mOptions = PhoneAuthOptions
            .newBuilder(mAuth)
            .setActivity(requireActivity())
            .setPhoneNumber("+855$mobile")
            .setTimeout(60L, TimeUnit.SECONDS)
            .setCallbacks(mCallbacks)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(mOptions)
    }

    private fun verifyVerificationCode(code: String) {
        Log.d(TAG, "verifyVerificationCode")
        try {
            // Builds a credential from the stored verification id and the typed code; a failure
            // here re-enables submission and marks the field with an error.
            val credential = PhoneAuthProvider.getCredential(mVerificationId, code)
            signInWithPhoneAuthCredential(credential)
        }
        catch (e: IllegalArgumentException) {
            Log.d(TAG, "error creating credential! reason: ${e.message}")
            isEnableNextButton = true
            requireView().findViewById<EditText>(R.id.editTextCode)?.error = resources.getString(R.string.something_went_wrong_try_again)
            requireView().findViewById<EditText>(R.id.editTextCode).requestFocus()
        }
    }

    /**
     * Signs the credential in; the success branch routes new and returning users, and the failure
     * branch sets an error on the field by message text.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        Log.d(TAG, "signInWithPhoneAuthCredential")
        mAuth
            .signInWithCredential(credential)
            .addOnSuccessListener(object : OnSuccessListener<AuthResult?> {
                override fun onSuccess(result: AuthResult?) {
                    Log.d(TAG, " task is successful!")

                    // Marks in the log that the SMS was sent and stores the code; a null smsCode
                    // is stored as the text "null".
                    if (viewModel.userLoginLogDocId.isNotEmpty()) {
                        val data = hashMapOf<String, Any>(
                            "hasSentSMS" to true,
                            "SMSCode" to credential.smsCode.toString(),
                        )
                        viewModel.updateUserLoginLog(data)
                    }

                    dialog!!.dismiss()
                    timer.cancel()
                    // The log update, dialog dismissal and timer cancel run even if the fragment
                    // has left the screen; only the view-dependent routing below is skipped.
                    if (view == null) return

                    val isNewUser =
                        result!!.additionalUserInfo!!.isNewUser // to check if response is new login user or existing user
                    if (isNewUser) {
                        Log.d(TAG, "newUser")
                        timer.cancel()

                        // A new account gets a user record first, and the app moves on to
                        // registration only after that write succeeds; if it fails, a toast is
                        // shown and the screen goes back.
                        viewModel
                            .initUserInDatabase()
                            .addOnSuccessListener(object : OnSuccessListener<Void?> {
                                override fun onSuccess(v: Void?) {
                                    if (view == null) return
                                    viewModel.goToRegister(requireView())
                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(it: Exception) {
                                    if (view == null) return
                                    Toast.makeText(
                                        requireContext(),
                                        resources.getText(R.string.something_went_wrong_try_again),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    findNavController().navigateUp()
                                }
                            })
                    } else {
                        Log.d(TAG, "not newUser")

                        // Tags analytics and crash reports with the signed-in uid before the
                        // payment status is set and routing begins.
                        firebaseAnalytics.setUserId(mAuth.uid!!)
                        FirebaseCrashlytics.getInstance().setUserId(mAuth.uid!!)
                        setUpUserPaymentStatus()

                        timer.cancel()
                        // Hands the activity and this fragment's view to the view model, which
                        // decides where a returning user goes.
                        viewModel.isAuth(requireActivity(), this@ConfirmCodeFragment.requireView())
                    }
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(task: Exception) {
                    Log.d(TAG, " task is not successful!")
                    Log.d(TAG, " error: ${task.message}")

                    dialog!!.dismiss()
                    isEnableNextButton = true
                    // isEnableNextButton is already true again here, so the user can type another
                    // code whatever the message below.
                    if (view == null) return

                    when (task.message.toString()) {
                        "The sms code has expired. Please re-send the verification code to try again." -> {
                            // An expired code is only logged: no error is set on the field and no
                            // log update is sent.
                            Log.d(TAG, "*** false alarm! sms code expired *** (wait a bit it might work)")
                        }
                        "An error occurred during authentication using the PhoneAuthCredential. Please retry authentication." -> {
                            Log.d(TAG, "error authenticating! plz try again!")

                            if (viewModel.userLoginLogDocId.isNotEmpty()) {
                                val data = hashMapOf<String, Any>(
                                    "errorMessage" to task.message.toString(),
                                )
                                viewModel.updateUserLoginLog(data)
                            }

                            requireView().findViewById<EditText>(R.id.editTextCode)?.error =
                                resources.getString(R.string.something_went_wrong_try_again)
                            requireView().findViewById<EditText>(R.id.editTextCode).requestFocus()
                        }
                        "The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code " +
                                "provided by the user." -> {
                            Log.d(TAG, "sms code invalid")

                            if (viewModel.userLoginLogDocId.isNotEmpty()) {
                                val data = hashMapOf<String, Any>(
                                    "errorMessage" to task.message.toString(),
                                )
                                viewModel.updateUserLoginLog(data)
                            }

                            // Unlike the other branches, this text is a literal and not a string
                            // resource.
                            requireView().findViewById<EditText>(R.id.editTextCode)?.error =
                                "Enter incorrect code"
                            requireView().findViewById<EditText>(R.id.editTextCode).requestFocus()
                        }
                        else -> {
                            Log.d(TAG, "unknown error!")

                            if (viewModel.userLoginLogDocId.isNotEmpty()) {
                                val data = hashMapOf<String, Any>(
                                    "errorMessage" to task.message.toString(),
                                )
                                viewModel.updateUserLoginLog(data)
                            }

                            requireView().findViewById<EditText>(R.id.editTextCode)?.error =
                                resources.getString(R.string.something_went_wrong_try_again)
                            requireView().findViewById<EditText>(R.id.editTextCode).requestFocus()
                        }
                    }

                }
            })
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btnBack -> {
                timer.cancel()
                v.findNavController().navigateUp()
            }
            // Tapping the background closes the keyboard.
            R.id.layoutMain -> {
                Utils.hideSoftKeyBoard(requireContext(), v)
            }
        }
    }

    /**
     * Only input shorter than six trimmed characters is rejected, so a longer value entered with
     * the Done key is submitted as it is.
     */
    private fun handleValidCode() {
        val value = requireView().findViewById<EditText>(R.id.editTextCode).text.toString()
        if (value.trim().isEmpty() || value.trim().length < 6) {
            requireView().findViewById<EditText>(R.id.editTextCode).error = "Code should be 6 digits long!"
            requireView().findViewById<EditText>(R.id.editTextCode).requestFocus()
        }
        else {
            // Closes the keyboard before the sign-in request starts.
            val imm = getContext()?.getSystemService(Context.INPUT_METHOD_SERVICE)!! as InputMethodManager
            imm.hideSoftInputFromWindow(getView()?.getWindowToken(), 0)
            isEnableNextButton = false
            verifyVerificationCode(value.trim())
        }
    }

    private fun handleClickDoneKeyboard() {
        requireView().findViewById<EditText>(R.id.editTextCode).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionID: Int, keyEvent: KeyEvent?): Boolean {
                // The Done action returns true even when submission is blocked, so the keyboard's
                // default Done handling never runs for this field.
                if (actionID == EditorInfo.IME_ACTION_DONE) {
                    if (isEnableNextButton) {
                        handleValidCode()
                    }
                    return true
                }

                return false
            }
        })

    }

    private fun handleMarginHeader() {
        // Moves the header down by the status bar height so it sits below the status bar.
        val statusBarHeight = StatusBarHeight(resources).statusBarHeight()
        val params = requireView().findViewById<RelativeLayout>(R.id.confirmCodeHeader).layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = statusBarHeight
        requireView().findViewById<RelativeLayout>(R.id.confirmCodeHeader).layoutParams = params
    }

    private fun createNewUserLoginLog(mobile: String): HashMap<String, Any> {
        // As a side effect, the new document id is stored on the view model before the map is
        // built, so the "id" field and later updateUserLoginLog calls use the same document.
        val docRef = viewModel.getNewUserLoginLogDocRef()
        viewModel.userLoginLogDocId = docRef.id

        // "hasSentSMS" starts as false and is later set by onVerificationFailed or by a successful
        // sign-in; the empty social-id fields mark this as a "PHONE" login.
        val userLoginLog = hashMapOf<String, Any>(
            "appVersionCode" to DeviceInfoHelper().appVersionCode(),
            "appVersionName" to DeviceInfoHelper().appVersionName(),
            "appleId" to "",
            "created" to FieldValue.serverTimestamp(),
            "deviceId" to DeviceInfoHelper().deviceId(requireContext()),
            "deviceLanguage" to DeviceInfoHelper().deviceLanguage(),
            "deviceManufacturer" to DeviceInfoHelper().deviceManufacturer(),
            "deviceModel" to DeviceInfoHelper().deviceModel(),
            "facebookId" to "",
            "hasSentSMS" to false,
            "id" to viewModel.userLoginLogDocId,
            "osVersion" to DeviceInfoHelper().osVersion(),
            "phoneNumber" to "+855$mobile",
            "platform" to DeviceInfoHelper().platform(),
            "type" to "PHONE",
        )

        return userLoginLog
    }

    /**
     * Writes "free" only when the stored payment status is missing or empty, so an existing status
     * is kept; apply saves in the background.
     */
    internal fun setUpUserPaymentStatus() {
        Log.d(TAG, "Context is null: ${getContext() == null}")
        val sharedPreference: SharedPreferences = getContext()!!.getSharedPreferences("SP_USER_INFO", Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        val id = sharedPreference.getString("USER_INFO_USER_PAYMENT_STATUS", "")

        if (id == "") {
            editor.putString("USER_INFO_USER_PAYMENT_STATUS", "free")
            editor.apply()
        }
    }
}
