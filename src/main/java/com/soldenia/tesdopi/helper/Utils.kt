package com.soldenia.tesdopi.helper

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.soldenia.tesdopi.config.Constant

object Utils {
    /**
     * VISIBLE, or GONE so that a hidden view takes no layout space. A null view is left alone.
     */
    fun ensureVisibility(view: View?, visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        if (view != null && view.visibility != visibility) view.visibility = visibility
    }

    @JvmName("ensureViewVisibility")
    fun View?.ensureVisibility(visible: Boolean) = ensureVisibility(this, visible)

    fun hideSoftKeyBoard(context: Context, view: View?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * The Firebase Storage download URL of an icon, e.g. ".../o/icons%2Fname.png?alt=media", or ""
     * when there is no icon.
     */
    fun getIconPath(context: Context, icon: String, iconType: String, folder: String = Constant.DIRECTORY_ICON): String =
        storagePath(context, icon, iconType, folder)

    fun getImagePath(context: Context, image: String, imageType: String, folder: String = Constant.DIRECTORY_IMAGE): String =
        storagePath(context, image, imageType, folder)

    /**
     * The files lie in the project's default bucket, named after the application id.
     */
    private fun storagePath(context: Context, name: String, type: String, folder: String): String =
        if (name.isEmpty()) ""
        else Constant.FIREBASE_STORAGE_PREFIX + context.packageName + ".appspot.com" + Constant.FIREBASE_STORAGE_SUFFIX +
                folder + name + (if (type.isEmpty()) "" else ".$type") + Constant.PATH_SUFFIX_MEDIA_TYPE

    /**
     * False for a context whose activity is finishing or destroyed, where Glide would throw.
     */
    fun isValidContextForGlide(context: Context): Boolean {
        var base = context
        while (base !is Activity && base is ContextWrapper) base = base.baseContext
        return base !is Activity || !(base.isDestroyed || base.isFinishing)
    }

    fun dpsToPixels(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
