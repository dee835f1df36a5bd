/*
 * Exposes the fragment's loadingPopup property as a mutable property reference. A hand-written
 * reference class reads and writes it on the receiver fragment, and an extension property gives a
 * bound reference to it.
 */
package com.soldenia.tesdopi.view.school

import com.soldenia.tesdopi.component.popup.LoadingPopup
import kotlin.reflect.KMutableProperty0
import kotlin.jvm.internal.MutablePropertyReference0Impl

class LoadingPopupReference(fragment: SchoolFragment) : MutablePropertyReference0Impl(
    fragment,
    SchoolFragment::class.java, "loadingPopup", "getLoadingPopup()Lcom/soldenia/tesdopi/component/popup/LoadingPopup;", 0
) {
    override fun get(): Any? {
        return (receiver as SchoolFragment).loadingPopup
    }

    /**
     * The cast throws if value is null or not a LoadingPopup.
     */
    override fun set(value: Any?) {
        (receiver as SchoolFragment).loadingPopup = value as LoadingPopup
    }
}


val SchoolFragment.loadingPopupReference : KMutableProperty0<LoadingPopup?>
    get() = this::loadingPopup
