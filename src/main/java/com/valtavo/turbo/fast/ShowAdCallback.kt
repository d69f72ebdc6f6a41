/*
 * Close listener that retries the connection through setupConnection once the ad has gone.
 */
package com.valtavo.turbo.fast

import d9.AdCloseListener

/** After the ad that mode 1's failed check asks for: connects again. */
class ShowAdCallback(private val activity: HomeActivity) : AdCloseListener {
    override fun onClosed() {
        activity.setupConnection()
    }
}
