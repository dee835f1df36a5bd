/*
 * The getter reads reportPopup from the receiving StudyActivity, and the setter casts the incoming
 * value to ReportProblemBottomSheetDialog before storing it, so null or any other type fails that
 * cast with an exception.
 */
package com.soldenia.tesdopi.view.course.study

import com.soldenia.tesdopi.component.bottomsheet.ReportProblemBottomSheetDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to the activity's reportPopup property.
class StudyActivityReportPopupProperty(studyActivity: StudyActivity) : MutablePropertyReference0Impl(
    studyActivity,
    StudyActivity::class.java,
    "reportPopup",
    "getReportPopup()Lcom/soldenia/tesdopi/component/bottomsheet/ReportProblemBottomSheetDialog;",
    0
) {
    override fun get(): Any? = (receiver as StudyActivity).reportPopup
    override fun set(value: Any?) {
        (receiver as StudyActivity).reportPopup = value as ReportProblemBottomSheetDialog
    }
}
