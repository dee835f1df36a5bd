/*
 * Reuses the generic test result screen for competency tests by naming CompetencyViewModel as its
 * view model class and CompetencyTestActivity as its test activity class.
 */
package com.soldenia.tesdopi.view.course.competency

import com.soldenia.tesdopi.view.course.test.TestActivity
import com.soldenia.tesdopi.view.course.test.TestResultActivity
import com.soldenia.tesdopi.view.course.test.TestViewModel

class CompetencyResultActivity : TestResultActivity() {

    override var viewModelClass: Class<out TestViewModel> = CompetencyViewModel::class.java
    override var testActivityClass: Class<out TestActivity> = CompetencyTestActivity::class.java
}
