/*
 * Hides the given text view by setting it to GONE when an animation it listens to ends; the start,
 * repeat and cancel callbacks do nothing.
 */
package com.soldenia.tesdopi.view.course.study

import android.animation.Animator
import android.view.View

class StudyActivityFFRWTextEndListener(private val text: View) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        text.visibility = View.GONE
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }
}
