// Stand-in for the mode-1 VPN engine (no tunnel, no device): its connection states, in the order of their ordinals.
package com.fast.vpnapp.bg

enum class ConnectionState {
    Idle, Connecting, Connected, Stopping, Stopped;

    fun isActive() = this == Connecting || this == Connected
}
