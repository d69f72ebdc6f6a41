/*
 * Shows nothing itself: constructing it posts one check to the main looper after delayMs, and
 * VpnController's state at that moment decides between onSuccess and onRetry.
 */
package h9

import android.os.Handler
import android.os.Looper
import b3.VpnController
import com.fast.vpnapp.bg.ConnectionState

/** Counts delayMs down on the main looper, then calls onSuccess when the engine still holds the connection, else onRetry. */
class CountdownDialog(private val listener: CountdownListener, delayMs: Int) {
    init {
        Handler(Looper.getMainLooper()).postDelayed({
            if (VpnController.state == ConnectionState.Connected) listener.onSuccess() else listener.onRetry()
        }, delayMs.toLong())
    }
}
