// Stand-in for the mode-1 VPN engine (no tunnel, no device): a profile, parsed from an ss:// link.
package com.fast.vpnapp.database

import android.net.Uri
import android.util.Base64
import b3.VpnController

class ProfileEntity(var profileId: Long, val link: String, val host: String, val port: Int, val method: String, val password: String, val name: String) {
    fun getId(): Long = profileId

    fun shadow(): Long = profileId

    companion object {
        /** The profiles of the ss:// links in the text; a link that is the current profile's keeps currentId. */
        fun query(text: String?, currentId: Long?): List<ProfileEntity> =
            Regex("ss://\\S+").findAll(text.orEmpty()).map { parse(it.value) }.toList().onEach {
                if (currentId != null && VpnController.profiles[currentId]?.link == it.link) it.profileId = currentId
            }

        // ss://BASE64(method:password)@host:port#name, or the older ss://BASE64(method:password@host:port)#name
        private fun parse(link: String): ProfileEntity {
            val uri = Uri.parse(link)
            val main = uri.encodedAuthority!!.let { if (it.contains('@')) it else decode(it) }
            val userInfo = main.substringBeforeLast('@').let { if (it.contains(':')) it else decode(it) }
            val hostPort = main.substringAfterLast('@')
            return ProfileEntity(
                0, link, hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt(),
                userInfo.substringBefore(':'), userInfo.substringAfter(':'), uri.fragment.orEmpty(),
            )
        }

        private fun decode(text: String) = String(Base64.decode(text, Base64.DEFAULT))
    }
}
