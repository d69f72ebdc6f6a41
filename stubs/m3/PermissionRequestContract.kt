// Stand-in for the mode-1 VPN engine's start contract: asks for the VPN permission when needed, then starts
// the engine. The result is true only when the permission was refused.
package m3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import b3.VpnController

class PermissionRequestContract : ActivityResultContract<Unit?, Boolean?>() {
    override fun getSynchronousResult(context: Context, input: Unit?): SynchronousResult<Boolean?>? {
        if (VpnService.prepare(context) != null) return null
        VpnController.startService()
        return SynchronousResult(false)
    }

    override fun createIntent(context: Context, input: Unit?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean? {
        if (resultCode != Activity.RESULT_OK) return true
        VpnController.startService()
        return false
    }
}
