// Stand-in for the kotlin-android-extensions synthetic views of layout item_exam_test_option
// (the compiler plugin can't load): each is a findViewById of its id on a View.
package kotlinx.android.synthetic.main.item_exam_test_option.view

import android.view.View
import android.widget.TextView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView

val View.textOption: TextView get() = findViewById<TextView>(R.id.textOption)
val View.textScore: TextView get() = findViewById<TextView>(R.id.textScore)
val View.textOptionAnswer: KatexView get() = findViewById<KatexView>(R.id.textOptionAnswer)
val View.layoutChooseAnswer: View get() = findViewById<View>(R.id.layoutChooseAnswer)
val View.textAnswerPrompt: TextView get() = findViewById<TextView>(R.id.textAnswerPrompt)
val View.textAnswerRank: TextView get() = findViewById<TextView>(R.id.textAnswerRank)
val View.textAnswer: KatexView get() = findViewById<KatexView>(R.id.textAnswer)
val View.groupAfterChoose: View get() = findViewById<View>(R.id.groupAfterChoose)
val View.imageArrowDown: View get() = findViewById<View>(R.id.imageArrowDown)
val View.clickView: View get() = findViewById<View>(R.id.clickView)
