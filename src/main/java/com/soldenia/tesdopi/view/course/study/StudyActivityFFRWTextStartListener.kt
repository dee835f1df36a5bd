/*
 * Makes the given text view VISIBLE when an animation it listens to starts; the other callbacks
 * are empty, so it stays shown afterwards.
 */
package com.soldenia.tesdopi.view.course.study

import android.animation.Animator
import android.view.View

class StudyActivityFFRWTextStartListener(private val text: View) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
        text.visibility = View.VISIBLE
    }
}
