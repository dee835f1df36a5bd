/*
 * Screen that shows the user's current payment plan and routes them to buy, renew or change it. On
 * start it observes three view-model streams. The plan stream either fills the plan card or, when
 * no plan exists, opens the first-payment flow. The user stream decides whether the premium
 * advantages list is shown and loaded. Two result launchers feed one private onActivityResult with
 * codes 5 and 4, and the buy button's target depends on the plan fields and button text that
 * setUpPlanStatus leaves behind.
 */
package com.soldenia.tesdopi.view.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.popup.LoadingPopup
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.PremiumAdvantage
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.model.UserPlan
import com.google.android.material.appbar.MaterialToolbar

class PaymentActivePlanActivity: BaseActivity(), View.OnClickListener{

    /**
     * Launcher for the first-payment flow, which is opened when no active plan exists. Its results
     * are handled as request code 5.
     */
    private lateinit var activityResultLauncherFirstPayment: ActivityResultLauncher<Intent>
    /**
     * Launcher for buy, renew and change-plan screens. Its results are handled as request code 4,
     * which currently triggers nothing.
     */
    private lateinit var activityResultLauncherSuccess: ActivityResultLauncher<Intent>
    /**
     * Set only in setUpActivePlan, after the status views are updated. onClick reads it to pick
     * the buy target.
     */
    private lateinit var userActivePlan: UserPlan
    private lateinit var viewModel : PaymentActivePlanViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_active_plan)
        // init runs before the launchers are assigned. Its observers deliver plan data only once
        // the activity is started, and by then registerForActivityResult has already run during
        // onCreate.
        init()
        registerForActivityResult()
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnBuy -> {
                // Only a REGULAR plan whose button shows the expired label goes to the detail
                // screen for that same plan. Every other case, including an empty planId, falls
                // through to the general plan list.
                if(userActivePlan.planId.isNotEmpty()){
                    if(userActivePlan.type == "REGULAR"){
                        val btn = findViewById<AppCompatButton>(R.id.btnBuy)
                        // The button text is the flag here: setUpPlanStatus sets this label only
                        // in its expired branch, when status is not 1.
                        if(btn.text == resources.getString(R.string.PAY_APL_btn_buy_st_expired)){
                            val intent = Intent(this, PaymentDetailActivity::class.java)
                            val bundle = Bundle()
                            // PAYMENT_FLOW 1 and the plan id tell the detail screen which plan to
                            // renew.
                            bundle.putInt("PAYMENT_FLOW", 1)
                            bundle.putString("PAYMENT_PLAN_ID", userActivePlan.planId)
                            intent.putExtras(bundle)
                            activityResultLauncherSuccess.launch(intent)
                            return
                        }
                    }
                }
                activityResultLauncherSuccess.launch(Intent(this, PaymentActivity::class.java))
            }
            R.id.textChangePlan -> activityResultLauncherSuccess.launch(Intent(this, PaymentActivity::class.java))
        }
    }

    private fun init(){
        // The popup stays up until the first plan value arrives. It is dismissed whether that
        // value is null or a plan.
        val loading = LoadingPopup(this)
        loading.show()
        viewModel = ViewModelProvider(this).get(PaymentActivePlanViewModel::class.java)
        viewModel.getUserActivePlan().observe(this, object :Observer<UserPlan?> {
            override fun onChanged(plan: UserPlan?) {
                loading.dismiss()

                if(plan == null){
                    // A null plan means the user has none, so the first-payment flow opens. If
                    // that flow returns result code 2, this screen finishes.
                    activityResultLauncherFirstPayment.launch(Intent(this@PaymentActivePlanActivity, PaymentActivity::class.java))
                }else{
                    setUpActivePlan(plan)
                }
            }
        })
        viewModel.getUser().observe(this, object : Observer<User?> {
            override fun onChanged(user: User?) {
                // Free users and trial users see the advantages group and trigger loading of the
                // offers list. For full premium users the group is hidden and offers are never
                // requested.
                if(!user!!.isPremium || user.isTrial){
                    viewModel.getPremiumOffers().observe(this@PaymentActivePlanActivity, object : Observer<List<PremiumAdvantage>>{
                        override fun onChanged(advantages: List<PremiumAdvantage>) {
                            setUpPremiumOffers(advantages!!)
                        }
                    })
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupPremiumAdvantage), true)
                }
                else{
                    Utils.ensureVisibility(findViewById<Group>(R.id.groupPremiumAdvantage), false)
                }
            }
        } )
        setUpButtons()
    }

    private fun registerForActivityResult() {
        activityResultLauncherFirstPayment = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    // The fixed code 5 lets the shared handler tell a first-payment result apart
                    // from the other launcher's results.
                    this@PaymentActivePlanActivity.onActivityResult(5, result)
                }
            })

        activityResultLauncherSuccess = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    this@PaymentActivePlanActivity.onActivityResult(4, result)
                }
            })
    }

    private fun onActivityResult(requestCode: Int, result: ActivityResult) {
        when (requestCode) {
            5 -> {
                // Result code 2 from the first-payment flow closes this screen. Any other code
                // leaves it open with whatever the plan stream shows.
                if(result.resultCode == 2){
                    finish()
                }
            }
            4 -> {}
        }
    }

    private fun setUpActivePlan(activePlan: UserPlan){

        val userLang = LocaleHelper.getInstance().language
        // Plan texts are looked up by the current language. An unknown language yields an empty
        // map, so title and subtitle become blank strings.
        val planLang: Map<String, String> = (activePlan.translate[userLang] as HashMap<String, String>?) ?: emptyMap()
        val description = planLang["description"]
        val subtitle = planLang["subtitle"] ?: ""
        val title = planLang["title"] ?: ""
        findViewById<View>(R.id.layoutActivePlan).findViewById<TextView>(R.id.textPlanPrice).text = subtitle
        findViewById<View>(R.id.layoutActivePlan).findViewById<TextView>(R.id.textPlanTitle).text = title
        // A missing or empty description leaves whatever text the layout already holds, rather
        // than blanking it.
        if(!description.isNullOrEmpty()){
            findViewById<View>(R.id.layoutActivePlan).findViewById<TextView>(R.id.textPlanDescription).text = description
        }
        setUpPlanStatus(activePlan)
        userActivePlan = activePlan
    }

    private fun setUpPlanStatus(activePlan: UserPlan) {
        val endDate = NumberHelper.getDateAsStringFromTimestamp(activePlan.endDate)
        val startDate = NumberHelper.getDateAsStringFromTimestamp(activePlan.startDate)
        // An empty planId gets placeholder dates and hides the status badge, change-plan link and
        // buy button. The return skips the status checks below.
        if(activePlan.planId.isEmpty()){

            setUpDates("???", "???", resources.getString(R.string.PAY_APL_text_expiry_st_normal), R.color.midnight)

            val status = findViewById<TextView>(R.id.textPlanStatus)
            if(status.visibility == View.VISIBLE){ status.visibility = View.GONE }
            val changePlan = findViewById<TextView>(R.id.textChangePlan)
            if(changePlan.visibility == View.VISIBLE){ changePlan.visibility = View.GONE }
            val btnBuy = findViewById<AppCompatButton>(R.id.btnBuy)
            if(btnBuy.visibility == View.VISIBLE){ btnBuy.visibility = View.GONE }
            return
        }

        // Status 1 counts as active: real dates in the normal colour, with all purchase controls
        // hidden. Any other value, for example 0, is treated as expired.
        if(activePlan.status == 1){
            setUpDates(startDate, endDate, resources.getString(R.string.PAY_APL_text_expiry_st_normal), R.color.midnight)

            val status = findViewById<TextView>(R.id.textPlanStatus)
            if(status.visibility == View.VISIBLE){ status.visibility = View.GONE }
            val changePlan = findViewById<TextView>(R.id.textChangePlan)
            if(changePlan.visibility == View.VISIBLE){ changePlan.visibility = View.GONE }
            val btnBuy = findViewById<AppCompatButton>(R.id.btnBuy)
            if(btnBuy.visibility == View.VISIBLE){ btnBuy.visibility = View.GONE }
        }
        else{
            setUpDates(startDate, endDate, resources.getString(R.string.PAY_APL_text_expiry_st_normal), R.color.milano_red)

            val btnBuy = findViewById<AppCompatButton>(R.id.btnBuy)
            // onClick compares against this label to decide that a REGULAR plan should be renewed.
            btnBuy.text = resources.getString(R.string.PAY_APL_btn_buy_st_expired)

            val status = findViewById<TextView>(R.id.textPlanStatus)
            status.text = resources.getString(R.string.PAY_APL_text_plan_status_st_expired)
            // The badge background is tinted red and its text set to white to mark the expiry.
            status.background.setTint(ContextCompat.getColor(this, R.color.milano_red))
            findViewById<TextView>(R.id.textPlanStatus).setTextColor(ContextCompat.getColor(this, R.color.white))
            if(status.visibility == View.GONE){ status.visibility = View.VISIBLE }
            val changePlan = findViewById<TextView>(R.id.textChangePlan)
            if(changePlan.visibility == View.GONE){ changePlan.visibility = View.VISIBLE }
            if(btnBuy.visibility == View.GONE){ btnBuy.visibility = View.VISIBLE }

            // The change-plan link only becomes clickable in the expired branch, which is also the
            // only branch that shows it.
            findViewById<TextView>(R.id.textChangePlan).setOnClickListener(this)
        }
    }

    /**
     * The expiry label and the expire date always share one colour: midnight normally, milano_red
     * when expired.
     */
    private fun setUpDates(startDate: String, expireDate: String, expiry: String, expireColor: Int){

        findViewById<TextView>(R.id.textStartDate).text = startDate
        findViewById<TextView>(R.id.textExpireDate).text = expireDate
        findViewById<TextView>(R.id.textExpireDate).setTextColor(ContextCompat.getColor(this, expireColor))
        findViewById<TextView>(R.id.textExpiry).text = expiry
        findViewById<TextView>(R.id.textExpiry).setTextColor(ContextCompat.getColor(this, expireColor))
    }

    private fun setUpButtons(){
        findViewById<AppCompatButton>(R.id.btnBuy).setOnClickListener(this)
        findViewById<MaterialToolbar>(R.id.toolbarPaymentActivePlan).setNavigationOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The toolbar's navigation icon behaves like the system back action.
                this@PaymentActivePlanActivity.onBackPressed()
            }
        })
    }

    /**
     * Each call installs a new layout manager and a new adapter, so the list always shows the
     * latest advantages delivered by the view model.
     */
    internal fun setUpPremiumOffers(advantages: List<PremiumAdvantage>){
        findViewById<View>(R.id.lPremiumAdvantage).findViewById<RecyclerView>(R.id.rvPremiumAdvantage).layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.lPremiumAdvantage).findViewById<RecyclerView>(R.id.rvPremiumAdvantage).adapter = PaymentPremiumAdvantageAdapter(advantages)
    }
}
