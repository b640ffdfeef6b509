package br.com.evdalor.toolkit.core.util

import android.os.Build
import android.text.Html
import android.text.Spanned

/**
 * Extension function for [String] to parse any type of formatting from HTML.
 */
fun String.parseHtml(): Spanned{
    // FROM_HTML_MODE_LEGACY on API 24 and later gives the same parsing as the single-argument call
    // used on older versions.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}
