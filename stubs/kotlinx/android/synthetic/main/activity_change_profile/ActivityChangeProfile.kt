// Stand-in for the kotlin-android-extensions synthetic views of layout activity_change_profile
// (the compiler plugin can't load): each is a findViewById of its id on an Activity.
package kotlinx.android.synthetic.main.activity_change_profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.soldenia.tesdopi.R

/**
 * Each getter looks the view up on every read, where the plugin caches it per Activity; a missing
 * id throws NullPointerException here instead of giving null.
 */
val Activity.btnSave: View get() = findViewById<View>(R.id.btnSave)
val Activity.recyclerViewAvatar: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recyclerViewAvatar)
val Activity.imgAvatar: ImageView get() = findViewById<ImageView>(R.id.imgAvatar)
val Activity.imgProfilePremium: View get() = findViewById<View>(R.id.imgProfilePremium)
val Activity.editFirstName: EditText get() = findViewById<EditText>(R.id.editFirstName)
val Activity.editLastName: EditText get() = findViewById<EditText>(R.id.editLastName)
val Activity.editSchool: EditText get() = findViewById<EditText>(R.id.editSchool)
val Activity.editBirthDate: EditText get() = findViewById<EditText>(R.id.editBirthDate)
val Activity.editGrade: EditText get() = findViewById<EditText>(R.id.editGrade)
val Activity.includeToolbarChangeProfile: View
    get() = findViewById<View>(R.id.includeToolbarChangeProfile)
val Activity.appBarChangeProfile: AppBarLayout
    get() = findViewById<AppBarLayout>(R.id.appBarChangeProfile)
val Activity.toolbarTitle: TextView get() = findViewById<TextView>(R.id.toolbarTitle)
val Activity.toolbarTitleOne: TextView get() = findViewById<TextView>(R.id.toolbarTitleOne)
