/*
 * Lets an activity's content draw under a transparent or coloured status bar on Lollipop and
 * later; older versions are left as they are.
 */
package com.soldenia.tesdopi.component.extension

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.soldenia.tesdopi.R

fun Activity.makeStatusBarTransparent() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.apply {
            // The translucent flag is cleared and system bar background drawing is turned on so
            // that the statusBarColor set below takes effect.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // From M on, the light status bar flag gives dark icons over a transparent bar; below
            // M the layout still extends under the bar, but the bar is filled with the app's black
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                statusBarColor = Color.TRANSPARENT
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                statusBarColor = ContextCompat.getColor(context, R.color.black)
            }
        }
    }
}
