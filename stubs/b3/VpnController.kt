// Stand-in for the mode-1 VPN engine (no tunnel, no device). Its one real piece of work is reaching the
// server: a TCP connection to the current profile's host and port, held while connected.
package b3

import android.os.Handler
import android.os.Looper
import com.fast.vpnapp.bg.ConnectionState
import com.fast.vpnapp.database.ProfileEntity
import d3.VpnCallbacks
import k3.AppDataStore
import java.net.InetSocketAddress
import java.net.Socket

object VpnController {
    val profiles = HashMap<Long, ProfileEntity>()
    val callbacks = ArrayList<VpnCallbacks>()
    var state = ConnectionState.Stopped
        private set
    private val main = Handler(Looper.getMainLooper())
    private var socket: Socket? = null
    private var attempt = 0

    fun currentProfile(): ProfileEntity? = profiles[AppDataStore.publicStore().getLong("profileId")]

    fun setShadow(id: Long) = AppDataStore.publicStore().put("profileId", id)

    fun startService() {
        val profile = currentProfile()
        val current = ++attempt
        report(ConnectionState.Connecting)
        Thread {
            val connected =
                try {
                    Socket().apply { connect(InetSocketAddress(profile!!.host, profile.port), 5000) }
                } catch (e: Exception) {
                    null
                }
            main.post {
                if (current != attempt) {
                    connected?.close()
                } else {
                    socket = connected
                    report(if (connected != null) ConnectionState.Connected else ConnectionState.Stopped)
                }
            }
        }.start()
    }

    fun stopService() {
        attempt++
        report(ConnectionState.Stopping)
        socket?.close()
        socket = null
        report(ConnectionState.Stopped)
    }

    fun restart() {
        stopService()
        startService()
    }

    /** Every state goes to the bound callbacks on the main thread, in order. */
    private fun report(newState: ConnectionState) {
        state = newState
        val name = currentProfile()?.name
        main.post { callbacks.toList().forEach { it.onStateUpdate(newState, name, null) } }
    }
}
