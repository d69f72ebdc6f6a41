/*
 * Callback run once an interstitial has closed, or at once when AppConfig.requestAd finds none
 * loaded.
 */
package d9

interface AdCloseListener {
    fun onClosed()
}
