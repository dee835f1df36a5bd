/*
 * Makes the given icon2 view VISIBLE when an animation it listens to starts; the other callbacks
 * are empty, so the view stays shown afterwards.
 */
package com.soldenia.tesdopi.view.course.study

import android.animation.Animator
import android.view.View

class StudyActivityFFRWIcon2StartListener(private val icon2: View) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
        icon2.visibility = View.VISIBLE
    }

}
