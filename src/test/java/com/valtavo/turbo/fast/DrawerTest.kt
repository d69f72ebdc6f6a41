/*
 * Robolectric tests of the home screen's drawer and start-up prompts: the share and link items,
 * the rate prompt, the language switch, the help tour, the personal ad and the first-run flow.
 * Each test reads the intents Host captured instead of real activity starts. State changes go
 * through the shared preferences or Host.config before HomeActivity is launched.
 */
package com.valtavo.turbo.fast

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import f9.AppConfig
import h9.RateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val host = Host()
    private val prefs = AppConfig.prefs(host.app)

    /**
     * Runs the looper after launch so deferred start-up work is done before any assertion.
     */
    private fun home() = host.launch(HomeActivity::class.java).also { host.run() }

    /**
     * Triggers a drawer entry as if it were chosen and returns the last intent started so far,
     * which comes from an earlier action when this entry starts nothing.
     */
    private fun item(home: HomeActivity, id: Int): Intent? {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        host.run()
        return host.started.lastOrNull()
    }

    /**
     * Null both for a missing view and for a hidden one, so assertNull covers either case.
     */
    private fun shown(home: HomeActivity, id: Int) = home.findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString()

    @Test fun shareAndLinks() {
        val home = home()
        home.findViewById<View>(R.id.shareBtn).performClick()
        // The share button wraps its send intent in another intent, read back through
        // EXTRA_INTENT.
        val share = host.lastStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Turbo Fast VPN: https://play.google.com/store/apps/details?id=com.valtavo.turbo.fast", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_SEND, item(home, R.id.share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(Intent.ACTION_VIEW, item(home, R.id.telegram_channel)!!.action)
        assertEquals(Intent.ACTION_VIEW, item(home, R.id.privacy)!!.action)
        // Support also wraps its intent, whose data has the mailto scheme.
        assertEquals("mailto", item(home, R.id.support)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)
    }

    @Test fun rateIsAskedAfterAConnectionUntilAnswered() {
        // Recording a past connection before launch makes the home screen open the rate dialog on
        // start, under an empty tag.
        AppConfig.getInstance(host.app).setConnectedState(true)
        val home = home()
        val rate = home.supportFragmentManager.findFragmentByTag("") as RateDialog
        (rate.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.run()
        assertEquals("market://details?id=com.valtavo.turbo.fast", host.lastStarted().dataString)
        // After Rate, a fresh launch shows no prompt, yet the drawer's rate entry still opens the
        // dialog on request.
        assertNull(home().supportFragmentManager.findFragmentByTag(""))
        val again = home()
        item(again, R.id.rate)
        assertTrue(again.supportFragmentManager.findFragmentByTag("") is RateDialog)
    }

    @Test fun languageChangeRestartsThroughSplash() {
        // Starting in English means choosing English changes nothing and starts no activity.
        prefs.edit().putString("lang", "en").commit()
        val home = home()
        item(home, R.id.language)
        host.click(ShadowDialog.getLatestDialog().window!!.decorView, "English")
        assertTrue(host.started.isEmpty())
        item(home, R.id.language)
        // Choosing the entry for fa stores that code and restarts through the splash screen, after
        // which the start button's text comes from the fa resources.
        host.click(ShadowDialog.getLatestDialog().window!!.decorView, "فارسی")
        assertEquals("fa", prefs.getString("lang", null))
        host.follow(SplashActivity::class.java)
        host.run()
        assertEquals("شروع", host.buttonText(host.follow(HomeActivity::class.java)))
    }

    @Test fun helpTourWalksThreeStepsWithNext() {
        val home = home()
        item(home, R.id.help)
        // Next steps through the three tour texts in order; after the last one the tour text is
        // gone.
        for (step in listOf(R.string.tour_connect, R.string.tour_location, R.string.tour_menu)) {
            assertEquals(home.getString(step), shown(home, R.id.custom_text))
            home.findViewById<View>(R.id.nextTarget).performClick()
        }
        assertNull(shown(home, R.id.custom_text))
    }

    @Test fun personalAdFollowsSwitchVersionAndLanguage() {
        prefs.edit().putString("lang", "fa").commit()
        val home = home()
        // With lang fa the personal ad shows its Fa title.
        assertEquals("توربو", shown(home, R.id.pAdTitle))
        home.findViewById<View>(R.id.personal_ad).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.valtavo.turbo.fast", host.lastStarted().dataString)
        // Removing lastVersion from the config hides the personal ad on the next launch.
        host.config { it.replace("\"lastVersion\": 103,", "") }
        assertFalse(home().findViewById<View>(R.id.personal_ad).isShown)
    }

    @Test fun firstRunAsksLanguageThenShowsTour() {
        // appMode 1 makes the first run show a dialog that cannot be cancelled; closing it does
        // not start the tour at once.
        host.config { it.replace("\"appMode\": 2", "\"appMode\": 1") }
        val home = home()
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        host.click(dialog.window!!.decorView, home.getString(R.string.close_dialog_update))
        assertNull(shown(home, R.id.custom_text))
        // Advancing the clock by 1000 ms lets the delayed tour begin.
        host.run(1000)
        assertEquals(home.getString(R.string.tour_connect), shown(home, R.id.custom_text))
    }
}
