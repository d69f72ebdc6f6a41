// Stand-in for the Google Mobile Ads SDK's native formats (an ad service is not rebuilt here): it never fills.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor() {
    class Builder {
        fun setVideoOptions(options: VideoOptions) = this

        fun build() = NativeAdOptions()
    }
}

open class UnifiedNativeAd(private val headline: String?, private val body: String?, private val callToAction: String?) {
    fun getHeadline() = headline

    fun getBody() = body

    fun getCallToAction() = callToAction
}

class UnifiedNativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var nativeAd: UnifiedNativeAd? = null
        private set

    /**
     * Only stores the ad, where the SDK's view also registers it for impression and click
     * tracking.
     */
    fun setNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
    }
}
