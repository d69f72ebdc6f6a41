// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt here): it never fills. Every load ends
// in the listener's onAdFailedToLoad with a no-fill error, and no interstitial is ever loaded.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}

    open fun onAdClosed() {}
}

/** a(): message, b(): code, c(): domain. */
class LoadAdError(private val code: Int, private val message: String, private val domain: String) {
    fun a(): String = message

    fun b(): Int = code

    fun c(): String = domain
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class VideoOptions private constructor() {
    class Builder {
        fun build() = VideoOptions()
    }
}

private fun noFill(listener: AdListener?) =
    Handler(Looper.getMainLooper()).post { listener?.onAdFailedToLoad(LoadAdError(3, "No fill.", "com.google.android.gms.ads")) }

class AdLoader private constructor(private val listener: AdListener?) {
    /**
     * Every load fails with no fill on the main thread, whereas the SDK requests an ad over the
     * network.
     */
    fun loadAd(request: AdRequest) = noFill(listener)

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        // The callback is dropped, so no native ad ever arrives.
        fun forUnifiedNativeAd(onLoaded: (UnifiedNativeAd) -> Unit) = this

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = noFill(adListener)

    fun isLoaded() = false

    fun show() {}
}
