/*
 * Serializable holder for a confirm popup's icon, subtitle alignment, texts and both button
 * labels.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class ConfirmLeavePopupData : Serializable {
    var icon = 0
    var subtitleAlignment = 0
    var btnCancelLabel = ""
    var btnOkLabel = ""
    var subtitle = ""
    var title = ""
}
