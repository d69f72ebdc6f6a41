// Stand-in for the mode-2 (OpenVPN) engine's service (no tunnel, no device). Its one real piece of work is
// reaching the server: a TCP connection to the profile's remote host and port, held while connected.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import de.blinkt.openvpn.LaunchVPN
import java.net.InetSocketAddress
import java.net.Socket

interface IOpenVPNServiceInternal : IInterface {
    fun s8(replaceConnection: Boolean)

    fun e0(pause: Boolean)

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal"

            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? = binder?.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
        }
    }
}

class OpenVPNService : Service() {
    private var socket: Socket? = null
    private var attempt = 0
    private var active = false
    private val binder =
        object : IOpenVPNServiceInternal.Stub() {
            override fun s8(replaceConnection: Boolean) = stop()

            override fun e0(pause: Boolean) = stop()
        }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = ProfileManager.getInstance(this).j(intent?.getStringExtra(LaunchVPN.EXTRA_KEY))
        if (profile == null) {
            VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)
            return START_NOT_STICKY
        }
        stop()
        Z = false
        active = true
        val current = ++attempt
        VpnStatus.updateState("CONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        VpnStatus.log("Connecting to ${profile.host}:${profile.port} over ${profile.proto}")
        val main = Handler(mainLooper)
        Thread {
            val connected =
                try {
                    // TCP is used even when proto is udp, whereas OpenVPN speaks the named
                    // protocol.
                    Socket().apply { connect(InetSocketAddress(profile.host, profile.port), 5000) }
                } catch (e: Exception) {
                    null
                }
            main.post {
                if (current != attempt) {
                    connected?.close()
                } else if (connected != null) {
                    socket = connected
                    ProfileManager.connected = profile
                    VpnStatus.updateState("CONNECTED", ConnectionStatus.LEVEL_CONNECTED, profile.uuid)
                } else {
                    active = false
                    VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)
                }
            }
        }.start()
        return START_NOT_STICKY
    }

    /** Ends the connection or the attempt, if there is one. */
    private fun stop() {
        if (!active) return
        active = false
        attempt++
        socket?.close()
        socket = null
        VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    companion object {
        /** Set by the app before it disconnects on purpose. */
        var Z = false
    }
}
