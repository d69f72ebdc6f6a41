/*
 * Describes one tour step as a fixed set of the view to light, the hole's shape and the content
 * view, plus an optional listener; TargetBuilder puts one together and requires the first three.
 */
package z8

import android.view.View
import b9.Shape

interface TargetListener {
    fun onTourStart()

    fun onTourEnd()
}

/** One step of the tour: the view to light, the hole's shape, the content shown beside it. */
class Target(val view: View, val shape: Shape, val content: View, val listener: TargetListener?)

class TargetBuilder {
    private var view: View? = null
    private var shape: Shape? = null
    private var content: View? = null
    private var listener: TargetListener? = null

    fun target(view: View) = apply { this.view = view }

    fun shape(shape: Shape) = apply { this.shape = shape }

    fun content(content: View) = apply { this.content = content }

    fun listener(listener: TargetListener) = apply { this.listener = listener }

    /**
     * Throws NullPointerException at build when view, shape or content was never given.
     */
    fun build() = Target(view!!, shape!!, content!!, listener)
}
