package com.soldenia.tesdopi.component.katex

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView
import androidx.annotation.ColorInt
import org.json.JSONObject

/**
 * Shows its text with the math in it rendered by KaTeX (auto-render: $…$, \(…\), $$…$$, \[…\]).
 * The KaTeX files come from the app's assets/katex. Each change of text or colour loads the page
 * again, and its WebViewClient hears onPageFinished once the page is drawn.
 */
@SuppressLint("SetJavaScriptEnabled")
class KatexView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    private var textValue = ""
    @ColorInt
    private var textColor = Color.BLACK

    init {
        settings.javaScriptEnabled = true
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Callers write it both as a property and with setText(); the JVM name keeps the two apart.
     */
    var text: String
        get() = textValue
        @JvmName("setTextValue")
        set(value) = setText(value)

    fun setText(text: String) {
        textValue = text
        render()
    }

    fun setTextColor(@ColorInt color: Int) {
        textColor = color
        render()
    }

    private fun render() {
        val color = String.format("#%06X", 0xFFFFFF and textColor)
        // The text goes in as a JavaScript string, so quotes in it cannot break the page.
        val html = """<!DOCTYPE html>
<html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<link rel="stylesheet" href="file:///android_asset/katex/katex.min.css">
<script src="file:///android_asset/katex/katex.min.js"></script>
<script src="file:///android_asset/katex/auto-render.min.js"></script>
<style>body { margin: 0; color: $color; background: transparent; }</style>
</head><body><div id="text"></div>
<script>
var text = document.getElementById("text");
text.innerHTML = ${JSONObject.quote(textValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"))};
renderMathInElement(text, {delimiters: [
    {left: "$$", right: "$$", display: true},
    {left: "\\[", right: "\\]", display: true},
    {left: "$", right: "$", display: false},
    {left: "\\(", right: "\\)", display: false}
], throwOnError: false});
</script></body></html>"""
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
    }
}
