/*
 * Builds a scrolling server picker from the parsed config, with a heading for each category
 * followed by one tappable row per server. A tap stores that server's name as the choice in
 * AppConfig and ends with RESULT_OK, so the caller has to read the choice back itself.
 */
package com.valtavo.turbo.fast

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import c9.BaseActivity
import com.bumptech.glide.Glide
import f9.AppConfig

/** Lists the config's servers by category; a pick becomes the chosen server and ends with RESULT_OK. */
class ServersActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val appConfig = AppConfig.getInstance(this)
        // With no parsed config, or no categories, the list stays empty and the screen offers
        // nothing to pick.
        appConfig.parsedConfig()?.getCategories()?.forEach { category ->
            list.addView(TextView(this).apply { text = category.getName(); setPadding(32, 32, 32, 8) })
            category.getServers().forEach { server ->
                val row = LinearLayout(this)
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(32, 24, 32, 24)
                val flag = ImageView(this)
                row.addView(flag, 64, 48)
                Glide.with(applicationContext).load(server.getImg()).into(flag)
                row.addView(TextView(this).apply { text = server.getName(); setPadding(32, 0, 0, 0) })
                row.setOnClickListener {
                    // Only the name is stored; chosenServer later searches every category for the
                    // first server with that name, so two servers sharing a name resolve to the
                    // earlier one.
                    appConfig.chooseServer(server.getName())
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                list.addView(row)
            }
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
