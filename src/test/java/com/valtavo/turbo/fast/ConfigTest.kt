/*
 * Robolectric tests of how the config drives the home screen. One picks servers through
 * ServersActivity and checks the home screen's country text and which engine's listeners hold the
 * activity, which changes with the chosen server. The other empties the categories and checks that
 * resuming sends the app back to the splash screen.
 */
package com.valtavo.turbo.fast

import android.app.Activity
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import b3.VpnController
import de.blinkt.openvpn.core.VpnStatus
import f9.AppConfig
import k3.AppDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val host = Host()

    @Test fun pickedServerUpdatesHomeAndSwitchesBackend() {
        val home = host.launch(HomeActivity::class.java)
        host.run()
        // Before a pick, home listens to VpnStatus; picking France moves it to VpnController and
        // AppDataStore, and choosing Germany moves it back.
        assertTrue(VpnStatus.stateListeners.contains(home))
        host.tap(home.getServersButton()!!)
        val servers = host.follow(ServersActivity::class.java)
        host.click(servers.window.decorView, "France")
        assertEquals(Activity.RESULT_OK, shadowOf(servers).resultCode)
        assertTrue(servers.isFinishing)
        // The result is handed over by hand because the two activities are launched separately by
        // Host.
        shadowOf(home).receiveResult(host.lastStarted(), Activity.RESULT_OK, null)
        host.run()
        assertEquals("France", home.findViewById<TextView>(R.id.countryName).text.toString())
        assertTrue(VpnController.callbacks.contains(home))
        assertFalse(VpnStatus.stateListeners.contains(home))
        assertTrue(AppDataStore.publicStore().listeners.contains(home))
        // Setting the choice directly and resending RESULT_OK skips the picker for the second
        // switch.
        AppConfig.getInstance(home).chooseServer("Germany")
        shadowOf(home).receiveResult(host.lastStarted(), Activity.RESULT_OK, null)
        host.run()
        assertTrue(VpnStatus.stateListeners.contains(home))
        assertFalse(AppDataStore.publicStore().listeners.contains(home))
    }

    @Test fun resumeWithoutCategoriesGoesBackToSplash() {
        val home = host.launch(HomeActivity::class.java)
        // commit writes at once, so the reload that follows reads the new text.
        AppConfig.prefs(host.app).edit().putString("config", """{"appMode": 2, "categories": []}""").commit()
        AppConfig.getInstance(home).reload()
        // onResume is called directly on the created activity so that its resume check runs
        // against the emptied config.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
        host.run()
        assertEquals(SplashActivity::class.java.name, host.lastStarted().component?.className)
        assertTrue(home.isFinishing)
    }
}
