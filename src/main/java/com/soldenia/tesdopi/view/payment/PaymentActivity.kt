/*
 * Lets the user pick a regular payment plan and continue to the payment details screen. On
 * creation it asks the view model for the user and for plans filtered to status 1 and type REGULAR
 * in rank order, greets the user in the toolbar and fills a list whose adapter reports selections
 * back through onItemClick. The pay area stays hidden until a plan is selected; pressing the
 * button launches the detail screen with the chosen plan id. A result code of 3 from that screen
 * opens the success screen and closes this one, while going back finishes with result code 2.
 */
package com.soldenia.tesdopi.view.payment

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.model.PaymentPlan
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.User
import com.google.android.material.appbar.MaterialToolbar

class PaymentActivity : BaseActivity(), View.OnClickListener,
    PaymentPlanAdapter.PaymentPlanListener {

    private lateinit var viewModel: PaymentViewModel
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Selection state copied from the adapter's last onItemClick; planPosition stays -1 until the
     * first click.
     */
    private var hasSelect = false
    private var price: Float = 0F
    private var currency = ""
    private var planPosition = -1
    private var user = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        init()
    }

    override fun onBackPressed() {
        // Both the back button and the toolbar's navigation icon finish with result code 2 instead
        // of the default result.
        setResult(2)
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnPay -> {
                startActivity()
            }
        }
    }

    override fun onItemClick(
        position: Int, hasSelect: Boolean,
        price: Float, currency: String
    ) {
        // A deselect arrives with hasSelect false, which hides the pay area again.
        this.hasSelect = hasSelect
        this.price = price
        this.currency = currency
        planPosition = position
        changeBuyButtonText()
        changeBuyButtonVisibility()
    }

    private fun onActivityResult(requestCode: Int, result: ActivityResult) {
        when (requestCode) {
            // 4 is the only request code, passed by the launcher callback; any result code other
            // than 3 leaves the user on this screen.
            4 -> {
                when (result.resultCode) {
                    3 -> {
                        startActivity(Intent(this, PaymentSuccessActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    private fun changeBuyButtonVisibility() {
        val layoutPay = findViewById<FrameLayout>(R.id.layoutPay)
        layoutPay.visibility = if (!hasSelect) View.GONE else View.VISIBLE
    }

    private fun init() {
        //View Model
        viewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)
        viewModel.setUpFilter(getFilter())
        // The observed user is kept, and its first name is shown in the toolbar greeting on every
        // update.
        viewModel.getUser().observe(this, { user ->
            this.user = user
            setUpToolbar(user.firstName)
        })
        // A null or empty plan list shows a toast and leaves the list without an adapter, so no
        // plan can be selected.
        viewModel.getPlan().observe(this, { plans ->
            if (plans.isNullOrEmpty()) Toast.makeText(
                this,
                "Error getting plans!", Toast.LENGTH_LONG
            ).show()
            else setUpPaymentPlan(plans)
        })
        //Set up click listeners
        setUpClickListeners()
        // The Activity Result API requires launchers to be registered before the activity is
        // started, which holds because init runs from onCreate.
        registerForActivityResult()
    }

    private fun registerForActivityResult() {
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            onActivityResult(4, it)
        }
    }

    private fun setUpToolbar(name: String?) {
        val includeToolbar = findViewById<View>(R.id.includeToolbar)
        val toolbar = includeToolbar.findViewById<MaterialToolbar>(R.id.toolbarPayment)
        val tvToolbarTitle = includeToolbar.findViewById<TextView>(R.id.tvHello)
        // The greeting is the subtitle string followed by the name and an exclamation mark.
        tvToolbarTitle.text = resources
            .getString(R.string.PAY_APL_ACT_activity_subtitle) + name + "!"
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setUpPaymentPlan(plans: List<PaymentPlan>?) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewPaymentPrice)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The only caller passes a list it has already checked as non-empty, so the non-null
        // assertion holds.
        recyclerView.adapter = PaymentPlanAdapter(this, plans!!, this)
    }

    private fun setUpClickListeners() {
        val btnPay = findViewById<AppCompatButton>(R.id.btnPay)
        btnPay.setOnClickListener(this)
        // The pay area starts hidden and only appears after onItemClick reports a selection.
        findViewById<FrameLayout>(R.id.layoutPay).visibility = View.GONE
        // LinkMovementMethod makes links inside this text view respond to taps.
        findViewById<TextView>(R.id.textView14).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.textView14).linksClickable = true
    }

    private fun startActivity() {
        val intent = Intent(this, PaymentDetailActivity::class.java)
        val bundle = Bundle()
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewPaymentPrice)
        val paymentPlanAdapter = recyclerView.adapter as PaymentPlanAdapter
        // planPosition is already set here because the pay button is only visible after a
        // selection.
        val selectedPlan = paymentPlanAdapter.getPaymentPlan(planPosition)
        // The detail screen receives flow 2 and the chosen plan's id; its result comes back
        // through the launcher registered in init.
        bundle.putInt("PAYMENT_FLOW", 2)
        bundle.putString("PAYMENT_PLAN_ID", selectedPlan.id)
        intent.putExtras(bundle)
        activityResultLauncher.launch(intent)

    }

    private fun changeBuyButtonText() {

        val btnBuy = findViewById<AppCompatButton>(R.id.btnPay)
        // The label is set to the same fixed string on every selection.
        btnBuy.text = resources.getString(R.string.PAY_APL_ACT_btn_pay)
    }

    private fun getFilter(): QueryFilter {
        val filter = QueryFilter()
        filter.whereEqualTo("status", 1)
        filter.whereEqualTo("type", "REGULAR")
        filter.orderBy("rank")
        return filter
    }
}
