// Stand-in for the mode-2 (OpenVPN) engine's launch activity: starts the service for the profile and finishes.
package de.blinkt.openvpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import de.blinkt.openvpn.core.OpenVPNService

class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips the VPN permission prompt that OpenVPN's LaunchVPN shows first.
        startService(Intent(this, OpenVPNService::class.java).putExtra(EXTRA_KEY, intent.getStringExtra(EXTRA_KEY)))
        finish()
    }

    companion object {
        const val EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID"
    }
}
