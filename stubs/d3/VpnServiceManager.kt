// Stand-in for the mode-1 VPN engine's service binding (no tunnel, no device).
package d3

import android.content.Context
import b3.VpnController
import com.fast.vpnapp.bg.ConnectionState

interface VpnCallbacks {
    fun onStateUpdate(state: ConnectionState, p1: String?, duration: String?)

    fun onStateReceived(service: ServiceState)

    fun onStatsUpdate(p0: Long, stats: VpnStats)

    fun onVpnIdle()

    fun rebindVpnService()
}

/** The bound engine as the callbacks receive it; getState() is the ordinal of its ConnectionState. */
class ServiceState(private val state: ConnectionState) {
    fun getState(): Int = state.ordinal
}

class VpnStats(val rxTotal: Long, val txTotal: Long)

class VpnServiceManager(private val listenForDeath: Boolean) {
    private var bound: VpnCallbacks? = null

    /** Joins the callbacks to the engine and hands them its state at once. */
    fun bind(context: Context, callbacks: VpnCallbacks) {
        unbind(context)
        bound = callbacks
        VpnController.callbacks.add(callbacks)
        callbacks.onStateReceived(ServiceState(VpnController.state))
    }

    fun unbind(context: Context) {
        VpnController.callbacks.remove(bound ?: return)
        bound = null
    }
}
