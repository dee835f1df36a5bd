/*
 * Registers a new user from a form. The avatar name arrives as a navigation argument, and the
 * birth year and grade come back through popup callbacks. The submit button validates the fields,
 * then hands a profile map and a device record to RegisterViewModel. After that it tags analytics
 * and crash reports with the signed-in user's id, seeds local preferences with zero coins, the
 * chosen grade and a "free" status, and logs matching events. init must run only once the view
 * exists, since every lookup goes through requireView.
 */
package com.soldenia.tesdopi.view.auth

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.popup.BirthDatePopup
import com.soldenia.tesdopi.component.popup.ChooseGradePopup
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.StatusBarHeight
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.UserDevices
import com.soldenia.tesdopi.repository.FacebookAnalytics
import com.soldenia.tesdopi.repository.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics

class RegisterFragment : Fragment(), View.OnClickListener, BirthDatePopup.SelectYearListener,
    ChooseGradePopup.SelectGradeValueListener {
    private lateinit var mAuth: FirebaseAuth
    private lateinit var viewModel: RegisterViewModel
    val locale = LocaleHelper.getInstance()

    /**
     * Set once from the navigation argument in init, and later written into the profile as
     * "avatar".
     */
    private var avatarName: String? = null
    /**
     * gradeId and gradeNumber are filled only by onSelectGradeValue; a null gradeNumber means no
     * grade was picked, and it blocks submission.
     */
    private var gradeId: String? = null
    private var gradeNumber: Int? = null
    val args: RegisterFragmentArgs by navArgs()
    private val firebaseAnalytics = FirebaseAnalytics()

    companion object {
        fun newInstance() = RegisterFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init() {
        mAuth = FirebaseAuth.getInstance()
        viewModel = ViewModelProvider(this).get(RegisterViewModel::class.java)

        handleMarginHeader()

        requireView().findViewById<AppCompatButton>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.editBirthDate).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.editGrade).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.registerLayout).setOnClickListener(this)

        avatarName = args.avatarName
        // getIdentifier maps the name to a drawable id in this package, so "avatar_3" resolves to
        // the drawable of that name; an unknown name gives 0.
        requireView().findViewById<ImageView>(R.id.imgAvatar)
            .setImageResource(resources.getIdentifier(avatarName, "drawable", requireActivity().packageName))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                findNavController().navigateUp()
                Utils.hideSoftKeyBoard(requireActivity(), requireView())
            }
            R.id.btnSubmit -> {
                addNewUser()
            }
            // Tapping the background only hides the keyboard.
            R.id.registerLayout -> {
                Utils.hideSoftKeyBoard(requireActivity(), requireView())
            }
            R.id.editGrade -> {
                Utils.hideSoftKeyBoard(requireActivity(), requireView())
                // Both popups get this fragment as their listener, so the choices return through
                // onSelectGradeValue and onSelectYear.
                ChooseGradePopup(requireContext(), this).show()
            }
            R.id.editBirthDate -> {
                Utils.hideSoftKeyBoard(requireActivity(), requireView())
                BirthDatePopup(requireContext(), this).show()
            }
        }
    }

    private fun addNewUser() {
        val firstName = requireView().findViewById<EditText>(R.id.editFirstName).text.toString().trim()
        val lastName = requireView().findViewById<EditText>(R.id.editLastName).text.toString().trim()
        val birthdate = requireView().findViewById<EditText>(R.id.editBirthDate).text.toString().trim()

        val data = hashMapOf<String, Any>()

        // The device record is built before the field checks. A signed-in user is required here,
        // because mAuth.uid!! throws otherwise, even when a form field is still empty.
        val userDevice = UserDevices()
        userDevice.appLanguage = DeviceInfoHelper().appLanguage()
        userDevice.appVersionCode = DeviceInfoHelper().appVersionCode()!!.toInt()
        userDevice.appVersionName = DeviceInfoHelper().appVersionName()
        userDevice.deviceId = DeviceInfoHelper().deviceId(requireActivity())
        // The one native-script language name compared here is stored as the code "km"; any other
        // value is stored as returned.
        userDevice.deviceLanguage = if (DeviceInfoHelper().deviceLanguage() == "ខ្មែរ") "km" else DeviceInfoHelper().deviceLanguage()
        userDevice.deviceManufacturer = DeviceInfoHelper().deviceManufacturer()
        userDevice.deviceModel = DeviceInfoHelper().deviceModel()
        userDevice.osVersion = DeviceInfoHelper().osVersion()
        userDevice.platform = DeviceInfoHelper().platform()
        userDevice.userId = mAuth.uid!!

        // The checks run in form order and stop at the first empty field, so each tap shows only
        // one error.
        if (firstName.isEmpty()) {
            requireView().findViewById<EditText>(R.id.editFirstName).error =
                "Input your first-name!"
            return
        } else if (lastName.isEmpty()) {
            requireView().findViewById<EditText>(R.id.editLastName).error =
                "Input your last-name!"
            return
        } else if (birthdate.isEmpty()) {
            requireView().findViewById<EditText>(R.id.editBirthDate).error =
                "Input your birth of date!"
            return
        } else if (gradeNumber == null) {
            requireView().findViewById<EditText>(R.id.editGrade).error =
                "Input your grade!"
            return
        }
        data["firstName"] = firstName
        data["lastName"] = lastName
        data["grade"] = gradeNumber ?: 0
        // toInt throws NumberFormatException unless the text is a whole number, as a year set by
        // onSelectYear would be.
        data["birthDate"] = birthdate.toInt()
        data["id"] = mAuth.uid!!
        data["avatar"] = avatarName.toString()
        data["avatarType"] = "png"
        data["levelId"] = gradeId.toString()
        data["isPremium"] = false
        data["isTrial"] = false

        // No result of this call is checked before the ids, preferences and events below are
        // written.
        viewModel.addUserToFirestore(requireContext(), data, userDevice)
        firebaseAnalytics.setUserId(mAuth.uid!!)
        FirebaseCrashlytics.getInstance().setUserId(mAuth.uid!!)

        // These edits are committed together by apply at the end of the block, which writes them
        // to disk in the background.
        val userCoin = requireContext().getSharedPreferences("SP_USER_INFO", Context.MODE_PRIVATE).edit()
        userCoin.putInt("USER_INFO_USER_TOTAL_COIN", 0)
        userCoin.putInt("USER_INFO_USER_GRADE", gradeNumber!!)
        // The cast holds because the grade entry was set from the non-null Int gradeNumber.
        firebaseAnalytics.updateGradeUserProperty(data["grade"] as Int)
        userCoin.putString("USER_INFO_USER_PAYMENT_STATUS", "free")
        firebaseAnalytics.updateUserPaymentStatusUserProperty("free")
        userCoin.apply()
        // facebook analytics event
        FacebookAnalytics(requireContext()).apply {
            logUserPaymentStatusEvent("free", mAuth.uid!!)
            logUpdateCoinEvent(0, mAuth.uid!!)
            logStudentTypeEvent("non-WEG")
        }
    }

    override fun onSelectYear(year: String) {
        requireView().findViewById<EditText>(R.id.editBirthDate).setText(year)
    }

    override fun onSelectGradeValue(
        id: String,
        value: Int,
        title: HashMap<String, HashMap<String, String>>
    ) {
        // Picks the title in the current app language: a title of {"en": {"title": "Grade 7"}}
        // with language "en" shows "Grade 7", and a missing language key throws through !!.
        requireView().findViewById<EditText>(R.id.editGrade).setText(title[locale.getLanguage()]!!["title"])
        gradeNumber = value
        gradeId = id
    }

    /**
     * Pushes the header down by the status bar height so it is not drawn under the bar; assigning
     * layoutParams again makes the view lay itself out with the new margin.
     */
    private fun handleMarginHeader() {
        val getStatusBarHeight = StatusBarHeight(this.resources)
        val relativeLayoutHeader =
            requireView().findViewById<RelativeLayout>(R.id.headerLayout)
        val params = relativeLayoutHeader.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = getStatusBarHeight.statusBarHeight()
        requireView().findViewById<RelativeLayout>(R.id.headerLayout)
            .layoutParams = params
    }

}
