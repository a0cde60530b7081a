package com.zalroria.newtodos

import android.content.Context
import android.util.TypedValue
import android.view.View

/** Paints a page built in code with the theme's window background. */
fun Context.applyWindowBackground(view: View) {
    val value = TypedValue()
    if (theme.resolveAttribute(android.R.attr.windowBackground, value, true)) {
        if (value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) view.setBackgroundColor(value.data)
        else view.setBackgroundResource(value.resourceId)
    }
}
