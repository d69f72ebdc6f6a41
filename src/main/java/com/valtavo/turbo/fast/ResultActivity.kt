/*
 * Builds the connected screen in code: a centred vertical column holding the current server's
 * flag, its name and a fixed connected text.
 */
package com.valtavo.turbo.fast

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import c9.BaseActivity
import com.bumptech.glide.Glide
import f9.AppConfig

/** The result screen once connected: the server's flag and name and a connected text. */
class ResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appConfig = AppConfig.getInstance(this)
        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER
        val flag = ImageView(this)
        page.addView(flag, 128, 96)
        // strConfig and countryName(true) both fall back to the first server when none is chosen,
        // so the flag and the name below it describe the same server; the flag is sized 128 by 96
        // pixels.
        Glide.with(applicationContext).load(appConfig.strConfig()?.getImg()).into(flag)
        page.addView(TextView(this).apply { text = appConfig.countryName(true) })
        page.addView(TextView(this).apply { setText(R.string.connected) })
        setContentView(page)
    }
}
