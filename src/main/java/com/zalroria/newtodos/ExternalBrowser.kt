/*
 * Opens a URL through the Browser library and shows a long toast instead when that call throws.
 */
package com.zalroria.newtodos

import android.content.Context
import android.widget.Toast
import huynguyen.hlibs.android.inet.Browser

fun Context.openExternalWebPage(url: String) {
    try {
        Browser.openLink(this, url)
    } catch (_: Exception) {
        Toast.makeText(
            this,
            R.string.no_browser_available,
            Toast.LENGTH_LONG,
        ).show()
    }
}
