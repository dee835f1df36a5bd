package com.soldenia.tesdopi.view.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.view.auth.LoginActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Shown once per install, before the first sign-in. Next steps through the three pages; on the
 * last page it opens the login home, as the launcher does for a signed-out user.
 */
class OnboardingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
        viewPager2.adapter = ViewPagerAdapter()
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabs), viewPager2) { _, _ -> }.attach()

        findViewById<AppCompatButton>(R.id.btnNext).setOnClickListener {
            if (viewPager2.currentItem < viewPager2.adapter!!.itemCount - 1) {
                viewPager2.currentItem = viewPager2.currentItem + 1
            } else {
                startActivity(Intent(this, LoginActivity::class.java).putExtra("isRegister", false))
                finish()
            }
        }
    }
}
