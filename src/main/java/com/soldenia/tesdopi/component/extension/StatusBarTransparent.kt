package com.soldenia.tesdopi.component.extension

import android.app.Activity

/**
 * The same as activity.makeStatusBarTransparent(), in the call form BaseActivity uses.
 */
fun makeStatusBarTransparent(activity: Activity) = activity.makeStatusBarTransparent()
