// Stand-in for the kotlin-android-extensions synthetic views of layout item_exam_test_viewpager
// (the compiler plugin can't load): each is a findViewById of its id on a View.
package kotlinx.android.synthetic.main.item_exam_test_viewpager.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.LoadingKatexView

/**
 * An id absent from the view's tree throws NullPointerException through these non-null types; the
 * plugin's synthetic property gives null instead.
 */
val View.recyclerViewOption: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recyclerViewOption)
val View.btnJumpTest: View get() = findViewById<View>(R.id.btnJumpTest)
val View.btnNext: View get() = findViewById<View>(R.id.btnNext)
val View.btnPrevious: View get() = findViewById<View>(R.id.btnPrevious)
val View.textQuestionNum: TextView get() = findViewById<TextView>(R.id.textQuestionNum)
val View.textScore: TextView get() = findViewById<TextView>(R.id.textScore)
val View.textQuestionText: LoadingKatexView
    get() = findViewById<LoadingKatexView>(R.id.textQuestionText)
val View.layoutCoinCount: View get() = findViewById<View>(R.id.layoutCoinCount)
val View.textCoinValue: TextView get() = findViewById<TextView>(R.id.textCoinValue)
val View.layoutChooseAnswer: View get() = findViewById<View>(R.id.layoutChooseAnswer)
val View.textAnswerPrompt: TextView get() = findViewById<TextView>(R.id.textAnswerPrompt)
val View.clickView: View get() = findViewById<View>(R.id.clickView)
val View.textAnswer: LoadingKatexView get() = findViewById<LoadingKatexView>(R.id.textAnswer)
val View.textAnswerRank: TextView get() = findViewById<TextView>(R.id.textAnswerRank)
val View.groupAfterChoose: View get() = findViewById<View>(R.id.groupAfterChoose)
val View.imageArrowDown: View get() = findViewById<View>(R.id.imageArrowDown)
