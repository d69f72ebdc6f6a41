// Stand-in for the mode-2 (OpenVPN) engine's profile store, kept for the process: q and o save, j finds saved ones.
package de.blinkt.openvpn.core

import android.content.Context
import i9.VpnProfile

class ProfileManager private constructor() {
    private val profiles = ArrayList<VpnProfile>()
    private val saved = ArrayList<VpnProfile>()

    fun getProfiles(): MutableList<VpnProfile> = profiles

    fun addProfile(profile: VpnProfile?) {
        profile?.let { profiles.add(it) }
    }

    /** Saves the whole list. */
    fun q(context: Context) {
        saved.clear()
        saved.addAll(profiles)
    }

    /** Saves one profile. */
    fun o(context: Context, profile: VpnProfile?) {
        if (profile != null && !saved.contains(profile)) saved.add(profile)
    }

    fun j(uuid: String?): VpnProfile? = saved.find { it.uuid == uuid }

    companion object {
        private val instance = ProfileManager()
        var connected: VpnProfile? = null

        fun getInstance(context: Context): ProfileManager = instance

        /** No profile is connected any more. */
        fun s(context: Context) {
            connected = null
        }
    }
}
