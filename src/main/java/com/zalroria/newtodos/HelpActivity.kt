package com.zalroria.newtodos

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** A plain help page. */
class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(textPage(this, R.string.help, getString(R.string.task_title_first_line)))
    }
}
