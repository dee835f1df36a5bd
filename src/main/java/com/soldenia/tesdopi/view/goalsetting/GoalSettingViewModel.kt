/*
 * Declares the goal-setting screen's ViewModel, which holds no state or methods.
 */
package com.soldenia.tesdopi.view.goalsetting

import androidx.lifecycle.ViewModel

class GoalSettingViewModel : ViewModel() {
}
