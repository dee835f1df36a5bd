/*
 * Reuses the shared test result screen for diagnostic tests, supplying DiagnoseTestActivity as its
 * test activity class and DiagnoseViewModel as its view model class.
 */
package com.soldenia.tesdopi.view.diagnose

import com.soldenia.tesdopi.view.course.test.TestActivity
import com.soldenia.tesdopi.view.course.test.TestResultActivity
import com.soldenia.tesdopi.view.course.test.TestViewModel

class DiagnoseResultActivity : TestResultActivity() {
    override var testActivityClass: Class<out TestActivity> = DiagnoseTestActivity::class.java
    override var viewModelClass: Class<out TestViewModel> = DiagnoseViewModel::class.java
}
