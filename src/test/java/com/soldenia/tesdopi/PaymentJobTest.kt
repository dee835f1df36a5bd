/*
 * Drives the premium payment screens under Robolectric: it checks how the plan status screen shows
 * a plan, where its buttons lead, the filtered plan list, the billing outcomes and the promotion
 * deep link. Each test seeds a user through signInWithPlan, which can also add a latest userPlans
 * document, and may add plans documents through plan. It then launches a screen with start, detail
 * or deepLink. Each of these idles after launching, so Firestore reads made during creation have
 * finished before the assertions run. BillingClient.testOnlyPurchases is read by the pay button's
 * flow, so a test fills it before tapping pay.
 */
package com.soldenia.tesdopi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.soldenia.tesdopi.view.main.MainActivity
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.soldenia.tesdopi.view.payment.PaymentActivity
import com.soldenia.tesdopi.view.payment.PaymentDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Premium plan status and offers, buying a plan (unpaid), the promotion deep link. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobTest {

    /**
     * A property getter, so every use calls getInstance() anew instead of holding an instance
     * captured when the test object was built.
     */
    private val store get() = FirebaseFirestore.getInstance()

    /**
     * Runs after each test, pass or fail, so purchases queued by one test never reach the billing
     * flow of the next, since the list is reached through the class rather than an instance.
     */
    @After
    fun clearPurchases() = BillingClient.testOnlyPurchases.clear()

    /** A user with [plan] as latest `userPlans` (status 1 active, else expired; amount 0 is a trial). */
    private fun signInWithPlan(plan: Map<String, Any?>?, premium: Boolean = false, trial: Boolean = false): String {
        // Resetting first means each call starts from the seed alone; calling it again mid-test,
        // as planStatusDecidesTheActionsAndOffers does, discards the previous user and their plan.
        TestSupport.resetStore()
        // The trial flag goes to signIn as an extra field next to the premium flag, so premium and
        // trial can be combined freely, e.g. trial true with premium false in the last deep-link
        // case.
        val uid = TestSupport.signIn(premium, mapOf("isTrial" to trial))
        // A null plan skips the userPlans write, giving a user with no plan history, which is what
        // assertStillUnpaid expects.
        if (plan != null) {
            // The fixed id UP1 gives one plan per call, and `+ plan` applies the caller's map last
            // so its keys replace the defaults: mapOf("status" to 0) turns the active default into
            // an expired plan while keeping the price amount 5.
            store.document("users/$uid/userPlans/UP1").set(
                hashMapOf<String, Any?>(
                    "userId" to uid, "planId" to "P1", "type" to "REGULAR", "status" to 1,
                    "price" to hashMapOf("amount" to 5, "currency" to "usd"),
                    "startDate" to Timestamp(Date(1764590400000)), "endDate" to Timestamp(Date(1767268800000)),
                    "translate" to hashMapOf("km" to hashMapOf("title" to "1 month", "subtitle" to "All lessons"))
                ) + plan
            )
            // Lets the write complete before the caller starts a screen that reads userPlans.
            TestSupport.idle()
        }
        return uid
    }

    /**
     * Writes plans/$id as an active REGULAR plan with googleProductId premium_$id and price 9
     * unless fields override them; callers idle once after writing several plans.
     */
    private fun plan(id: String, fields: Map<String, Any?>) =
        store.document("plans/$id").set(
            hashMapOf<String, Any?>(
                "id" to id, "status" to 1, "type" to "REGULAR", "rank" to 2, "googleProductId" to "premium_$id",
                "color" to "#FFD949", "price" to hashMapOf("amount" to 9, "currency" to "usd"),
                "translate" to hashMapOf("km" to hashMapOf("title" to "Plan $id"))
            ) + fields
        )

    /**
     * The component is set on the given intent, so any action, data or extras the caller put on it
     * are kept while the target class is forced.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T {
        // setup() takes the activity through create, start, resume and visible before idle()
        // drains the work those callbacks queued.
        val activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
            .setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * The flow extra defaults to 2, while the renewal launch checked in the first test carries 1.
     */
    private fun detail(planId: String, flow: Int = 2) =
        start(PaymentDetailActivity::class.java, Intent().putExtra("PAYMENT_FLOW", flow).putExtra("PAYMENT_PLAN_ID", planId))

    private fun deepLink(planId: String): PaymentDetailActivity {
        // The link carries the plan id only as the plan query parameter, with no PAYMENT_FLOW or
        // PAYMENT_PLAN_ID extras.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("tesdopi://payment?plan=$planId"))
        // Resolving through the package manager checks that the manifest's intent filter maps this
        // scheme and host to PaymentDetailActivity, something start alone would not catch because
        // it sets the component explicitly.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!
        assertEquals(PaymentDetailActivity::class.java.name, resolved.activityInfo.name)
        return start(PaymentDetailActivity::class.java, link)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Yields null when no dialog was shown, when the latest one is no longer showing, or when it
     * has no tvSubTitle, so assertNull passes both with no dialog and with a closed one.
     */
    private fun popupText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvSubTitle)?.text?.toString()

    private fun clickItem(list: RecyclerView, position: Int) {
        // Measuring and laying out the list makes it create and bind view holders; a position with
        // no bound holder makes the !! below throw.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.card).performClick()
    }

    /**
     * Reads .result straight after get(), so it depends on the query task being complete by then,
     * because Task.getResult throws on an unfinished task.
     */
    private fun errorLogs() = store.collection("paymentErrorLogs").get().result!!.documents

    /**
     * isPremium must be exactly false, since assertEquals(false, null) fails when the field is
     * absent, and userPlans must hold no document, which holds only for users seeded with a null
     * plan.
     */
    private fun assertStillUnpaid(uid: String) {
        assertEquals(false, store.document("users/$uid").get().result!!.get("isPremium"))
        assertTrue(store.collection("users/$uid/userPlans").get().result!!.isEmpty)
    }

    @Test
    fun premiumButtonShowsTheLatestPlanExpiredWithOffersAndRenewsIt() {
        // UP1, expired by the status 0 override, has a larger endDate than this active UP0, so the
        // screen showing UP1's title, dates and Expired status proves it picks the later plan over
        // the active one.
        val uid = signInWithPlan(mapOf("status" to 0))
        store.document("users/$uid/userPlans/UP0").set(hashMapOf("userId" to uid, "planId" to "P0", "status" to 1,
            "type" to "REGULAR", "endDate" to Timestamp(Date(1748779200000))))
        val main = start(MainActivity::class.java)
        // Idles with 1000, longer than the plain idle() in start, before btnPremium is tapped.
        TestSupport.idle(1000)
        main.findViewById<View>(R.id.btnPremium).performClick()
        // Brings up the PaymentActivePlanActivity that main started, so the assertions below read
        // the launched screen.
        val status = TestSupport.follow(main, PaymentActivePlanActivity::class.java)

        assertEquals("1 month", status.text(R.id.textPlanTitle))
        assertEquals("01/12/2025", status.text(R.id.textStartDate))
        assertEquals("01/01/2026", status.text(R.id.textExpireDate))
        assertEquals("Expired", status.text(R.id.textPlanStatus))
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.textChangePlan).visibility)
        // The seeded offer and its child row, for a user who isn't premium.
        assertEquals(2, status.findViewById<RecyclerView>(R.id.rvPremiumAdvantage).adapter!!.itemCount)

        // For this expired REGULAR plan, btnBuy renews that same plan: flow 1 and UP1's planId P1.
        status.findViewById<View>(R.id.btnBuy).performClick()
        val renew = shadowOf(status).nextStartedActivity
        assertEquals(PaymentDetailActivity::class.java.name, renew.component!!.className)
        assertEquals(1, renew.getIntExtra("PAYMENT_FLOW", 0))
        assertEquals("P1", renew.getStringExtra("PAYMENT_PLAN_ID"))
        // textChangePlan leads to the plan list, not to the detail screen.
        status.findViewById<View>(R.id.textChangePlan).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)
    }

    @Test
    fun planStatusDecidesTheActionsAndOffers() {
        // An active plan for a premium user who is not on trial hides the status label, the buy
        // button and the offers group.
        signInWithPlan(mapOf("status" to 1), premium = true)
        var status = start(PaymentActivePlanActivity::class.java)
        assertEquals(View.GONE, status.findViewById<View>(R.id.textPlanStatus).visibility)
        assertEquals(View.GONE, status.findViewById<View>(R.id.btnBuy).visibility)
        assertEquals(View.GONE, status.findViewById<View>(R.id.groupPremiumAdvantage).visibility)

        // An amount of 0 with trial true is the trial case, and the offers return with the same
        // two rows as for the expired user in the first test.
        signInWithPlan(mapOf("status" to 1, "price" to hashMapOf("amount" to 0, "currency" to "usd")), premium = true, trial = true)
        status = start(PaymentActivePlanActivity::class.java)
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.groupPremiumAdvantage).visibility)
        assertEquals(2, status.findViewById<RecyclerView>(R.id.rvPremiumAdvantage).adapter!!.itemCount)

        // An expired trial is renewed from the plan list, not from its own plan.
        signInWithPlan(mapOf("status" to 0, "type" to "FREE_TRIAL"))
        status = start(PaymentActivePlanActivity::class.java)
        status.findViewById<View>(R.id.btnBuy).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutAPlanThePlanListOpensAndLeavingItClosesTheStatusScreen() {
        // With no plan, the status screen starts the plan list by itself, and follow picks that
        // launch up without any tap.
        signInWithPlan(null)
        val status = start(PaymentActivePlanActivity::class.java)
        val list = TestSupport.follow(status, PaymentActivity::class.java)
        // Back from the list sets result code 2, the value the status screen acts on.
        list.onBackPressed()
        assertEquals(2, shadowOf(list).resultCode)
        // receiveResult finds the request code from the matching started intent and delivers
        // result code 2 with no data, which makes the status screen finish so back leaves both
        // screens.
        shadowOf(status).receiveResult(Intent(status, PaymentActivity::class.java), 2, null)
        assertTrue(status.isFinishing)
    }

    @Test
    fun buyingAListedPlanEndsUnpaid() {
        val uid = signInWithPlan(null)
        // P2 (status 0) and P3 (FREE_TRIAL) are plans the list must skip, and P4 is one it keeps;
        // together with the seed's plans the list shows two rows.
        plan("P2", mapOf("status" to 0))
        plan("P3", mapOf("type" to "FREE_TRIAL"))
        plan("P4", mapOf())
        TestSupport.idle()
        val list = start(PaymentActivity::class.java)
        assertEquals("Hello Dara!", list.text(R.id.tvHello))
        val plans = list.findViewById<RecyclerView>(R.id.recyclerViewPaymentPrice)
        assertEquals(2, plans.adapter!!.itemCount)

        // Selecting a card reveals layoutPay, and btnPay is tapped only after that.
        clickItem(plans, 0)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.layoutPay).visibility)
        list.findViewById<View>(R.id.btnPay).performClick()
        val detail = TestSupport.follow(list, PaymentDetailActivity::class.java) as PaymentDetailActivity
        assertEquals("១ ខែ", detail.text(R.id.textTitle))
        // Row 0 is not P4: P4 keeps the amount 9 that plan() writes, while the shown price is 5.0,
        // the amount formatted with one decimal.
        assertEquals("5.0 ដុល្លា", detail.text(R.id.textPrice))

        // testOnlyPurchases is empty here, and paying ends in the cancel toast with the screen
        // still open and nothing written to the user.
        detail.findViewById<View>(R.id.btnPay).performClick()
        TestSupport.idle()
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast())
        assertFalse(detail.isFinishing)
        assertStillUnpaid(uid)
    }

    @Test
    fun aPurchaseTheVerificationRefusesIsLoggedAndNothingIsGranted() {
        val uid = signInWithPlan(null)
        // A PURCHASED purchase whose server verification is refused with code 403, according to
        // the logged message below.
        BillingClient.testOnlyPurchases.add(Purchase("premium_1m", "tok-0123456789-abcd", Purchase.PurchaseState.PURCHASED, false))
        val detail = detail("P1")
        detail.findViewById<View>(R.id.btnPay).performClick()
        TestSupport.idle()

        assertEquals("Transaction failed", ShadowToast.getTextOfLatestToast())
        // The loading popup must be dismissed on the failure path as well as the toast shown.
        assertFalse(detail.loadingPopup.isShowing)
        assertFalse(detail.isFinishing)
        val log = errorLogs().single()
        assertEquals("Error! code: 403, message: Purchase not verified", log.get("errorMessage"))
        // The logged token keeps the first 10 and last 4 characters and replaces the 5 between
        // them with X: the 19-character tok-0123456789-abcd becomes tok-012345 + XXXXX + abcd.
        assertEquals("tok-012345XXXXXabcd", log.get("token"))
        assertEquals("premium_1m", log.get("sku"))
        assertEquals("P1", log.get("planId"))
        assertEquals(uid, log.get("userId"))
        assertStillUnpaid(uid)

        // A pending purchase is only reported and logged.
        BillingClient.testOnlyPurchases.clear()
        // The list was emptied just above, so this PENDING purchase is the only one the billing
        // flow receives.
        BillingClient.testOnlyPurchases.add(Purchase("premium_1m", "tok-0123456789-efgh", Purchase.PurchaseState.PENDING, false))
        detail.findViewById<View>(R.id.btnPay).performClick()
        TestSupport.idle()
        assertEquals("Purchase is Pending. Please complete Transaction", ShadowToast.getTextOfLatestToast())
        // Two logs in total, the refused purchase's and this pending one's, so a pending purchase
        // writes its own log and grants nothing.
        assertEquals(2, errorLogs().size)
        assertStillUnpaid(uid)
    }

    @Test
    fun aMissingInactiveOrTrialPlanShowsTheErrorPopupThatLeadsBackToTheOptions() {
        signInWithPlan(null)
        plan("P2", mapOf("status" to 0))
        plan("P3", mapOf("type" to "FREE_TRIAL"))
        TestSupport.idle()
        // Each lookup reads the latest dialog, so every popupText call checks the popup of the
        // detail screen just started.
        detail("NOPE")
        // A plan id with no plans document gets a different message from an existing plan that
        // can't be bought.
        assertEquals("Plan not found", popupText())
        detail("P2")
        assertEquals("This plan is no longer available", popupText())
        val trial = detail("P3")
        assertEquals("This plan is no longer available", popupText())

        // backBtn in the popup of the last screen opens the plan list and finishes that screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.backBtn).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(trial).nextStartedActivity.component!!.className)
        assertTrue(trial.isFinishing)
    }

    @Test
    fun promotionLinkTakesAFreeUserToThePlan() {
        signInWithPlan(null)
        // A user with no plan may use the link: the linked plan's title shows and no popup
        // appears.
        val detail = deepLink("P1")
        assertEquals("១ ខែ", detail.text(R.id.textTitle))
        assertNull(popupText())
    }

    @Test
    fun promotionLinkIsForFreeOrExpiredUsersOnly() {
        // An expired plan (status 0) counts as free for the link.
        signInWithPlan(mapOf("status" to 0))
        assertEquals("១ ខែ", deepLink("P1").text(R.id.textTitle))
        assertNull(popupText())

        // An active paid plan gets the premium-only popup.
        signInWithPlan(mapOf("status" to 1), premium = true)
        deepLink("P1")
        assertEquals("This plan is not for premium users", popupText())

        // An active trial with amount 0 gets the same popup even though this user is not marked
        // premium.
        signInWithPlan(mapOf("status" to 1, "price" to hashMapOf("amount" to 0, "currency" to "usd")), trial = true)
        deepLink("P1")
        assertEquals("This plan is not for premium users", popupText())
    }
}
