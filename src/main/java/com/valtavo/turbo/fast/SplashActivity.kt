/*
 * Start-up step that rereads the stored or bundled config text into AppConfig, then opens the home
 * screen and finishes itself so it leaves the back stack.
 */
package com.valtavo.turbo.fast

import android.content.Intent
import android.os.Bundle
import c9.BaseActivity
import f9.AppConfig

/** The launcher: loads the config and opens the home screen. */
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.getInstance(this).reload()
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
