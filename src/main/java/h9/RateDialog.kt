/*
 * Builds an AlertDialog for the rating prompt. Rate marks the request answered in AppConfig before
 * trying to open the store listing for this package, so isRatePending turns false even when no
 * store app opens. Later leaves the flag alone, so the prompt can come back.
 */
package h9

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valtavo.turbo.fast.R
import f9.AppConfig

/** Asks for a rating: Rate opens the app's store page and answers the request; Later only closes. */
class RateDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return AlertDialog.Builder(context)
            .setMessage(R.string.rate_question)
            .setPositiveButton(R.string.rate) { _, _ ->
                AppConfig.getInstance(context).setRated()
                // When no activity handles the market link, the exception is caught and the tap
                // ends at marking the request rated.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                } catch (e: ActivityNotFoundException) {
                }
            }.setNegativeButton(R.string.later, null)
            .create()
    }
}
