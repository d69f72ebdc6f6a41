/*
 * Close listener for the retry path: shows the balloon only when both the round button and the
 * balloon exist, then calls setupConnection whether or not the balloon was shown.
 */
package com.valtavo.turbo.fast

import d9.AdCloseListener

/** After the retry ad: shows the "trying" balloon over the round button and connects again. */
class RetryCallback(private val activity: HomeActivity) : AdCloseListener {
    override fun onClosed() {
        activity.getRoundButton()?.let { activity.getTooltipBalloon()?.showAlignTop(it) }
        activity.setupConnection()
    }
}
