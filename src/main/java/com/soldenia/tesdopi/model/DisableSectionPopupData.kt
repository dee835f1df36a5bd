/*
 * Carries the icon, title and subtitle for a disabled section popup.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class DisableSectionPopupData : Serializable {
    var icon: Int = 0
    var title: String = ""
    var subtitle: String = ""
}
