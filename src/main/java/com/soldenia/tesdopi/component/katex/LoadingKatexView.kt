/*
 * Wraps a KatexView with a progress bar that stays visible until the view's web page finishes
 * loading, then swaps the two with an animated layout transition. Every constructor runs
 * initializeView. It inflates the child layout into this LinearLayout, applies the optional XML
 * attributes and installs the WebViewClient that performs the swap. Text and text color are read
 * and written by delegating to the inner KatexView, and the text is also exposed as the text
 * property.
 */
package com.soldenia.tesdopi.component.katex

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.Utils

class LoadingKatexView : LinearLayout {
    constructor(context: Context) : super(context) {
        initializeView(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initializeView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        initializeView(attrs)
    }

    /**
     * Inflation must come first, because initStyleable and the visibility calls look up the
     * children by id.
     */
    private fun initializeView(attrs: AttributeSet?) {
        // Inflate
        (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.loading_katex_view, this)

        // Animate layout changes
        layoutTransition = LayoutTransition()

        // Load attributes
        if (attrs != null) {
            initStyleable(attrs)
        }

        // Show loading indicator, hide the KaTeX view
        Utils.ensureVisibility(findViewById<ProgressBar>(R.id.progress_bar), true)
        Utils.ensureVisibility(findViewById<KatexView>(R.id.katex_view), false)

        // Hide the loading indicator, show the KaTeX view
        findViewById<KatexView>(R.id.katex_view).webViewClient = object : WebViewClient() {
            // Runs each time the KatexView finishes loading a page, so every later load also ends
            // with the progress bar hidden and the formula shown.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                Utils.ensureVisibility(findViewById<ProgressBar>(R.id.progress_bar), false)
                Utils.ensureVisibility(findViewById<KatexView>(R.id.katex_view), true)
            }
        }
    }

    /**
     * Without a color attribute the text falls back to black. The text is set only when the
     * attribute is present, because getString returns null otherwise.
     */
    private fun initStyleable(attrs: AttributeSet) {
        context.obtainStyledAttributes(
            attrs, R.styleable.LoadingKatexView, 0, 0
        ).apply {
            try {
                // Index 0: text color, index 1: text
                setTextColor(
                    getColor(
                        0, ContextCompat.getColor(
                            context, android.R.color.black
                        )
                    )
                )
                getString(1)?.let { setText(it) }
            } finally {
                // Returns the TypedArray for reuse even when reading an attribute throws.
                recycle()
            }
        }
    }

    fun setText(text: String) {
        findViewById<KatexView>(R.id.katex_view).text = text
    }

    fun setTextColor(color: Int) {
        findViewById<KatexView>(R.id.katex_view).setTextColor(color)
    }

    fun getText(): String {
        return findViewById<KatexView>(R.id.katex_view).text
    }

    // Callers also read and write the text as a property.
    var text: String
        /**
         * Explicit JVM names keep the property accessors from clashing with the getText and
         * setText methods, which would otherwise compile to the same JVM signatures.
         */
        @JvmName("textValue") get() = getText()
        @JvmName("textValue") set(value) = setText(value)
}
