package com.zalroria.newtodos

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** App name, version and build date. */
class InformationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(textPage(this, R.string.information,
            getString(R.string.app_name),
            getString(R.string.app_version, BuildConfig.VERSION_NAME),
            getString(R.string.build_date, BuildConfig.BUILD_DATE)))
    }
}

/** A page of lines under a toolbar with back, built the way AccountActivity builds its page. */
internal fun textPage(activity: AppCompatActivity, title: Int, vararg lines: String): LinearLayout {
    val density = activity.resources.displayMetrics.density
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        activity.applyWindowBackground(this)
    }
    root.addView(Toolbar(activity).apply {
        this.title = activity.getString(title)
        setNavigationIcon(R.drawable.outline_back)
        setNavigationOnClickListener { activity.finish() }
    }, LinearLayout.LayoutParams(-1, (56 * density + 0.5f).toInt()))
    val padding = (20 * density + 0.5f).toInt()
    lines.forEach { line ->
        root.addView(TextView(activity).apply {
            text = line
            textSize = 16f
            setPadding(padding, padding / 2, padding, padding / 2)
        })
    }
    return root
}
