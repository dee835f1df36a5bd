/*
 * Lets the user edit their profile (avatar, names, birth year, grade and school) and send only the
 * changed fields back. The view model's user feeds userData, which fills the views and serves as
 * the baseline for every comparison. Text watchers, popup callbacks and the avatar adapter each
 * set one change flag, and the save button is shown whenever any flag is set. Saving builds a map
 * of the differing fields for the view model and syncs the stored grade with analytics. Pressing
 * back while the save button is visible asks through a popup whether to save or leave.
 */
package com.soldenia.tesdopi.view.setting

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.BirthDatePopup
import com.soldenia.tesdopi.component.popup.ChooseGradePopup
import com.soldenia.tesdopi.component.popup.LeaveEditProfileUserPopup
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserTest
import com.soldenia.tesdopi.repository.FirebaseAnalytics
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.android.synthetic.main.activity_change_profile.*

class ChangeProfileActivity : BaseActivity(), View.OnClickListener,
    BirthDatePopup.SelectYearListener, ChooseGradePopup.SelectGradeValueListener,
    ChangeProfileAvatarAdapter.ChangeProfileListener,
    LeaveEditProfileUserPopup.PressButtonListener {

    // Assigned in onCreate before getData subscribes, so every later callback can use it.
    private lateinit var viewModel: ChangeProfileViewModel

    private val firebaseAnalytics = FirebaseAnalytics()
    // The last avatar picked in the adapter. It stays empty until a pick, and editUserProfile then
    // leaves the avatar out of the update.
    private var avatarNames: String = ""
    // Each flag records whether one field differs from userData. The save button is shown as soon
    // as any flag turns true and hidden only when all six are false.
    var isChangeAvatar = false
    var isChangeFirstName = false
    var isChangeLastName = false
    var isChangeYear = false
    var isChangeGrade = false
    var isChangeSchool = false
    // Replaced on each user emission, so every comparison uses the latest stored profile.
    var userData = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_profile)
        viewModel = ViewModelProvider(this).get(ChangeProfileViewModel::class.java)

        getData()
        setUpToolbar()
        setOnClick()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }


    // The save button's visibility stands for "there are unsaved changes", so only then is the
    // leave popup shown instead of closing.
    override fun onBackPressed() {
        if (btnSave.visibility == View.VISIBLE) {
            LeaveEditProfileUserPopup(this, this).show()
        } else {
            super.onBackPressed()
        }
    }

    private fun getData() {
        // Runs again on every emission of the user, replacing userData and resetting the fields.
        // setDataToUI runs before checkChangeData, so filling in the stored values does not count
        // as an edit on the first emission.
        viewModel.getUser().observe(this, Observer{
            userData = it
            setDataToUI()
            initial()
            checkChangeData()
        })
    }

    fun initial() {
        // Runs on every emission, building a fresh adapter that is told the current avatar.
        recyclerViewAvatar.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val listAvatar = ArrayList<UserTest>()
        // Produces the six drawable names avatar_type_one through avatar_type_six for the adapter.
        val listData = arrayOf("one", "two", "three", "four", "five", "six")
        for (i in listData.indices) {
            val avatar = UserTest("avatar_type_" + listData[i])
            listAvatar.add(avatar)
        }

        recyclerViewAvatar.adapter = ChangeProfileAvatarAdapter(listAvatar, this,
            this, userData.avatar)
    }

    private fun setDataToUI() {
        // getIdentifier returns 0 when no drawable has that name.
        imgAvatar.setImageResource(resources.getIdentifier(userData.avatar,
            "drawable", packageName))

        Utils.ensureVisibility(imgProfilePremium, userData.isPremium)
        editFirstName.setText(userData.firstName)
        editLastName.setText(userData.lastName)
        // Birth date and grade are numbers shown as text. editUserProfile compares against the
        // same toString forms.
        editBirthDate.setText(userData.birthDate.toString())
        editGrade.setText(userData.grade.toString())
        // An empty stored school leaves the field's current text untouched.
        if (userData.schoolName.isNotEmpty()) {
            editSchool.setText(userData.schoolName)
        }
    }

    private fun setUpToolbar() {
        includeToolbarChangeProfile.findViewById<MaterialToolbar>(R.id.toolbarChangeUserProfile)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@ChangeProfileActivity.onBackPressed()
                }
            })

        // check appBar Layout offset
        appBarChangeProfile.addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // The total scroll range is read once, on the first offset callback, and reused
            // afterwards.
            var scrollRange = -1
            var isShow = true
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) scrollRange = appBarLayout.totalScrollRange
                // At full collapse the offset equals minus the range, e.g. range 300 and offset
                // -300 sum to 0. isShow makes the expanded branch run once per expansion, not on
                // every scroll step.
                if (scrollRange + verticalOffset == 0) {
                    toolbarTitle.text = resources.getString(R.string.HOM_SETTING_CHANGE_PRO_toolbar_text_one)
                    toolbarTitleOne.text = ""
                    isShow = true
                } else if (isShow) {
                    toolbarTitle.text = ""
                    toolbarTitleOne.text = resources.getString(R.string.HOM_SETTING_CHANGE_PRO_toolbar_text_one)
                    isShow = false
                }
            }
        })
    }

    private fun checkChangeData() {
        // Each watcher compares the trimmed text with the stored value, so added leading or
        // trailing spaces do not count as an edit.
        editFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                if (userData.firstName != editFirstName.text.toString().trim()) {
                    isChangeFirstName = true
                    if (btnSave.visibility == View.GONE) {
                        btnSave.visibility = View.VISIBLE
                    }
                } else {
                    isChangeFirstName = false
                    // Hides the button only when no other field still differs.
                    if (!isChangeAvatar && !isChangeLastName && !isChangeYear &&
                        !isChangeGrade && !isChangeSchool
                    ) {
                        btnSave.visibility = View.GONE
                    }
                }
            }
        })

        editLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                if (userData.lastName != editLastName.text.toString().trim()) {
                    isChangeLastName = true
                    if (btnSave.visibility == View.GONE) {
                        btnSave.visibility = View.VISIBLE
                    }
                } else {
                    isChangeLastName = false
                    if (!isChangeAvatar && !isChangeFirstName && !isChangeYear && !isChangeGrade
                        && !isChangeSchool) {
                        btnSave.visibility = View.GONE
                    }
                }
            }
        })

        editSchool.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                if (userData.schoolName != editSchool.text.toString().trim()) {
                    isChangeSchool = true
                    if (btnSave.visibility == View.GONE) {
                        btnSave.visibility = View.VISIBLE
                    }
                } else {
                    isChangeSchool = false
                    if (!isChangeAvatar && !isChangeFirstName && !isChangeYear && !isChangeGrade
                        && !isChangeLastName) {
                        btnSave.visibility = View.GONE
                    }
                }
            }
        })
    }


    private fun setOnClick() {
        editBirthDate.setOnClickListener(this)
        editGrade.setOnClickListener(this)
        btnSave.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Non-null assertion: a null view would throw here.
        when (view!!.id) {
            R.id.editBirthDate -> {
                Utils.hideSoftKeyBoard(this, view)
                BirthDatePopup(this, this).show()
            }

            R.id.editGrade -> {
                Utils.hideSoftKeyBoard(this, view)
                ChooseGradePopup(this, this).show()
            }

            R.id.btnSave -> {
                editUserProfile()
            }
        }
    }

    private fun editUserProfile() {
        val firstName = editFirstName.text.toString().trim()
        val lastName = editLastName.text.toString().trim()
        val birthDate = editBirthDate.text.toString().trim()
        val grade = editGrade.text.toString().trim()
        // The level id is the tag set by onSelectGradeValue. It is empty when no grade was picked
        // on this screen.
        val levelID = editGrade.tag?.toString() ?: ""
        val schoolName = editSchool.text.toString().trim()

        val editData = HashMap<String, Any>()
        // If nothing differs from userData, the screen just finishes without sending anything.
        if ((avatarNames.isNotEmpty() && avatarNames != userData.avatar) ||
            firstName != userData.firstName ||
            lastName != userData.lastName ||
            birthDate != userData.birthDate.toString() ||
            grade != userData.grade.toString() ||
            schoolName != userData.schoolName) {

            // An avatar is sent only when one was picked and it is not the current one.
            if (avatarNames.isNotEmpty() && avatarNames != userData.avatar) {
                editData["avatar"] = avatarNames
            }

            if (firstName != userData.firstName) {
                editData["firstName"] = firstName
            }

            if (lastName != userData.lastName) {
                editData["lastName"] = lastName
            }

            if (birthDate != userData.birthDate.toString()) {
                // Birth date and grade are sent as Int, parsed from the field text.
                editData["birthDate"] = birthDate.toInt()
            }

            if (grade != userData.grade.toString()) {
                // levelId travels only together with a changed grade.
                editData["grade"] = grade.toInt()
                editData["levelId"] = levelID
            }

            if (schoolName != userData.schoolName) {
                editData["schoolName"] = schoolName
            }

            // Receives this activity along with only the changed keys.
            viewModel.editProfileData(this, editData)

            // The stored grade defaults to 0 when absent. It is compared with the field, not with
            // userData. For example, stored 5 and field "6" update the analytics property and
            // store 6, even when another field was the one edited.
            val sp = applicationContext.getSharedPreferences("SP_USER_INFO",
                Context.MODE_PRIVATE)
            val editor = sp.edit()
            val spGrade = sp.getInt("USER_INFO_USER_GRADE", 0)
            if (spGrade != grade.toInt()) {
                firebaseAnalytics.updateGradeUserProperty(grade.toInt())
                editor.putInt("USER_INFO_USER_GRADE", grade.toInt())
                editor.apply()
            }
        } else {
            finish()
        }
    }

    // Sets the field first, then flags whether the picked year differs from the stored birth year.
    override fun onSelectYear(year: String) {
        editBirthDate.setText(year)
        if (year.toInt() != userData.birthDate) {
            isChangeYear = true
            if (btnSave.visibility == View.GONE) {
                btnSave.visibility = View.VISIBLE
            }
        } else {
            isChangeYear = false
            if (!isChangeAvatar && !isChangeFirstName && !isChangeSchool && !isChangeGrade
                && !isChangeLastName) {
                btnSave.visibility = View.GONE
            }
        }
    }

    override fun onSelectGradeValue(id: String, grade: Int,
                                    title: HashMap<String, HashMap<String, String>>) {
        editGrade.setText(grade.toString())
        // The tag carries the picked level id that editUserProfile reads back as levelId.
        editGrade.tag = id
        if (grade != userData.grade) {
            isChangeGrade = true
            if (btnSave.visibility == View.GONE) {
                btnSave.visibility = View.VISIBLE
            }
        } else {
            isChangeGrade = false
            if (!isChangeAvatar && !isChangeFirstName && !isChangeSchool && !isChangeYear
                && !isChangeLastName) {
                btnSave.visibility = View.GONE
            }
        }
    }

    // Previews the picked avatar right away and remembers it for saving.
    override fun onClickAvatar(avatarName: String) {
        imgAvatar.setImageResource(resources.getIdentifier(avatarName, "drawable", packageName))
        avatarNames = avatarName
        if (avatarName != userData.avatar) {
            isChangeAvatar = true
            if (btnSave.visibility == View.GONE) {
                btnSave.visibility = View.VISIBLE
            }
        } else {
            isChangeAvatar = false
            if (!isChangeGrade && !isChangeFirstName && !isChangeSchool && !isChangeYear
                && !isChangeLastName) {
                btnSave.visibility = View.GONE
            }
        }
    }

    // "OK" in the leave popup saves through the same path. With no real differences, that path
    // just finishes.
    override fun onPressOk() {
        editUserProfile()
    }

    // Calls the superclass directly, because the overridden onBackPressed would show the popup
    // again.
    override fun onPressNo() {
        super.onBackPressed()
    }

    companion object {
        /**
         * Returns a bare instance that is not started through an intent.
         */
        fun newInstance(): ChangeProfileActivity {
            return ChangeProfileActivity()
        }
    }
}
