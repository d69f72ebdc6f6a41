/*
 * Drives HomeActivity's mode-1 connect path under Robolectric. home turns every 8388 in the config
 * into a test port, stores France as the server and launches the screen. One test holds a loopback
 * ServerSocket open and times the button through wait, stop and start around a confirmed
 * disconnect. One taps toward a port whose socket is already closed, and one checks which store
 * change rebinds the activity.
 */
package com.valtavo.turbo.fast

import b3.VpnController
import f9.AppConfig
import k3.AppDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class Mode1Test {
    private val host = Host()

    private fun home(port: Int): HomeActivity {
        host.config { it.replace("8388", "$port") }
        AppConfig.prefs(host.app).edit().putString("server", "France").commit()
        return host.launch(HomeActivity::class.java).also { host.run() }
    }

    @Test fun connectsChecksThenDisconnectsAfterConfirming() {
        // Port 0 takes any free port. The socket never accepts, but its backlog of 5 lets
        // VpnController's connect complete.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            val home = home(server.localPort)
            host.tap(home.getConnectFrame()!!)
            // Wait still shows after run(6900) and stop shows after 700 more, which brackets the
            // switch.
            host.run(6900)
            assertEquals(home.getString(R.string.wait), host.buttonText(home))
            host.run(700)
            assertEquals(home.getString(R.string.stop), host.buttonText(home))
            assertEquals(ResultActivity::class.java.name, host.lastStarted().component?.className)
            host.confirmDisconnect(home)
            host.run(8000)
            assertEquals(home.getString(R.string.start), host.buttonText(home))
        }
    }

    @Test fun unreachableServerComesBackToStart() {
        val home = home(ServerSocket(0).use { it.localPort })
        host.tap(home.getConnectFrame()!!)
        assertEquals(home.getString(R.string.start), host.buttonText(home))
    }

    @Test fun serviceModeChangeRebinds() {
        val home = home(8388)
        VpnController.callbacks.clear()
        // Each put stores a new value, so the store tells its listeners both times. Only the
        // serviceMode key should bring the activity back into the cleared callbacks.
        AppDataStore.publicStore().put("other", 1)
        assertFalse(VpnController.callbacks.contains(home))
        AppDataStore.publicStore().put("serviceMode", "proxy")
        assertTrue(VpnController.callbacks.contains(home))
    }
}
