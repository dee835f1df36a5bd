/*
 * Shows the signed-in user's profile, contact details and premium or trial status, and handles
 * profile, payment and sign-out actions. Click listeners and the view-model observation are set up
 * in onStart, so they are attached again each time the screen returns to the foreground. Each
 * emission from UserSettingViewModel carries a user and its active plan. The user is stored in
 * userData and drawn by setDataToUI, and its premium and trial flags, with the plan, choose the
 * premium section in setUpPremiumLayout. The exit button stops the view model's listeners before
 * signing out and restarting at the launcher.
 */
package com.soldenia.tesdopi.view.setting

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.helper.DeviceInfoHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper.getTranslatedIndexNum
import com.soldenia.tesdopi.helper.NumberHelper.getTranslatedPremiumDuration
import com.soldenia.tesdopi.helper.Utils.ensureVisibility
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.view.launcher.LauncherActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import java.util.Locale
import kotlinx.android.synthetic.main.activity_user_setting_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserSettingMainActivity : BaseActivity(), View.OnClickListener {

    val locale = LocaleHelper.getInstance()

    private lateinit var viewModel: UserSettingViewModel
    /**
     * Holds an empty User until the first emission arrives; setDataToUI reads only this field, so
     * it must be assigned before that call.
     */
    private var userData = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_setting_main)
        setUpToolbar()
    }

    override fun onStart() {
        super.onStart()
        setOnClickedListener()
        init()
    }

    /**
     * Each emitted pair replaces userData and then redraws both the profile and the premium
     * section. Because of the safe call, nothing is observed when the view model returns null.
     */
    private fun init() {
        viewModel = ViewModelProvider(this).get(UserSettingViewModel::class.java)
        viewModel.getUserInfoAndActivePlan()?.observe(this, Observer {
            userData = it.first
            setDataToUI()
            setUpPremiumLayout(it.first.isPremium,it.first.isTrial,it.second)
        })
    }

    private fun setDataToUI(){
        // The leading "| " separates the school from the grade text; an empty school name adds
        // nothing.
        val schoolName = if (userData.schoolName.isNotEmpty()) "| ${userData.schoolName}" else ""
        // The avatar is looked up by drawable name at runtime, so userData.avatar must match the
        // name of a drawable resource.
        imgAvatar.setImageResource(resources.getIdentifier(userData.avatar, "drawable", packageName))
        imgProfilePremium.ensureVisibility(userData.isPremium)
        // Last name comes first, and the whole name is upper-cased in the device's default locale.
        tvName.text = "${userData.lastName} ${userData.firstName}".toUpperCase(Locale.getDefault())
        tvUserDesc.text =  "${resources.getString(R.string.HOM_SETTING_MAIN_text_nine)}${getTranslatedIndexNum(
            userData.grade, LocaleHelper.getInstance().getLanguage()
        )} $schoolName"

        // Show the phone number if present, otherwise the Facebook id, otherwise hide the contact row
        when{
            userData.phoneNumber.isNotEmpty()->{
                layoutContactInfo.ensureVisibility(true)
                layoutContactInfo.findViewById<ImageView>(R.id.imgPhone).ensureVisibility(true)
                layoutContactInfo.findViewById<AppCompatImageView>(R.id.imgFacebook).ensureVisibility(false)
                layoutContactInfo.findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.HOM_SETTING_MAIN_text_one)
                // Every "+855" in the number becomes "0", so "+85512345678" is shown as
                // "012345678".
                layoutContactInfo.findViewById<TextView>(R.id.tvNumber).text = userData.phoneNumber.replace("+855","0")
            }

            // Reached only when there is no phone number; the icons are swapped and facebookId is
            // shown in the number field.
            userData.facebookId.isNotEmpty() ->{
                layoutContactInfo.ensureVisibility(true)
                layoutContactInfo.findViewById<ImageView>(R.id.imgPhone).ensureVisibility(false)
                layoutContactInfo.findViewById<AppCompatImageView>(R.id.imgFacebook).ensureVisibility(true)
                layoutContactInfo.findViewById<TextView>(R.id.tvTitle).text = "Facebook"
                layoutContactInfo.findViewById<TextView>(R.id.tvNumber).text = userData.facebookId
            }

            else -> {
                layoutContactInfo.ensureVisibility(false)
            }
        }

        // The version name is appended directly to the localized label, with no separator added
        // here.
        tvPowerBy.text = "${resources.getString(R.string.HOM_SETTING_MAIN_text_teen)}${DeviceInfoHelper().appVersionName()}"
    }

    /**
     * Trial is checked before premium, so a user flagged as both gets the trial layout and the
     * plan duration is ignored. Only the plain case shows the become-premium layout.
     */
    private fun setUpPremiumLayout(
        isPremium: Boolean,
        isTrial: Boolean,
        userPlan: UserPlan
    ) {

        Log.d("UserSettingMainActivity","setUpPremiumLayout")
        when{
            isTrial ->{
                val trialEnd = resources.getString(R.string.HOM_layout_premium_trial_end)
                layoutBecomePremium.ensureVisibility(false)
                layoutIsPremium.ensureVisibility(true)

                val title = SpannableString(resources.getString(R.string.HOM_layout_premium_trial)+" "+ trialEnd)
                // The span covers only the trailing text. For example, if the trial label were
                // "Trial" and trialEnd were "ends", title would be "Trial ends" (length 10), so
                // the colored range is 6..10.
                title.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.smalt)), title.length - trialEnd.length, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                layoutIsPremium.findViewById<TextView>(R.id.tvSectionTitle).text = title
                layoutIsPremium.findViewById<AppCompatButton>(R.id.btnMoreDetail).text = resources.getString(R.string.HOM_layout_premium_button_trial)
                Log.d("HomeFragment","title text: $title")
            }

            isPremium ->{
                val translatedDuration = getTranslatedPremiumDuration(userPlan.duration,LocaleHelper.getInstance().getLanguage())
                layoutBecomePremium.ensureVisibility(false)
                layoutIsPremium.ensureVisibility(true)

                val title = SpannableString(resources.getString(R.string.HOM_layout_premium_premium)+" "+translatedDuration)
                // The same tail-coloring logic is applied to the translated plan duration that
                // follows the premium label.
                title.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.smalt)), title.length - translatedDuration.length, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                layoutIsPremium.findViewById<TextView>(R.id.tvSectionTitle).text = title
                layoutIsPremium.findViewById<AppCompatButton>(R.id.btnMoreDetail).text = resources.getString(R.string.HOM_layout_premium_button_premium)
            }
            else -> {
                layoutIsPremium.ensureVisibility(false)
                layoutBecomePremium.ensureVisibility(true)
            }
        }

    }

    private fun setOnClickedListener() {
        btnChangeInfo.setOnClickListener(this)
        btnBecomePremium.setOnClickListener(this)
        btnMoreDetail.setOnClickListener(this)
        btnExit.setOnClickListener(this)
    }

    companion object {
        fun newInstance() = UserSettingMainActivity()
    }

    /**
     * Both the become-premium and more-detail buttons open the same payment screen.
     */
    override fun onClick(view: View?) {
        when(view!!.id){
            R.id.btnChangeInfo->{
                startActivity(Intent(this, ChangeProfileActivity::class.java))
            }
            R.id.btnBecomePremium,R.id.btnMoreDetail->{
                startActivity(Intent(this, PaymentActivePlanActivity::class.java))
            }
            R.id.btnExit ->{
                // Listeners are stopped before the auth sign-out, so the view model's listeners
                // end before the user is signed out.
                viewModel.stopAllListener()
                // Instance-id deletion runs in the background and is not awaited, so sign-out and
                // navigation go ahead at once. An IOException is only logged.
                GlobalScope.launch {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        Log.d("LOG_TOKEN","tried to delete instance Id")
                    } catch (ex: IOException) {
                        Log.d("LOG_TOKEN","error deleting instance Id. error: $ex")
                        ex.printStackTrace(); }
                }
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this,LauncherActivity::class.java))
                // Finishing the affinity closes this activity and the activities below it in the
                // task that share its affinity, leaving the launcher activity as the entry point.
                finishAffinity()
            }
        }
    }

    private fun setUpToolbar(){
        // Toolbar navigation only finishes this screen and does not start another activity.
        toolbarUserSettingFragment.setNavigationOnClickListener {
            finish()
        }
    }

}
