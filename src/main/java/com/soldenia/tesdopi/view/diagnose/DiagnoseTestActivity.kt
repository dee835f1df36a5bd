/*
 * Runs the shared test screen with DiagnoseViewModel and replaces the retake-wrong flow tag with
 * its own value.
 */
package com.soldenia.tesdopi.view.diagnose

import com.soldenia.tesdopi.view.course.test.TestActivity
import com.soldenia.tesdopi.view.course.test.TestViewModel

class DiagnoseTestActivity : TestActivity() {
    override var viewModelClass: Class<out TestViewModel> = DiagnoseViewModel::class.java
    override var FLOW_TAG_RETAKE_WRONG_FLOW: Int = 9
}
