/*
 * Shows the goal-setting layout with one log-out button that signs the current user out of
 * Firebase Auth. The click handler only calls signOut, so the screen stays open and nothing else
 * updates afterwards.
 */
package com.soldenia.tesdopi.view.goalsetting

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.soldenia.tesdopi.R
import com.google.firebase.auth.FirebaseAuth

class GoalSettingActivity : AppCompatActivity() {

    private lateinit var mAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goal_setting)

        mAuth = FirebaseAuth.getInstance()

        findViewById<Button>(R.id.btnLogOut).setOnClickListener {
            mAuth.signOut()
        }

    }

}
