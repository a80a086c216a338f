/*
 * Shows the splash layout for two seconds, then opens SetupActivity and finishes itself.
 */
package com.jalrevio.setup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // lifecycleScope cancels the delay if the activity is destroyed first.
        lifecycleScope.launch {
            delay(2000)
            startActivity(Intent(this@SplashActivity, SetupActivity::class.java))
            finish()
        }
    }
}
