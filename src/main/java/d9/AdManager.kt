/*
 * Wraps one interstitial ad and builds native ad loaders, taking the unit ids from AppConfig's
 * version block. The interstitial starts loading on construction and loads again after every
 * close, so a later show can find one ready. A listener set before a show runs once when that ad
 * closes and is then dropped. One instance is kept, tied to the application context.
 */
package d9

import android.content.Context
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.valtavo.turbo.fast.R
import f9.AppConfig

/** The app's ads: one interstitial, loaded at once and again after each close, and native ad loaders. */
class AdManager private constructor(private val context: Context) {
    /**
     * Run once and cleared when the interstitial closes.
     */
    private var closeListener: AdCloseListener? = null
    private val interstitial = InterstitialAd(context)

    init {
        interstitial.adUnitId = AppConfig.getInstance(context).versionConfig()?.getInterstitialId()
        interstitial.adListener =
            object : AdListener() {
                override fun onAdClosed() {
                    // The listener is taken and cleared before it runs, so a listener set from
                    // inside onClosed for the next ad is kept rather than wiped.
                    val listener = closeListener
                    closeListener = null
                    listener?.onClosed()
                    interstitial.loadAd(AdRequest.Builder().build())
                }
            }
        interstitial.loadAd(AdRequest.Builder().build())
    }

    /** Shows the interstitial at a placement when one is loaded. */
    fun showAd(placement: Int) {
        // With no interstitial loaded yet, nothing is shown and no close listener runs.
        if (interstitial.isLoaded()) interstitial.show()
    }

    fun getInterstitial(): InterstitialAd? = interstitial

    /** Called back once, when the shown interstitial closes. */
    fun setCloseListener(listener: AdCloseListener) {
        closeListener = listener
    }

    /**
     * index picks from the nativeIds list; an index past its end, a missing list or no version
     * block gives null rather than a builder.
     */
    fun newNativeBuilder(index: Int): AdLoader.Builder? =
        AppConfig.getInstance(context).versionConfig()?.getNativeIds()?.getOrNull(index)?.let { AdLoader.Builder(context, it) }

    /** Puts the ad's texts into native_big's views and hands the ad to the view. */
    fun populate(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        adView.findViewById<TextView>(R.id.adHeadline).text = nativeAd.getHeadline()
        adView.findViewById<TextView>(R.id.adBody).text = nativeAd.getBody()
        adView.findViewById<TextView>(R.id.adCallToAction).text = nativeAd.getCallToAction()
        adView.setNativeAd(nativeAd)
    }

    companion object {
        private var instance: AdManager? = null

        /**
         * The kept instance is reused only for the same application context; any other context
         * creates and keeps a new one.
         */
        fun getInstance(context: Context): AdManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AdManager(context.applicationContext).also { instance = it }
    }
}
