// Stand-in for the kotlin-android-extensions synthetic views of layout activity_user_setting_main
// (the compiler plugin can't load): each is a findViewById of its id on an Activity.
package kotlinx.android.synthetic.main.activity_user_setting_main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.soldenia.tesdopi.R

/**
 * No view cache: each read calls findViewById anew, and an absent id throws NullPointerException
 * here where the plugin's synthetic property gives null.
 */
val Activity.imgAvatar: ImageView get() = findViewById<ImageView>(R.id.imgAvatar)
val Activity.imgProfilePremium: View get() = findViewById<View>(R.id.imgProfilePremium)
val Activity.tvName: TextView get() = findViewById<TextView>(R.id.tvName)
val Activity.tvUserDesc: TextView get() = findViewById<TextView>(R.id.tvUserDesc)
val Activity.tvPowerBy: TextView get() = findViewById<TextView>(R.id.tvPowerBy)
val Activity.layoutContactInfo: View get() = findViewById<View>(R.id.layoutContactInfo)
val Activity.layoutBecomePremium: View get() = findViewById<View>(R.id.layoutBecomePremium)
val Activity.layoutIsPremium: View get() = findViewById<View>(R.id.layoutIsPremium)
val Activity.btnChangeInfo: View get() = findViewById<View>(R.id.btnChangeInfo)
val Activity.btnBecomePremium: View get() = findViewById<View>(R.id.btnBecomePremium)
val Activity.btnMoreDetail: View get() = findViewById<View>(R.id.btnMoreDetail)
val Activity.btnExit: View get() = findViewById<View>(R.id.btnExit)
val Activity.toolbarUserSettingFragment: Toolbar
    get() = findViewById<Toolbar>(R.id.toolbarUserSettingFragment)
