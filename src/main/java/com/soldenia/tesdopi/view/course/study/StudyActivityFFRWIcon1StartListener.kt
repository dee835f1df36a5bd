/*
 * Makes the given icon1 view VISIBLE when an animation it listens to starts; the other callbacks
 * are empty, so it stays shown afterwards.
 */
package com.soldenia.tesdopi.view.course.study

import android.animation.Animator
import android.view.View

class StudyActivityFFRWIcon1StartListener(private val icon1: View) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
        icon1.visibility = View.VISIBLE
    }
}
