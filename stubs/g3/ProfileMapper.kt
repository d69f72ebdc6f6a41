// Stand-in for the mode-1 VPN engine (no tunnel, no device): stores parsed profiles in the engine.
package g3

import b3.VpnController
import com.fast.vpnapp.database.ProfileEntity

object ProfileMapper {
    /** Stores the profile, with a new id when it has none, and gives back the stored one. */
    fun convert(entity: ProfileEntity): ProfileEntity {
        if (entity.profileId == 0L) entity.profileId = (VpnController.profiles.keys.maxOrNull() ?: 0L) + 1
        VpnController.profiles[entity.profileId] = entity
        return entity
    }
}
