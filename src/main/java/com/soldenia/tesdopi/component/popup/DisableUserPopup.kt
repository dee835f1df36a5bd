/*
 * Shows a full-screen blocking dialog with two choices: close the whole app, or sign out of
 * Firebase and return to LauncherActivity. onCreate builds the layout and wires both buttons to
 * the single onClick, which branches on the clicked view's id. The constructor context must be an
 * Activity, because the sign-out path casts it and finishes it.
 */
package com.soldenia.tesdopi.component.popup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.view.launcher.LauncherActivity
import com.google.firebase.auth.FirebaseAuth
import kotlin.system.exitProcess

class DisableUserPopup(var contexts: Context) : AlertDialog(contexts), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_disable_user)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setBackgroundDrawableResource(R.color.opacity_color)
        setCanceledOnTouchOutside(false)
        setUpOnClick()
    }

    /**
     * Works only after show() has run onCreate. Before that the layout is not set, so tvTitle is
     * not found.
     */
    fun setText(text: String) {
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = text
    }

    private fun setUpOnClick() {
        findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnExit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnExit) {
            dismiss()
            System.gc()
            // Ends the process at once, so nothing after this line runs.
            exitProcess(0)
        } else if (v.id == R.id.btnOk) {
            dismiss()
            FirebaseAuth.getInstance().signOut()
            context.startActivity(Intent(context, LauncherActivity::class.java))
            (contexts as Activity).finish()
        }
    }
}
