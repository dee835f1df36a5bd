/*
 * Makes the given icon3 view VISIBLE when an animation it listens to starts; the other callbacks
 * are empty, so the view stays shown afterwards.
 */
package com.soldenia.tesdopi.view.course.study

import android.animation.Animator
import android.view.View

class StudyActivityFFRWIcon3StartListener(private val icon3: View) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
        icon3.visibility = View.VISIBLE
    }

}
