// Stand-in for the mode-2 (OpenVPN) engine's profile: the server that the config's remote line names.
package i9

import java.util.UUID

class VpnProfile(val host: String, val port: Int, val proto: String) {
    var modified = false
    var uuid: String = UUID.randomUUID().toString()

    fun getProfileUuid(): UUID = UUID.fromString(uuid)
}
