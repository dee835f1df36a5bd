// Stand-in for the kotlin-android-extensions synthetic views of layout item_practice_option
// (the compiler plugin can't load): each is a findViewById of its id on a View.
package kotlinx.android.synthetic.main.item_practice_option.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView

val View.frameLayout: FrameLayout get() = findViewById<FrameLayout>(R.id.frameLayout)
val View.textOption: TextView get() = findViewById<TextView>(R.id.textOption)
val View.textOptionAnswer: KatexView get() = findViewById<KatexView>(R.id.textOptionAnswer)
val View.imageCorrect: ImageView get() = findViewById<ImageView>(R.id.imageCorrect)
val View.imageIncorrect: ImageView get() = findViewById<ImageView>(R.id.imageIncorrect)
val View.disableLayout: FrameLayout get() = findViewById<FrameLayout>(R.id.disableLayout)
