/*
 * Runs the generic test screen as a competency test by swapping in CompetencyViewModel and setting
 * the retake-wrong flow tag to 6.
 */
package com.soldenia.tesdopi.view.course.competency

import com.soldenia.tesdopi.view.course.test.TestActivity
import com.soldenia.tesdopi.view.course.test.TestViewModel

class CompetencyTestActivity : TestActivity() {

    override var viewModelClass: Class<out TestViewModel> = CompetencyViewModel::class.java
    override var FLOW_TAG_RETAKE_WRONG_FLOW: Int = 6
}
