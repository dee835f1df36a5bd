/*
 * Hosts the grid of resource categories and keeps it in step with the current user. The
 * ViewModel's user LiveData drives the screen. Each emission refreshes coin and avatar and stores
 * level id and role for the adapter. It then either sets the role filter and starts observing
 * categories, or only replaces the filter when the ViewModel reports it is already listening. Each
 * category emission rebuilds the grid with a new adapter.
 */
package com.soldenia.tesdopi.view.resource

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.fragment.BaseFragment
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.DpToPx
import com.soldenia.tesdopi.helper.gridSpacingItemDecoration.GridSpacingItemDecoration
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.ResourceCategory
import kotlinx.android.synthetic.main.fragment_resource.*

class ResourceFragment : BaseFragment() {
    private lateinit var viewModel: ResourceViewModel
    private var userLevelId = ""
    private var userRole = 0

    companion object {
        fun newInstance() = ResourceFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This relies on onViewCreated having run first, since viewModel is lateinit and only
        // assigned in init.
        viewModel.clearAllListener()
    }

    override fun getMainLayoutResourceId(): Int {
        return R.layout.fragment_resource
    }


    private fun init() {
        viewModel = ViewModelProvider(this).get(ResourceViewModel::class.java)
        viewModel.getUser().observe(viewLifecycleOwner, { user ->
            updateUserCoin(user.totalCoin.toString())
            updateUserAvatar(user.avatar, user.isPremium)

            // Update user information
            userLevelId = user.levelId
            userRole = user.role

            if (viewModel.hasStartListening) updateCategory(user.role)
            else initCategory(user.role)
        })
    }

    private fun initCategory(userRole: Int) {
        // setFilter runs before getCategory is called and observed, so the filter is in place
        // before the category stream is requested.
        viewModel.setFilter(getCategoryFilter(userRole))
        viewModel.getCategory().observe(viewLifecycleOwner,  { categories ->
            // Bind data to views
            setUpResourceCategory(categories)
        })
    }

    private fun updateCategory(userRole: Int) {
        viewModel.updateFilter(getCategoryFilter(userRole))
    }

    private fun setUpResourceCategory(categories: List<ResourceCategory>) {
        // There are three columns, and the decoration's first argument is also 3, so change both
        // together.
        recyclerViewResource.layoutManager = GridLayoutManager(context, 3)
        recyclerViewResource.addItemDecoration(GridSpacingItemDecoration().GridSpacingItem(3, DpToPx(resources).dpToPx(0), true, false))
        recyclerViewResource.adapter = ResourceCategoryAdapter(requireContext(), userLevelId, userRole, categories)
    }

    private fun getCategoryFilter(userRole: Int): QueryFilter {
        return QueryFilter().apply {
            checkUserRole(userRole)
            orderBy("rank")
        }
    }

}
