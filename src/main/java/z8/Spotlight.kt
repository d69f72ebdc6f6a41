/*
 * Runs a guided tour over an activity by adding a full-window overlay to the decor view, filling
 * it with one colour and clearing a shape over the current target's view. Targets are shown one at
 * a time in list order. finish moves to the next target and close ends the tour. The optional
 * callback hears the tour start and end, and each target's listener hears its own step start and
 * end. SpotlightBuilder collects the settings, defaulting to a black background and no fade.
 */
package z8

import android.animation.TimeInterpolator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat

interface SpotlightCallback {
    fun onSpotlightStart()

    fun onSpotlightEnd()
}

/** A tour over the activity's window: each target in turn, lit through a hole in a coloured overlay. */
class Spotlight(
    private val activity: Activity,
    private val targets: List<Target>,
    backgroundColor: Int,
    private val duration: Long,
    private val interpolator: TimeInterpolator?,
    private val callback: SpotlightCallback?,
) {
    /**
     * backgroundColor is a colour resource id, resolved once here.
     */
    private val overlay = Overlay(activity, ContextCompat.getColor(activity, backgroundColor))
    /**
     * Stays -1 until start shows the first target; only show changes it.
     */
    private var index = -1

    fun start() {
        overlay.alpha = 0f
        (activity.window.decorView as ViewGroup).addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Fades the overlay in over duration; with the builder's default of 0 there is no visible
        // fade.
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        // With an empty target list show returns at once, leaving a bare overlay until close is
        // called.
        show(0)
        callback?.onSpotlightStart()
    }

    /** Ends the current target and shows the next; after the last one the tour ends. */
    fun finish() {
        // Returning when no target is shown keeps a second call after the last step, or one after
        // close, from closing again.
        if (overlay.target == null) return
        endCurrent()
        // With three targets, finish at index 2 finds 3 not below size 3 and closes the tour.
        if (index + 1 < targets.size) show(index + 1) else close()
    }

    /** Ends the whole tour at once. */
    fun close() {
        // Ends the step first; the removal then returns early when the overlay is not attached, so
        // a repeated close also skips onSpotlightEnd.
        endCurrent()
        (overlay.parent as? ViewGroup ?: return).removeView(overlay)
        callback?.onSpotlightEnd()
    }

    private fun show(i: Int) {
        val target = targets.getOrNull(i) ?: return
        index = i
        overlay.target = target
        // The listener hears the start before the content moves in. The content is first detached
        // from any earlier parent, because a view can have only one.
        target.listener?.onTourStart()
        (target.content.parent as? ViewGroup)?.removeView(target.content)
        val at = IntArray(2)
        target.view.getLocationInWindow(at)
        // Compares the target's vertical centre with the window's middle: a target centred at 300
        // in a 2000-pixel window is in the upper half, so its content goes to the bottom, away
        // from it.
        val below = at[1] + target.view.height / 2 < activity.window.decorView.height / 2
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, own height.
        overlay.addView(target.content, FrameLayout.LayoutParams(-1, -2, if (below) Gravity.BOTTOM else Gravity.TOP))
        // Redraws so that dispatchDraw clears the hole for the new target.
        overlay.invalidate()
    }

    private fun endCurrent() {
        val target = overlay.target ?: return
        // Cleared before the listener runs, so a listener that calls finish finds no current
        // target and returns.
        overlay.target = null
        overlay.removeView(target.content)
        target.listener?.onTourEnd()
    }

    private class Overlay(context: Context, private val color: Int) : FrameLayout(context) {
        var target: Target? = null
        private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        init {
            // Being clickable, the overlay takes every touch aimed at the views beneath it while
            // attached.
            isClickable = true
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Drawing into a separate layer lets the CLEAR paint remove only the overlay colour,
            // not the window below; restoring the layer composites the result back.
            val layer = canvas.saveLayer(null, null)
            canvas.drawColor(color)
            target?.let {
                val at = IntArray(2)
                val own = IntArray(2)
                it.view.getLocationInWindow(at)
                getLocationInWindow(own)
                // Window positions become overlay coordinates: a view at window x 100 and 80 wide,
                // under an overlay at window x 0, puts the hole's centre at x 140.
                it.shape.draw(canvas, at[0] - own[0] + it.view.width / 2f, at[1] - own[1] + it.view.height / 2f, hole)
            }
            canvas.restoreToCount(layer)
            // The children, which hold the target's content, are drawn after the restore, so the
            // hole never cuts through them.
            super.dispatchDraw(canvas)
        }
    }
}

class SpotlightBuilder(private val activity: Activity) {
    /**
     * Defaults: no targets, black, no fade and no callback.
     */
    private var targets: List<Target> = emptyList()
    private var backgroundColor = android.R.color.black
    private var duration = 0L
    private var interpolator: TimeInterpolator? = null
    private var listener: SpotlightCallback? = null

    fun targets(targets: List<Target>) = apply { this.targets = targets }

    fun backgroundColor(colorRes: Int) = apply { backgroundColor = colorRes }

    fun duration(duration: Long) = apply { this.duration = duration }

    fun interpolator(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }

    fun listener(listener: SpotlightCallback) = apply { this.listener = listener }

    fun build() = Spotlight(activity, targets, backgroundColor, duration, interpolator, listener)
}
