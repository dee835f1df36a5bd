/*
 * Gives screens a shared shell, a base layout with a toolbar and pull-to-refresh, into which each
 * subclass inflates its own content layout. Once the view exists, the subclass layout fills the
 * stub, the toolbar buttons are wired to open other activities, and the refresh gesture starts an
 * internet check whose result is shown in a snackbar. Subclasses can also push the coin count and
 * avatar state into the toolbar.
 */
package com.soldenia.tesdopi.component.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.DpToPx
import com.soldenia.tesdopi.view.notification.NotificationActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.soldenia.tesdopi.view.setting.UserSettingMainActivity
import com.google.android.material.snackbar.Snackbar

abstract class BaseFragment : Fragment() {

    /**
     * Returns the layout that replaces the stub in fragment_base, so it must be a valid layout id.
     */
    abstract fun getMainLayoutResourceId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(R.layout.fragment_base, container, false)

    /**
     * All three steps reach views through requireView(), so they can only run after onCreateView
     * has returned the base layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpMainLayout()
        setUpToolbar()
        setUpSwipeToRefreshLayout()
    }

    private fun setUpMainLayout() {
        // A ViewStub removes itself when it is inflated, so the layout resource must be set before
        // inflate(), and this can run only once per view.
        requireView().findViewById<ViewStub>(R.id.mainLayout).layoutResource = getMainLayoutResourceId()
        requireView().findViewById<ViewStub>(R.id.mainLayout).inflate()
    }

    /**
     * Each toolbar button starts its own activity with an explicit intent built from the
     * fragment's context.
     */
    fun setUpToolbar() {
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnProfile).setOnClickListener {
            startActivity(Intent(context, UserSettingMainActivity::class.java))
        }
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnPremium).setOnClickListener {
            startActivity(Intent(context, PaymentActivePlanActivity::class.java))
        }
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnNotification).setOnClickListener {
            startActivity(Intent(context, NotificationActivity::class.java))
        }
    }

    /**
     * The caller passes text that is already formatted, and it is shown unchanged in the coin
     * counter.
     */
    fun updateUserCoin(coin:String){
        requireView().findViewById<View>(R.id.toolbar).findViewById<View>(R.id.layoutCoinCount)
            .findViewById<TextView>(R.id.textCoinValue).text = coin
    }

    fun updateUserAvatar(avatarName:String,isPremium:Boolean){
        // The avatar is found by drawable name at runtime, so avatarName must match a drawable in
        // this app's package.
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.btnProfile).setImageResource(resources.getIdentifier(avatarName, "drawable", requireActivity().packageName))
        with(Utils) {
            requireView().findViewById<View>(R.id.toolbar).findViewById<View>(R.id.imageProfilePremium).ensureVisibility(isPremium)
        }
    }

    private fun setUpSwipeToRefreshLayout() {
        // The start and end offsets of -40 dp and 40 dp are converted to pixels for the current
        // screen density, and they set where the spinner starts and stops when the user pulls.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setProgressViewOffset(
            false,
            DpToPx(resources).dpToPx(-40),
            DpToPx(resources).dpToPx(40)
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).checkInternetConnection()
        }
    }

    /**
     * Shows the spinner while InternetConnectionHelper checks the connection, then hides it and
     * reports the result: a short snackbar when online, or a long one with a retry action when
     * offline.
     */
    internal fun SwipeRefreshLayout.checkInternetConnection() {
        isRefreshing = true
        InternetConnectionHelper.hasInternetConnection()
            .subscribe { hasInternet: Boolean ->
                isRefreshing = false
                if (hasInternet) {
                    // The result arrives later, and by then the fragment may be detached;
                    // requireActivity() would throw if activity were null.
                    if (activity != null) {
                        Snackbar.make(
                            requireActivity().window.decorView.rootView,
                            this@BaseFragment.resources.getString(R.string.HOM_update_des),
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    if (activity != null) {
                        Snackbar.make(
                            requireActivity().window.decorView.rootView,
                            this@BaseFragment.resources.getString(R.string.HOM_no_internet_des),
                            Snackbar.LENGTH_LONG,
                        ).setAction(
                            this@BaseFragment.resources.getString(R.string.HOM_retry)
                        ) {
                            // Retry runs the same check again on this layout, so the spinner shows
                            // again and a new snackbar reports the result.
                            checkInternetConnection()
                        }.show()
                    }
                }
            }
    }
}
