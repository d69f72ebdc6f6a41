/*
 * Drives HomeActivity's mode-2 (OpenVPN) path under Robolectric, with every 1194 in the config
 * turned into a test port before launch. One test holds a loopback ServerSocket open, follows the
 * profile UUID into LaunchVPN and times the button around a confirmed disconnect. The other uses a
 * closed port and counts LaunchVPN starts to time the retries.
 */
package com.valtavo.turbo.fast

import de.blinkt.openvpn.LaunchVPN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class Mode2Test {
    private val host = Host()

    @Test fun connectsThenDisconnectsAfterConfirming() {
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            host.config { it.replace("1194", "${server.localPort}") }
            val home = host.launch(HomeActivity::class.java)
            host.run()
            host.tap(home.getConnectFrame()!!)
            // OpenVPNService looks this UUID up among the saved profiles. One it cannot find ends
            // at NOPROCESS with no TCP check.
            assertEquals(home.getVpnProfile()!!.uuid, host.started.last { it.component?.className == LaunchVPN::class.java.name }.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"))
            host.run(500)
            assertEquals(home.getString(R.string.stop), host.buttonText(home))
            assertEquals(ResultActivity::class.java.name, host.lastStarted().component?.className)
            host.confirmDisconnect(home)
            // After the confirmation, wait lasts more than 7900 and at most 8100 before start
            // returns.
            host.run(7900)
            assertEquals(home.getString(R.string.wait), host.buttonText(home))
            host.run(200)
            assertEquals(home.getString(R.string.start), host.buttonText(home))
        }
    }

    @Test fun retriesWithLongerDelaysWhenTheServerDoesNotAnswer() {
        val closedPort = ServerSocket(0).use { it.localPort }
        host.config { it.replace("1194", "$closedPort") }
        val home = host.launch(HomeActivity::class.java)
        host.run()
        host.tap(home.getConnectFrame()!!)
        // LaunchVPN starts are one by 6900, two by 7100, still two by 14800 and three by 15200. So
        // the first retry comes 6900–7100 after the tap, and the next comes 7700–8100 after that.
        host.run(6900)
        assertEquals(1, host.count(LaunchVPN::class.java))
        assertFalse(home.getTooltipBalloon()!!.isShowing)
        host.run(200)
        assertTrue(home.getTooltipBalloon()!!.isShowing)
        assertEquals(2, host.count(LaunchVPN::class.java))
        host.run(7700)
        assertEquals(2, host.count(LaunchVPN::class.java))
        host.run(400)
        assertEquals(3, host.count(LaunchVPN::class.java))
    }
}
