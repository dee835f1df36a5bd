/*
 * Shows one payment plan and sells it as a one-time Google Play in-app product, confirming each
 * purchase through a server verification call before consuming it. The plan id comes either from
 * the launching extras or from the "plan" query parameter of a VIEW deep link, and the plan
 * document is loaded through PaymentDetailViewModel and rendered into the plan card and price row.
 * A Pay click checks connectivity, connects the BillingClient if needed, queries the product's
 * details and launches the billing flow. Play answers through onPurchasesUpdated; matching
 * purchases are verified, consumed, and consumeListener then routes by flowType. Billing failures
 * are toasted and stored as error logs with a masked token, which needs viewModel and paymentPlan
 * to be set first.
 */
package com.soldenia.tesdopi.view.payment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.component.popup.LoadingPopup
import com.soldenia.tesdopi.component.popup.PaymentPlanErrorPopup
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.PaymentPlan
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserPlan
import com.soldenia.tesdopi.repository.FirestoreRepository
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.firestore.FieldValue
import io.reactivex.functions.Consumer

class PaymentDetailActivity : BaseActivity(), View.OnClickListener,
    ConfirmLeavePopup.OnPopupButtonClick,
    PaymentPlanErrorPopup.OnPopupButtonClick,
    PurchasesUpdatedListener {

    /**
     * Log tag used by every Log call in this activity.
     */
    private val TAG = "PaymentDetailActivity123"

    /**
     * Lateinit: created in setUpPayment or setUpPrePaymentFromDeeplink, and needed later by
     * addPaymentErrorLog and getGooglePurchaseVerification.
     */
    private lateinit var viewModel: PaymentDetailViewModel

    /**
     * Set only once a loaded plan passes the status and type checks in setUpPayment; the Pay
     * button and all billing callbacks read its id and googleProductId.
     */
    private lateinit var paymentPlan: PaymentPlan
    /**
     * Price as a Float, used only to build the Pay button label.
     */
    private var paymentTotalAmount: Float = 0F

    /**
     * Decides where a successful payment leads: 1 opens PaymentSuccessActivity, 2 returns result
     * code 3 to the caller, 3 (deep link) only shows a toast. Extras default it to 2 when
     * PAYMENT_FLOW is missing.
     */
    private var flowType: Int = 0

    private val firestore = FirestoreRepository()
    /**
     * Replaced by the view model's user LiveData once setUpPayment starts observing it.
     */
    private var user: User = User()

    private lateinit var confirmPayPopup: ConfirmLeavePopup
    private lateinit var paymentErrorPopup: PaymentPlanErrorPopup

    /**
     * Built in init without connecting; pay() rebuilds and connects it whenever it is not ready.
     */
    private var billingClient: BillingClient? = null
    /**
     * Receives the result of consumeAsync, the last step of a successful purchase. Navigation
     * happens only if loadingPopup was created and is still showing, so success routing depends on
     * handlePurchases having shown it.
     */
    private var consumeListener: ConsumeResponseListener = object : ConsumeResponseListener {
        override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Item Consumed! Payment Success!")
                Toast.makeText(applicationContext, "Payment Success!", Toast.LENGTH_SHORT)
                    .show()
                // The isInitialized check avoids the exception that reading an unset lateinit
                // property would throw.
                if (this@PaymentDetailActivity::loadingPopup.isInitialized && loadingPopup.isShowing) {
                    loadingPopup.dismiss()

                    when (flowType) {
                        1 -> {
                            startActivity(
                                Intent(
                                    this@PaymentDetailActivity,
                                    PaymentSuccessActivity::class.java
                                )
                            )
                            finish()
                        }
                        2 -> {
                            setResult(3)
                            finish()
                        }
                        3 -> {
                            Toast.makeText(
                                this@PaymentDetailActivity,
                                "Result Successful",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } else {
                // On a failed consume the failure toast also appears only while the loading popup
                // is showing.
                if (this@PaymentDetailActivity::loadingPopup.isInitialized && loadingPopup.isShowing) {
                    loadingPopup.dismiss()
                    Toast.makeText(
                        this@PaymentDetailActivity,
                        resources.getString(R.string.PAY_APL_ACT_DET_toast_transaction_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
       }

    /**
     * Created anew by onOkClicked and by handlePurchases for each verified purchase, replacing any
     * earlier instance.
     */
    lateinit var loadingPopup: LoadingPopup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_detail)
        init()
    }

    /**
     * Confirm-popup callback: closes the confirm dialog and shows a loading popup in its place.
     */
    override fun onOkClicked() {
        confirmPayPopup.dismiss()

        loadingPopup = LoadingPopup(this@PaymentDetailActivity)
        loadingPopup.show()
    }

    override fun onCancelClicked() {
        confirmPayPopup.dismiss()
    }

    /**
     * Error-popup callback: goToPaymentActivity both opens the plan list and finishes this screen.
     */
    override fun onBackToPaymentOptionsClicked() {
        paymentErrorPopup.dismiss()
        goToPaymentActivity()
    }

    /**
     * Both launchers are assigned in registerForActivityResult, and each forwards to
     * onActivityResult with its own request number.
     */
    private lateinit var activityResultLauncherPaymentMethod: ActivityResultLauncher<Intent>
    private lateinit var activityResultLauncherSuccess: ActivityResultLauncher<Intent>


    /**
     * Result code 3 is treated like a completed payment and routed by flowType exactly as
     * consumeListener does; 5 shows the transaction-failed toast; any other code is ignored.
     */
    private fun onActivityResult(requestCode: Int, result: ActivityResult) {
        when (result.resultCode) {
            3 -> when(flowType) {
                1 -> {
                    startActivity(Intent(this, PaymentSuccessActivity::class.java))
                    finish()
                }
                2 -> {
                    setResult(3)
                    finish()
                }
                3  -> {
                    Toast.makeText(
                        this@PaymentDetailActivity,
                        "Result Successful",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            5 -> Toast.makeText(
                this,
                resources.getString(R.string.PAY_APL_ACT_DET_toast_transaction_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The Pay button is the only id handled; the connectivity check emits a Boolean to the
     * Consumer, and pay only runs when it is true.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnPay -> {
                InternetConnectionHelper.hasInternetConnection().subscribe (
                    Consumer<Boolean> { isInternetAvailabe: Boolean ->
                        if (isInternetAvailabe) pay(paymentPlan.googleProductId)
                        else Toast.makeText(
                            this@PaymentDetailActivity,
                            resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }
        }
    }

    /**
     * The result launchers are registered first because AndroidX requires registration before the
     * activity reaches STARTED.
     */
    private fun init() {
        registerForActivityResult()
        setUpBuyButton()
        setUpBackButton()
        var planId: String = ""

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        // A deep link forces flowType 3 and first checks the user's current plan; otherwise the
        // extras must be present, since they are read with !!.
        if (isADeepLink(intent)) {
            val data = intent.data
            planId = data!!.getQueryParameter("plan").toString()
            flowType = 3
            setUpPrePaymentFromDeeplink(planId)
        } else {
            val extras = intent.extras!!
            planId = extras.getString("PAYMENT_PLAN_ID", "")
            flowType = extras.getInt("PAYMENT_FLOW", 2)
        }
        // With a non-empty id the plan is loaded and shown; with an empty one only a toast appears
        // and the Pay button has no plan to buy.
        if (planId.isNotEmpty()) {
            Log.d (TAG, "planId is not empty!")
            setUpPayment(planId)
        } else {
            Log.d (TAG, "planId is empty!")
            getString(R.string.plan_no_longer_available)
            Toast.makeText(this, "Plant Id is empty!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads the plan document and either renders it or shows PaymentPlanErrorPopup, whose button
     * leads back to PaymentActivity.
     */
    private fun setUpPayment(planId: String) {
        viewModel = ViewModelProvider(this).get(PaymentDetailViewModel::class.java)
        viewModel.getUser().observe(this,
            Observer<User> { user ->
                this.user = user
            }
        )

        viewModel.getPlanById(planId)
            .addOnSuccessListener { snapshot ->
                if (snapshot != null && snapshot.exists()) {
                    try {
                        val plan: PaymentPlan? = snapshot.toObject(PaymentPlan::class.java)
                        // A plan is accepted only when its status is 1 and its type is not
                        // FREE_TRIAL; for example status 0, or status 1 with type FREE_TRIAL, both
                        // show the "no longer available" popup.
                        if (plan != null && plan.status == 1 && plan.type != "FREE_TRIAL") {
                            paymentPlan = plan
                            setUpPaymentPlan(paymentPlan)
                            setUpPaymentTotalCalculation(paymentPlan)
                        } else {
                            val errorMessage: String = getString(R.string.plan_no_longer_available)
                            paymentErrorPopup = PaymentPlanErrorPopup(this@PaymentDetailActivity, errorMessage, this@PaymentDetailActivity)
                            paymentErrorPopup.show()
                        }
                    } catch (e: RuntimeException) {
                        Log.d(TAG, "error deserializing payment plan: ${snapshot.id}! reason: ", e)
                    }
                } else {
                    // A null or missing snapshot gets its own "not found" message.
                    val errorMessage: String = getString(R.string.plan_not_found)
                    paymentErrorPopup = PaymentPlanErrorPopup(this@PaymentDetailActivity, errorMessage, this@PaymentDetailActivity)
                    paymentErrorPopup.show()
                }
            }
            .addOnFailureListener {
                Toast.makeText(this@PaymentDetailActivity, "Error getting plan!", Toast.LENGTH_SHORT).show()
                goToPaymentActivity()
            }
    }

    /**
     * Both launchers end in onActivityResult; only the result code, not the passed number, changes
     * what happens.
     */
    private fun registerForActivityResult() {
        activityResultLauncherPaymentMethod = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResult(3, result)
        }
        activityResultLauncherSuccess = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResult(4, result)
        }
    }

    /**
     * An intent counts as a deep link only when it carries ACTION_VIEW and a data URI; a missing
     * intent returns false.
     */
    private fun isADeepLink(startIntent: Intent?): Boolean {
        val action = startIntent?.action
        val data = startIntent?.data

        return action == Intent.ACTION_VIEW && data != null
    }

    private fun goToPaymentActivity() {
        val intent = Intent(this@PaymentDetailActivity, PaymentActivity::class.java)
        startActivity(intent)

        finish()
    }

    /**
     * Fills the plan card from the translation map for the current app language; a missing
     * language gives an empty map, so title and subtitle are set to null text.
     */
    private fun setUpPaymentPlan(paymentPlan: PaymentPlan) {
        val currentLanguage = LocaleHelper.getInstance().getLanguage()

        val translations: Map<String, String> = paymentPlan.translate[currentLanguage] ?: mapOf()
        val discount: String? = translations["discount"]
        val description: String? = translations["description"]
        val subtitle: String? = translations["subtitle"]
        val title: String? = translations["title"]

        findViewById<View>(R.id.layoutPaymentPlan).findViewById<TextView>(R.id.textSubtitle).text = subtitle
        findViewById<View>(R.id.layoutPaymentPlan).findViewById<TextView>(R.id.textTitle).text = title
        // Description and discount overwrite the layout only when non-empty, so the layout's own
        // defaults remain otherwise.
        if (description.isNullOrEmpty().not()) {
            findViewById<View>(R.id.layoutPaymentPlan).findViewById<TextView>(R.id.textDescription).text = description
        }
        if (discount.isNullOrEmpty().not()) {
            Utils.ensureVisibility(findViewById<View>(R.id.layoutPaymentPlan), true)
            findViewById<View>(R.id.layoutPaymentPlan).findViewById<TextView>(R.id.textDiscount).text = discount
        }
        // The color string must be in a form Color.parseColor accepts, such as "#RRGGBB"; an empty
        // string keeps the card's default background.
        if (paymentPlan.color.isNotEmpty()) {
            findViewById<View>(R.id.layoutPaymentPlan).findViewById<CardView>(R.id.card).setCardBackgroundColor(
                Color.parseColor(paymentPlan.color))
        }
        // The card is display-only on this screen.
        findViewById<View>(R.id.layoutPaymentPlan).findViewById<CardView>(R.id.card).isClickable = false
    }

    /**
     * The "usd" currency gets one label and every other currency gets the second label; the same
     * label is used in the price row and on the button.
     */
    private fun setUpPaymentTotalCalculation(paymentPlan: PaymentPlan) {
        var currency: String = if (paymentPlan.price.currency == "usd") {
            "ដុល្លា"
        } else {
            "រៀល"
        }

        findViewById<View>(R.id.layoutPaymentTotalCalculation).findViewById<TextView>(R.id.textPrice).text =
                paymentPlan.price.amount.toString() + " " + currency
        // The button label joins the pay text, the amount as a Float and the currency label, with
        // no separator added after the pay text.
        paymentTotalAmount = paymentPlan.price.amount.toFloat()
            findViewById<AppCompatButton>(R.id.btnPay).text =
                    resources.getString(R.string.PAY_APL_ACT_DET_btn_pay) +
                            "$paymentTotalAmount $currency"
    }
    
    private fun setUpBuyButton() {
        findViewById<AppCompatButton>(R.id.btnPay).setOnClickListener(this)
    }

    /**
     * The toolbar's navigation icon behaves exactly like the system back action.
     */
    private fun setUpBackButton() {
        findViewById<View>(R.id.includeToolbar).findViewById<MaterialToolbar>(R.id.toolbarPaymentOption).setNavigationOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onBackPressed()
                }
            }
        )
    }

    /**
     * Masks the purchase token before it is stored: the first 10 and last 4 characters stay and
     * the middle becomes X. For a 20-character token this gives 10 kept characters, 6 X's and 4
     * kept characters. An empty token is stored as empty.
     */
    private fun addPaymentErrorLog (planId: String, sku: String, token: String, error: String) {
        val maskToken = if (token.isEmpty()) {
            ""
        } else {
            val tokenStart = token.substring(0, 10)
            val mask = "X".repeat(token.substring(10, token.length - 4).length)
            val tokenEnd = token.substring(kotlin.math.max(0, token.length-4))
            "$tokenStart$mask$tokenEnd"
        }

        // The creation time is filled in by the Firestore server, not by the device clock.
        val data: HashMap<String, Any> = hashMapOf(
            "created" to FieldValue.serverTimestamp(),
            "errorMessage" to error,
            "payway" to "GOOGLE PAY",
            "planId" to planId,
            "sku" to sku,
            "token" to maskToken
        )
        viewModel.addPaymentErrorLog(data)
    }

    /**
     * Play Billing's listener for the flow launched in initiatePurchase. OK with a null list falls
     * through to the generic error branch.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated")
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                Log.d(TAG, "billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null")
                handlePurchases(purchases)
            }
            // An already-owned product is looked up with the synchronous queryPurchases and sent
            // through handlePurchases, so an earlier unconsumed purchase can still be verified and
            // consumed.
            billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED")
                //Item already owned... call queryPurchases to verify and process all such items
                val alreadyPurchases = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
                val alreadyPurchasesResult = alreadyPurchases.purchasesList
                alreadyPurchasesResult?.let { handlePurchases(it) }
            }
            // A user cancel is only toasted and is not written to the error log.
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d(TAG, "Purchase Canceled")
                Toast.makeText(applicationContext, "Purchase Canceled", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val message = "Error! responseCode: ${billingResult.responseCode}, debugMessage: ${billingResult.debugMessage}"
                Log.d(TAG, message)
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()

                addPaymentErrorLog(paymentPlan.id, "", "", message)
            }
        }
    }

    /**
     * Reuses the client when it is ready; otherwise it builds a new client, stores it in the field
     * and connects, so initiatePurchase always runs on the client held in billingClient.
     */
    private fun pay(productId: String) {
        Log.d(TAG, "pay: $productId")
        //check if service is already connected
        val billingClient = this.billingClient
        if (billingClient != null && billingClient.isReady) {
            Log.d(TAG, "billingClient is Ready")
            initiatePurchase(productId)
        }
        //else reconnect service
        else {
            Log.d(TAG, "billingClient is Not Ready")
           val billingClient1 =
               BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            this.billingClient = billingClient1
            // The purchase starts from the setup callback, so it waits until the connection
            // succeeds; a failed setup is logged to the error collection instead.
            billingClient1.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.d(TAG, "onBillingSetupFinished")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "billingResult.responseCode == BillingClient.BillingResponseCode.OK")
                        initiatePurchase(productId)
                    } else {
                        val message = "Error! responseCode: ${billingResult.responseCode}, debugMessage: ${billingResult.debugMessage}"
                        Log.d(TAG, message)
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()

                        addPaymentErrorLog(paymentPlan.id, "", "", message)
                    }
                }

                // A disconnect is only logged; the next Pay click finds the client not ready and
                // reconnects it.
                override fun onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected")
                }
            })
        }
    }

    /**
     * Queries details for this single INAPP product id and launches the billing flow with the
     * first result; the outcome arrives in onPurchasesUpdated.
     */
    private fun initiatePurchase(productId: String) {
        Log.d(TAG, "initiatePurchase")
        val skuList: MutableList<String> = java.util.ArrayList()
        skuList.add(productId)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList -> //check skuDetailsList...
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "billingResult.responseCode == BillingClient.BillingResponseCode.OK")
                // An empty or null details list means Play returned no product for this id, which
                // is toasted and logged as an error.
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    Log.d(TAG, "skuDetailsList != null && skuDetailsList.size > 0")
                    //skuDetailsList... -> log
                    for(skuDetails in skuDetailsList) {
                        Log.d(TAG, "skuDetailsList's title: ${skuDetails.title}")
                        Log.d(TAG, "skuDetailsList's description: ${skuDetails.description}")
                        Log.d(TAG, "skuDetailsList's price: ${skuDetails.price}")
                        Log.d(TAG, "skuDetailsList's type: ${skuDetails.type}")
                    }
                    // Only one id was queried, so the first entry is the product being bought.
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    billingClient!!.launchBillingFlow(this@PaymentDetailActivity, flowParams)
                    Log.d(TAG, "launchBillingFlow")
                } else {
                    //try to add item/product id "purchase" inside managed product in google play console
                    Log.d(TAG, "Purchase Item not Found")
                    Toast.makeText(applicationContext, "Purchase Item not Found", Toast.LENGTH_SHORT).show()

                    addPaymentErrorLog(paymentPlan.id, "", "", "Purchase Item not Found")
                }
            } else {
                val message = "Error! responseCode: ${billingResult.responseCode}, debugMessage: ${billingResult.debugMessage}"
                Log.d(TAG, message)
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()

                addPaymentErrorLog(paymentPlan.id, "", "", message)
            }
        }
    }

    /**
     * Handles only purchases whose sku equals the plan's googleProductId; purchases of other
     * products are skipped without any message.
     */
    private fun handlePurchases(
        purchases: List<Purchase>
    ) {
        Log.d(TAG, "handlePurchases")
        val productId: String = paymentPlan.googleProductId

        for (purchase in purchases) {
            when {
                // A completed purchase is verified by the server call first, and it is consumed
                // only after that call reports code 200.
                productId == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                    Log.d(TAG, "productId == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.PURCHASED")
                    //if item is purchased
                    //verify with firebase cloud
                    val planId = paymentPlan.id
                    val sku = purchase.sku
                    val token = purchase.purchaseToken

                    getGooglePurchaseVerification(planId, sku, token).addOnCompleteListener { task ->
                        Log.d(TAG, "getGooglePurchaseVerification: completed! result: $task")
                        // A missing "code" is treated as 0, which fails the check and goes to the
                        // error branch.
                        val code = task.result.get("code") ?: 0
                        if (code == 200) {
                            // Only unacknowledged purchases are consumed; consumeListener then
                            // finishes the success flow.
                            if (!purchase.isAcknowledged) {
                                Log.d(TAG, "!purchase.isAcknowledged")

                                //then consume
                                val consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingClient!!.consumeAsync(consumeParams, consumeListener)
                            }
                        } else {
                            // A missing "message" is logged as an empty string; here the real sku
                            // and masked token are stored, unlike the other error logs.
                            val message = task.result.get("message") ?: ""
                            val errorMessage = "Error! code: $code, message: $message"
                            Log.d(TAG, errorMessage)

                            addPaymentErrorLog(paymentPlan.id, purchase.sku, purchase.purchaseToken, errorMessage)

                            if (this@PaymentDetailActivity::loadingPopup.isInitialized && loadingPopup.isShowing) {
                                loadingPopup.dismiss()
                            }
                            Toast.makeText(
                                this@PaymentDetailActivity,
                                resources.getString(R.string.PAY_APL_ACT_DET_toast_transaction_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // still waiting for server to return response. fire loading popmenu here
                    loadingPopup = LoadingPopup(this@PaymentDetailActivity)
                    loadingPopup.show()
                }
                // Pending and unspecified purchases are only toasted and logged; they are not
                // verified or consumed here.
                productId == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.PENDING -> {
                    Log.d(TAG, "Purchase is Pending. Please complete Transaction")
                    Toast.makeText(
                        applicationContext,
                        "Purchase is Pending. Please complete Transaction",
                        Toast.LENGTH_SHORT
                    ).show()

                    addPaymentErrorLog(paymentPlan.id, "", "", "Purchase is Pending. Please complete Transaction")
                }
                productId == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                    Log.d(TAG, "Purchase Status Unknown")
                    Toast.makeText(applicationContext, "Purchase Status Unknown", Toast.LENGTH_SHORT).show()

                    addPaymentErrorLog(paymentPlan.id, "", "", "Purchase Status Unknown")
                }
            }
        }
    }

    /**
     * Sends the plan id, sku and full token to the view model's verification call; only the token
     * length is written to logcat.
     */
    private fun getGooglePurchaseVerification(planId: String, sku: String, token: String): Task<HashMap<String, Any>> {
        Log.d(TAG, "getGooglePurchaseVerification")
        Log.d(TAG, "planId: $planId")
        Log.d(TAG, "sku: $sku")
        Log.d(TAG, "token length: ${token.length}")
        val data = hashMapOf(
            "planId" to planId,
            "sku" to sku,
            "token" to token
        )

        return viewModel.getGooglePurchaseVerification(data)
    }

    /**
     * Sorts the plan into statuses: status 1 with a positive amount is "premium", status 1
     * otherwise is "trial", status 0 is "expired", and null is "free". Only free and expired
     * count; for example, status 1 with amount 0 returns false, and any other status leaves "" and
     * also returns false.
     */
    private fun isFreeOrExpiredUser(currentUserPlan: UserPlan?): Boolean {
        var premiumStatus = ""
        if (currentUserPlan != null && currentUserPlan.status == 1) {
            premiumStatus = if (currentUserPlan.price.amount > 0) {
                Log.d(TAG, "User payment status: premium")
                "premium"
            } else {
                Log.d(TAG, "User payment status: trial")
                "trial"
            }
        }
        if (currentUserPlan != null && currentUserPlan.status == 0) {
            Log.d(TAG, "User payment status: expired")
            premiumStatus = "expired"
        }
        if (currentUserPlan == null) {
            Log.d(TAG, "User payment status: free")
            premiumStatus = "free"
        }
        return premiumStatus == "free" ||
                    premiumStatus == "expired"
    }

    /**
     * Deep-link gate: checks the user's plan documents and loads the requested plan only for free
     * or expired users; premium and trial users get an error popup.
     */
    private fun setUpPrePaymentFromDeeplink(planId: String) {
        viewModel = ViewModelProvider(this).get(PaymentDetailViewModel::class.java)
        viewModel.getUserPlan()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    // A null or non-existent document is treated as no plan, which counts as a
                    // free user.
                    var currentUserPlan: UserPlan? = (if (document != null && document.exists()) {
                        document.toObject<UserPlan>(UserPlan::class.java)
                    } else {
                        null
                    }) as UserPlan?

                    if (isFreeOrExpiredUser(currentUserPlan)) {
                        setUpPayment(planId)
                    } else {
                        val errorMessage: String = getString(R.string.plan_is_not_for_premium_users)
                        paymentErrorPopup = PaymentPlanErrorPopup(this@PaymentDetailActivity, errorMessage, this@PaymentDetailActivity)
                        paymentErrorPopup.show()
                    }
                }
            }
            .addOnFailureListener { exception ->
                Log.w(TAG, "Error getting documents: ", exception)
            }
    }

}
