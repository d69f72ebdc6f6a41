// Stand-in for the mode-2 (OpenVPN) engine's config parser: reads the remote and proto lines.
package de.blinkt.openvpn.core

import i9.VpnProfile
import java.io.BufferedReader

class ConfigParser {
    private var host: String? = null
    private var port = 1194
    private var proto = "udp"

    fun parseConfig(reader: BufferedReader) {
        reader.forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "remote" -> {
                    // Each remote line replaces the one before, while OpenVPN keeps every remote
                    // as a server.
                    host = words.getOrNull(1)
                    words.getOrNull(2)?.let { port = it.toInt() }
                    words.getOrNull(3)?.let { proto = it }
                }
                "proto" -> proto = words.getOrElse(1) { proto }
            }
        }
    }

    fun convertProfile(): VpnProfile = VpnProfile(requireNotNull(host) { "the config has no remote line" }, port, proto)
}
