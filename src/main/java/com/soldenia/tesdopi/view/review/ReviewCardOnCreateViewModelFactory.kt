package com.soldenia.tesdopi.view.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds ReviewCardActivity's view model. A review has no section number, so it gets 0, as in
 * ReviewViewModel.
 */
class ReviewCardOnCreateViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ReviewCardViewModel(0) as T
}
