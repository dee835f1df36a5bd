package com.soldenia.tesdopi.helper

import android.content.Context
import android.media.MediaPlayer
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.config.Constant

object SoundPlay {
    /**
     * Plays the short sound of a Constant sound code (RIGHT_ANSWER, SELECT_ANSWER, …) from res/raw.
     * An unknown code, a missing context or a sound that cannot be opened plays nothing.
     */
    fun playSound(context: Context?, soundId: Int, loop: Boolean) {
        val sound = when (soundId) {
            Constant.RIGHT_ANSWER -> R.raw.right_answer
            Constant.WRONG_ANSWER -> R.raw.wrong_answer
            Constant.REGULAR_POPUP -> R.raw.regular_popup
            Constant.PAYMENT_SUCCESS -> R.raw.payment_success
            Constant.FINISH_LESSON -> R.raw.finish_lesson
            Constant.SELECT_ANSWER -> R.raw.select_answer
            Constant.SHOW_TEST_RESULT -> R.raw.show_test_result
            Constant.EXAM_START -> R.raw.exam_start
            else -> return
        }
        if (context == null) return
        MediaPlayer.create(context, sound)?.apply {
            isLooping = loop
            // The player is released once the sound ends.
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
