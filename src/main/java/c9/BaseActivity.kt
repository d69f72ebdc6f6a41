/*
 * Keeps the app's language choice in the shared preferences and applies that locale to every
 * subclass activity's resources before the activity builds its views.
 */
package c9

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import f9.AppConfig
import java.util.Locale

/** Base of the app's activities: keeps the chosen language and applies it to each activity's resources. */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val config = resources.configuration
        // The locale is set before super.onCreate so that strings and layouts loaded from then on
        // already use it; a code stored by setLang affects only activities created afterwards.
        config.setLocale(Locale(getLang(this)))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        super.onCreate(savedInstanceState)
    }

    /** The stored language, else the device's. */
    fun getLang(context: Context): String = AppConfig.prefs(context).getString("lang", null) ?: Locale.getDefault().language

    fun setLang(context: Context, code: String) = AppConfig.prefs(context).edit().putString("lang", code).apply()

    fun isLangSet(context: Context): Boolean = AppConfig.prefs(context).contains("lang")
}
