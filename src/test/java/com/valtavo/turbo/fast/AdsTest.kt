/*
 * Robolectric test of the native ad path: with no ad filled, the home screen's big native frame
 * has no children, and populate writes an ad's headline, body and call-to-action into native_big's
 * views and attaches the ad to the view.
 */
package com.valtavo.turbo.fast

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import d9.AdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val host = Host()

    @Test fun nativeFrameStaysEmptyWithoutFillAndPopulateFillsTheView() {
        val home = host.launch(HomeActivity::class.java)
        host.run()
        assertEquals(0, home.findViewById<FrameLayout>(R.id.bigNativeFrame).childCount)
        // The ad is built directly from three texts, so populate is checked without any network
        // fill.
        val ad = UnifiedNativeAd("Headline", "Body", "Install")
        val view = LayoutInflater.from(home).inflate(R.layout.native_big, null) as UnifiedNativeAdView
        AdManager.getInstance(home).populate(ad, view)
        val texts = listOf(R.id.adHeadline, R.id.adBody, R.id.adCallToAction).map { view.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Headline", "Body", "Install"), texts)
        assertSame(ad, view.nativeAd)
    }
}
