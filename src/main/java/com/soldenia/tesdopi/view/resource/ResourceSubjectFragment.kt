package com.soldenia.tesdopi.view.resource

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.popup.ConfirmLeavePopup
import com.soldenia.tesdopi.helper.InternetConnectionHelper
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.ConfirmLeavePopupData
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.ResourceDataBySubject
import com.soldenia.tesdopi.model.User
import com.soldenia.tesdopi.view.payment.PaymentActivePlanActivity
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.functions.Consumer
import java.util.HashMap

/**
 * Shows a category's resources as one ViewPager2 page per subject, with tabs. Content gating uses
 * the user's premium and role flags.
 */
class ResourceSubjectFragment : Fragment(), View.OnClickListener,
    ConfirmLeavePopup.OnPopupButtonClick, ResourceSubjectAdapter.ResourceSubjectAdapterListener {
    private var isUserPremium = false
    private var isContentCreator = false
    private var userLevelPosition = 0
    private lateinit var activatePremiumPopup: ConfirmLeavePopup
    private lateinit var viewModel: ResourceSubjectViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_resource_subject, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model must be assigned first, because every setUp call below reads it.
        viewModel = ViewModelProvider(this).get(ResourceSubjectViewModel::class.java)
        setUpUserInfo()
        setUpResource()
        setUpToolbar()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> v.findNavController().navigateUp()
        }
    }

    /**
     * The adapter asks for this. It stays false until the user LiveData has emitted.
     */
    override fun getUserPremiumStatus(): Boolean {
        return isUserPremium
    }

    override fun getUserRoleStatus(): Boolean {
        return isContentCreator
    }

    /**
     * Each call builds a new popup and replaces the field, so the OK and cancel callbacks dismiss
     * the newest one.
     */
    override fun showActivatePremiumPopup() {
        val popupData = ConfirmLeavePopupData()
        popupData.apply {
            btnCancelLabel = "\u1794\u17c4\u17c7\u1794\u1784\u17cb"
            btnOkLabel = "\u1785\u17bc\u179b\u1787\u17b6\u179f\u1798\u17b6\u1787\u17b7\u1780"
            icon = R.drawable.ic_cat_head_premium
            title = "\u1780\u17d2\u179b\u17b6\u1799\u1787\u17b6\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798"
            subtitle =
                "\u1780\u1798\u17d2\u1798\u179c\u17b7\u1792\u17b8\u179f\u17b7\u1780\u17d2\u179f\u17b6\u1793\u17c1\u17c7 \u179f\u1798\u17d2\u179a\u17b6\u1794\u17cb\u178f\u17c2\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798\u1791\u17c1\u17d4" +
                        " \n\u1785\u1784\u17cb\u1780\u17d2\u179b\u17b6\u1799\u179f\u1798\u17b6\u1787\u17b7\u1780\u1796\u17d2\u179a\u17b8\u1798\u17c0\u1798\u178a\u17c2\u179a\u17ac\u1791\u17c1?"
        }
        activatePremiumPopup = ConfirmLeavePopup(requireContext(), popupData, this)
        activatePremiumPopup.show()
    }

    override fun onOkClicked() {
        activatePremiumPopup.dismiss()
        val intent = Intent(requireContext(), PaymentActivePlanActivity::class.java)
        startActivity(intent)
    }

    override fun onCancelClicked() {
        activatePremiumPopup.dismiss()
    }

    companion object {
        /**
         * This passes no arguments, so getSafeArgs would throw here and getUserRole would fall
         * back to 0.
         */
        fun newInstance() = ResourceSubjectFragment()
    }

    private fun setUpUserInfo() {
        viewModel.getUser().observe(viewLifecycleOwner, object : Observer<User> {
            override fun onChanged(user: User) {
                isUserPremium = user.isPremium
                // Any role above 0 counts as content creator.
                isContentCreator = user.role > 0
            }
        })
    }

    private fun setUpResource() {
        viewModel.setSubjectFilter(getSubjectFilter())
        viewModel.setLevelFilter(getLevelFilter())
        viewModel.setResourceFilter(getResourceFilter())
        queryData()
    }

    private fun getSubjectFilter(): QueryFilter {
        return QueryFilter().apply {
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            // Filters are built from the navigation arguments at setup, so a later change to the
            // user's role does not reach them.
            checkUserRole(getUserRole())
            orderBy("rank")
        }
    }

    private fun getLevelFilter(): QueryFilter {
        return QueryFilter().apply {
            whereEqualTo("schoolId", "9NtXvfW6UsHeIu7ves3I")
            checkUserRole(getUserRole())
            orderBy("rank")
        }
    }

    private fun getResourceFilter(): QueryFilter {
        return QueryFilter().apply {
            whereEqualTo("categoryId", getSafeArgs("categoryId"))
            checkUserRole(getUserRole())
            orderBy("rank")
        }
    }

    /**
     * Decodes the navigation args again on every call. It needs arguments present and the key to
     * be one of the four put below. Otherwise the lookup is null and the !! throws.
     */
    private fun getSafeArgs(type: String): String {
        val hashMap = HashMap<String, String>()
        if (arguments != null) {
            val safeArgs = ResourceSubjectFragmentArgs.fromBundle(arguments!!)

            hashMap.put("category", safeArgs.category)
            hashMap.put("categoryId", safeArgs.categoryId)
            hashMap.put("color", safeArgs.color)
            hashMap.put("levelId", safeArgs.levelId)
        }

        return hashMap.get(type)!!
    }

    /**
     * Without arguments the role is 0, the same as the lowest role checked in setUpUserInfo.
     */
    private fun getUserRole(): Int {
        if (arguments != null) {
            return ResourceSubjectFragmentArgs.fromBundle(arguments!!).role
        }
        return 0
    }

    private fun setUpToolbar() {
        val toolbar: View = requireView().findViewById(R.id.includeToolbar)
        toolbar.findViewById<TextView>(R.id.tvToolbarTitle).text = getSafeArgs("category")
        setUpOnClick()
    }

    /**
     * Resource data is observed only once the total is positive. A total of 0 goes straight to the
     * empty state, and a null total throws.
     */
    private fun queryData() {
        viewModel.getTotalResource().observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(total: Int) {
                if (total!! > 0) {
                    viewModel.getRequiredResourceData()?.observe(
                        viewLifecycleOwner,
                        object : Observer<List<ResourceDataBySubject>> {
                            override fun onChanged(t: List<ResourceDataBySubject>) {
                                setUpData(t)
                            }
                        })
                } else {
                    setUpEmptyState()
                }
            }
        })
    }

    /**
     * On the first non-empty list this creates the adapter and tabs. Later lists go to the
     * existing adapter, so tabs are attached only once. The progress bar is hidden in every case.
     */
    internal fun setUpData(data: List<ResourceDataBySubject>) {
        if (data.isEmpty()) {
            setUpEmptyState()
        } else {
            Utils.ensureVisibility(requireView().findViewById<View>(R.id.coming_soon_layout), false)
            Utils.ensureVisibility(requireView().findViewById<View>(R.id.no_internet_layout), false)
            Utils.ensureVisibility(requireView().findViewById<ViewPager2>(R.id.viewPager2), true)
            if (requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter != null) {
                requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter
                    .let { adapter ->
                        (adapter as ResourceSubjectAdapter).updateList(data)
                    }
            } else {
                requireView().findViewById<ViewPager2>(R.id.viewPager2).orientation = ViewPager2.ORIENTATION_HORIZONTAL
                requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter =
                    ResourceSubjectAdapter(
                        requireContext(),
                        data,
                        getSafeArgs("category"),
                        getSafeArgs("categoryId"),
                        getSafeArgs("levelId"),
                        this
                    )
                // This must run after the adapter is set, because TabLayoutMediator.attach throws
                // if the ViewPager2 has no adapter.
                setUpSubjectTabLayout()
            }
        }
        Utils.ensureVisibility(requireView().findViewById<ProgressBar>(R.id.progressBar), false)
    }

    /**
     * Online with no data shows the coming-soon layout, and offline shows the no-internet layout.
     * The progress bar is hidden at once, before the connectivity result arrives.
     */
    internal fun setUpEmptyState() {
        InternetConnectionHelper.hasInternetConnection().subscribe(object : Consumer<Boolean> {
            override fun accept(t: Boolean?) {
                if (view == null) return
                Utils.ensureVisibility(requireView().findViewById<ViewPager2>(R.id.viewPager2), false)
                if (t!!) {
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.no_internet_layout), false)
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.coming_soon_layout), true)
                } else {
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.coming_soon_layout), false)
                    Utils.ensureVisibility(requireView().findViewById<View>(R.id.no_internet_layout), true)
                }
            }
        })
        Utils.ensureVisibility(requireView().findViewById<ProgressBar>(R.id.progressBar), false)
    }

    private fun setUpSubjectTabLayout() {
        val locale = LocaleHelper.getInstance()
        TabLayoutMediator(
            requireView().findViewById(R.id.tabs),
            requireView().findViewById(R.id.viewPager2),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                // Titles come from the adapter's list, which updateList replaces on later emissions.
                val subject = (requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter as ResourceSubjectAdapter).data
                tab.text = (subject[position].subject?.translate?.get(locale?.getLanguage()) as java.util.HashMap<*, *>?)?.get("title") as CharSequence?
            }).attach()
        // userLevelPosition is never reassigned, so this always opens the first page without
        // animating.
        requireView().findViewById<ViewPager2>(R.id.viewPager2)
            .setCurrentItem(userLevelPosition, false)
    }

    private fun setUpOnClick() {
        requireView().findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
    }
}
