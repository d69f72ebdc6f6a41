/*
 * Holds the parsed app config and the small preference-backed state around it: the chosen server,
 * whether a rate prompt is due and, through prefs, the language. The text under the preferences
 * key config is used when present, else the bundled asset. It is wrapped in thin JSON views
 * (Config, Category, Server, VersionConfig, PersonalAd) whose getters read a field on each call
 * and default missing ones. Server lookups go through the stored name, so a reload that drops that
 * name falls back to the first server.
 */
package f9

import android.content.Context
import android.content.SharedPreferences
import d9.AdCloseListener
import d9.AdManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's config: the text stored under "config" (where a download puts it), else the shipped
 * assets/config.json. The chosen server, the rate state and the language live in the same preferences.
 */
class AppConfig private constructor(private val context: Context) {
    private var config: Config? = null

    /**
     * Text that is not valid JSON makes the JSONObject constructor throw before the assignment, so
     * the previous config stays in place.
     */
    fun reload() {
        val text = prefs(context).getString("config", null)
            ?: context.assets.open("config.json").bufferedReader().use { it.readText() }
        config = Config(JSONObject(text))
    }

    fun parsedConfig(): Config? = config

    fun versionConfig(): VersionConfig? = config?.getVersion()

    fun getAppMode(): Int? = config?.getAppMode()

    /** The chosen server, else the first one of the config. */
    fun strConfig(): Server? = chosenServer() ?: servers().firstOrNull()

    /** The chosen server's name; orDefault falls back to the first server when none is chosen. */
    fun countryName(orDefault: Boolean): String? = (if (orDefault) strConfig() else chosenServer())?.getName()

    fun getMode(): Int? = strConfig()?.getMode()

    fun configText(): String? = strConfig()?.getConfig()

    fun chooseServer(name: String) = prefs(context).edit().putString("server", name).apply()

    /** A connection makes the rate request pending. */
    fun setConnectedState(connected: Boolean) {
        // false is ignored, so nothing in this class clears connectedOnce once it is set.
        if (connected) prefs(context).edit().putBoolean("connectedOnce", true).apply()
    }

    /** True once the app has connected, until the rate dialog is answered. */
    fun isRatePending(): Boolean = prefs(context).run { getBoolean("connectedOnce", false) && !getBoolean("rated", false) }

    fun setRated() = prefs(context).edit().putBoolean("rated", true).apply()

    /** Shows a loaded interstitial, closing into the listener; with none loaded the listener runs at once. */
    fun requestAd(listener: AdCloseListener) {
        val adManager = AdManager.getInstance(context)
        // Comparing with true also covers a null interstitial. The listener is set before show so
        // that the close callback finds it.
        if (adManager.getInterstitial()?.isLoaded() == true) {
            adManager.setCloseListener(listener)
            adManager.getInterstitial()?.show()
        } else {
            // The listener runs synchronously here, so callers get onClosed before requestAd
            // returns.
            listener.onClosed()
        }
    }

    /**
     * Flattens the categories in order, so firstOrNull is the first server of the first category
     * that has any; with no config the list is empty.
     */
    private fun servers() = config?.getCategories().orEmpty().flatMap { it.getServers() }

    /**
     * A stored name that no server has gives null, which strConfig treats the same as no choice.
     */
    private fun chosenServer() = prefs(context).getString("server", null)?.let { name -> servers().find { it.getName() == name } }

    companion object {
        private var instance: AppConfig? = null

        /**
         * Every caller gets the same private preferences file named app, which holds config,
         * server, lang, connectedOnce and rated.
         */
        fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

        /** One instance for the application, loaded on creation. */
        fun getInstance(context: Context): AppConfig =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AppConfig(context.applicationContext).also { it.reload(); instance = it }
    }
}

/**
 * Maps each object of a possibly missing array: a null array has length 0, so the lambda never
 * runs and the non-null assertion is reached only when the array exists.
 */
private fun <T> JSONArray?.items(make: (JSONObject) -> T): List<T> = List(this?.length() ?: 0) { make(this!!.getJSONObject(it)) }

class Config(private val json: JSONObject) {
    /**
     * A missing appMode reads as 1.
     */
    fun getAppMode(): Int = json.optInt("appMode", 1)

    fun getVersion(): VersionConfig? = json.optJSONObject("version")?.let { VersionConfig(it) }

    fun getCategories(): List<Category> = json.optJSONArray("categories").items { Category(it) }
}

class Category(private val json: JSONObject) {
    fun getName(): String = json.optString("name")

    fun getServers(): List<Server> = json.optJSONArray("servers").items { Server(it) }
}

class Server(private val json: JSONObject) {
    fun getName(): String = json.optString("name")

    fun getImg(): String = json.optString("img")

    /**
     * optInt gives 0 when mode is missing or not a number.
     */
    fun getMode(): Int = json.optInt("mode")

    fun getConfig(): String = json.optString("config")
}

class VersionConfig(private val json: JSONObject) {
    fun getShareText(): String = json.optString("shareText")

    fun getInterstitialId(): String = json.optString("interstitialId")

    /**
     * Same pattern as items: a missing nativeIds array gives an empty list.
     */
    fun getNativeIds(): List<String> = json.optJSONArray("nativeIds").let { a -> List(a?.length() ?: 0) { a!!.getString(it) } }

    fun getPersonalAd(): PersonalAd? = json.optJSONObject("personalAd")?.let { PersonalAd(it) }
}

class PersonalAd(private val json: JSONObject) {
    /**
     * A missing switch reads as false.
     */
    fun getSwitch(): Boolean = json.optBoolean("switch")

    /**
     * has tells a missing lastVersion (null) from a present one; a present value that is not a
     * number reads as 0 through optInt.
     */
    fun getLastVersion(): Int? = if (json.has("lastVersion")) json.optInt("lastVersion") else null

    fun getUrl(): String = json.optString("url")

    fun getImage(): String = json.optString("image")

    fun getTitle(): String = json.optString("title")

    fun getTitleFa(): String = json.optString("titleFa")

    fun getDesc(): String = json.optString("desc")

    fun getDescFa(): String = json.optString("descFa")

    fun getButton(): String = json.optString("button")

    fun getButtonFa(): String = json.optString("buttonFa")
}
