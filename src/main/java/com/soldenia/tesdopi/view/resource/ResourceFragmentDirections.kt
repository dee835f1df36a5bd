/*
 * Builds the navigation action from the resource screen to the subject screen, packing category
 * title, category id, level id, color and role into the action's Bundle.
 */
package com.soldenia.tesdopi.view.resource

import android.os.Bundle
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R

class ResourceFragmentDirections private constructor() {
  /**
   * This is private, so callers only ever get it as NavDirections from the factory below, and the
   * receiving screen must read these same five keys.
   */
  private data class ActionResourceFragmentToResourceSubjectFragment(
    val category: String,
    val categoryId: String,
    val levelId: String,
    val color: String,
    val role: Int
  ) : NavDirections {
    override val actionId: Int
      get() = R.id.action_resourceFragment_to_resourceSubjectFragment

    override val arguments: Bundle
      get() {
        // A new Bundle is built on every read of arguments.
        val result = Bundle()
        result.putString("category", this.category)
        result.putString("categoryId", this.categoryId)
        result.putString("levelId", this.levelId)
        result.putString("color", this.color)
        result.putInt("role", this.role)
        return result
      }
  }

  companion object {
    fun actionResourceFragmentToResourceSubjectFragment(
      category: String,
      categoryId: String,
      levelId: String,
      color: String,
      role: Int
    ): NavDirections =
        ActionResourceFragmentToResourceSubjectFragment(category, categoryId, levelId, color,
        role)
  }
}
