// Stand-in for the kotlin-android-extensions synthetic views of layout item_avatar_change_profile
// (the compiler plugin can't load): each is a findViewById of its id on a View.
package kotlinx.android.synthetic.main.item_avatar_change_profile.view

import android.view.View
import android.widget.ImageView
import com.soldenia.tesdopi.R

val View.imgAvatar: ImageView get() = findViewById<ImageView>(R.id.imgAvatar)
val View.layoutItemAvatar: View get() = findViewById<View>(R.id.layoutItemAvatar)
