package com.soldenia.tesdopi.view.school

import com.soldenia.tesdopi.component.popup.LoadingPopup
import kotlin.reflect.KMutableProperty0

/**
 * Bound reference: get() and set() read and replace this fragment's own loadingPopup.
 */
val SchoolFragment.loadingPopupReference : KMutableProperty0<LoadingPopup>
    get() = this::loadingPopup
