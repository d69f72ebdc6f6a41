/*
 * Test harness for every Robolectric test here. Each new Host resets the VPN engines' shared
 * listener lists and state and routes binding to one created OpenVPNService. Tests then launch
 * activities, tap and click views and move time forward. After each looper pass, activity and
 * service starts are drained from the shadow application: LaunchVPN starts are launched for real
 * and service starts go straight to onStartCommand, so the connect flow can run through.
 */
package com.valtavo.turbo.fast

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import b3.VpnController
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import f9.AppConfig
import k3.AppDataStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * Android's part that Robolectric leaves out: one OpenVPNService instance that is bound and started as
 * asked, LaunchVPN launched when started, the main looper run on the clock, and background threads awaited.
 * Every activity start is kept in [started]; the engines' listeners of earlier tests are let go.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val started = ArrayList<Intent>()
    private val service = Robolectric.buildService(OpenVPNService::class.java).create().get()

    init {
        // A paused choreographer makes frames and animations advance only with the looper clock
        // that run moves.
        ShadowChoreographer.setPaused(true)
        ShadowVpnService.setPrepareResult(null) // this device has granted the VPN permission already
        // Engine state is static and outlives a test, so callbacks, listeners and state are reset
        // to not connected before anything launches.
        VpnController.callbacks.clear()
        VpnController.stopService()
        AppDataStore.publicStore().listeners.clear()
        VpnStatus.stateListeners.clear()
        VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED)
        // Every bind to OpenVPNService gets this one service's binder, so bound calls and
        // onStartCommand reach the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), service.onBind(null))
        run()
    }

    /** Hands the app a config text, as a download would store it. */
    fun config(edit: (String) -> String) {
        // Starts from the bundled asset each time, so edits do not pile up across calls.
        val text = app.assets.open("config.json").bufferedReader().readText()
        AppConfig.prefs(app).edit().putString("config", edit(text)).commit()
    }

    /** Gives the activity a display-bound context, as Android does and Robolectric does not, then sets it up. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent)
        var base = controller.get().baseContext
        // Unwraps down to the innermost ContextImpl, the object that carries the context type.
        while (base is ContextWrapper) base = base.baseContext
        val contextImpl = Class.forName("android.app.ContextImpl")
        // Reflection copies the activity-type constant into mContextType so the context counts as
        // display-bound.
        val activityType = contextImpl.getDeclaredField("CONTEXT_TYPE_ACTIVITY").apply { isAccessible = true }.getInt(null)
        contextImpl.getDeclaredField("mContextType").apply { isAccessible = true }.setInt(base, activityType)
        return controller.setup().get()
    }

    /** Launches the activity that the app last started for this class. */
    fun <T : Activity> follow(type: Class<T>): T = launch(type, started.last { it.component?.className == type.name })

    /**
     * Settles first so that starts queued by pending work are recorded; throws when nothing was
     * started.
     */
    fun lastStarted(): Intent = settle().let { started.last() }

    fun count(type: Class<*>) = started.count { it.component?.className == type.name }

    /** A finger's press and release on the view. */
    fun tap(view: View) {
        // Both events land at (1, 1) in the view's own coordinates, with zero times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        run()
    }

    fun buttonText(home: HomeActivity) = home.getBtnText()!!.text.toString()

    /** Presses the round button while connected and confirms the disconnect. */
    fun confirmDisconnect(home: HomeActivity) {
        tap(home.getConnectFrame()!!)
        click(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.dc_btn))
    }

    /** Clicks the view under root that shows this text. */
    fun click(root: View, text: String) {
        // Depth-first search for the first TextView whose text matches exactly; no match makes the
        // call below throw.
        fun find(view: View): View? =
            if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // When the text's parent has a click listener, as a list row does, the parent is clicked,
        // else the text view itself.
        find(root)!!.let { (it.parent as? View)?.takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()
        run()
    }

    /** Lets ms of clock time pass (one frame at least) in steps of 100 ms at most, doing the host's part at each. */
    fun run(ms: Long = 0) {
        var left = ms
        do {
            settle()
            // Each pass moves 16 to 100 ms: run() moves one 16 ms frame, while run(250) moves 100,
            // 100 and then 50.
            val step = left.coerceIn(16L, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        settle()
    }

    /** Waits for the app's background threads (plain, unnamed ones), then runs what is due on the main looper. */
    private fun settle() =
        repeat(3) {
            // Joins threads named Thread-N, the default name of unnamed threads, for up to 5 s
            // each; three rounds catch work that the main looper starts in response.
            Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("Thread-\\d+")) }.forEach { it.join(5000) }
            shadowOf(Looper.getMainLooper()).idle()
            route()
        }

    private fun route() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Every start is recorded, and a LaunchVPN start is also launched, so it shows up in
            // started too.
            started += intent
            if (intent.component?.className == LaunchVPN::class.java.name) launch(LaunchVPN::class.java, intent)
        }
        // Queued service starts are delivered to the one service instance, with start id 1.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: break, 0, 1)
    }
}
