package com.zalroria.newtodos

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.newtodos.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.settingsToolbar.setNavigationIcon(R.drawable.outline_back)
        binding.settingsToolbar.setNavigationContentDescription(R.string.back)
        binding.settingsToolbar.setNavigationOnClickListener { finish() }
    }
}
