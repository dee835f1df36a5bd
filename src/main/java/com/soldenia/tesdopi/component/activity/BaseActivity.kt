/*
 * Shared base for the app's activities: on creation it makes the status bar transparent and
 * applies the theme id chosen by ThemeHelper.
 */
package com.soldenia.tesdopi.component.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.soldenia.tesdopi.component.extension.makeStatusBarTransparent
import com.soldenia.tesdopi.helper.ThemeHelper

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent(this)

        val id = ThemeHelper.getTheme(applicationContext)
        setTheme(id)
    }

    /**
     * Up closes this screen, which returns to whatever sits below it on the back stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
