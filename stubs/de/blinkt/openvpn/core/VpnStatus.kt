// Stand-in for the mode-2 (OpenVPN) engine's status hub: state and log listeners, told on the main thread.
package de.blinkt.openvpn.core

import android.os.Handler
import android.os.Looper

/**
 * Only three of OpenVPN's connection levels exist here.
 */
enum class ConnectionStatus { LEVEL_CONNECTED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_NOTCONNECTED }

/** A log line. */
class t_2(val message: String)

/** A log listener. */
interface x0_2 {
    fun i(item: t_2?)
}

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, state2: String?, duration: Int, level: ConnectionStatus?)

        fun setConnectedVPN(session: String?)
    }

    val stateListeners = ArrayList<StateListener>()
    val logListeners = ArrayList<x0_2>()
    private val main = Handler(Looper.getMainLooper())
    private var state = "NOPROCESS"
    private var level = ConnectionStatus.LEVEL_NOTCONNECTED

    /** Adds a state listener and tells it the current state at once. */
    fun c(listener: StateListener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener)
        listener.updateState(state, "", 0, level)
    }

    fun C(listener: StateListener) {
        stateListeners.remove(listener)
    }

    fun b(listener: x0_2) {
        if (!logListeners.contains(listener)) logListeners.add(listener)
    }

    fun B(listener: x0_2) {
        logListeners.remove(listener)
    }

    fun updateState(newState: String, newLevel: ConnectionStatus, uuid: String? = null) =
        main.post {
            state = newState
            level = newLevel
            stateListeners.toList().forEach {
                it.updateState(newState, "", 0, newLevel)
                if (uuid != null) it.setConnectedVPN(uuid)
            }
        }

    fun log(message: String) = main.post { logListeners.toList().forEach { it.i(t_2(message)) } }
}
