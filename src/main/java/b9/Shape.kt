/*
 * Draws the cut-out that Spotlight's overlay clears around a target; each shape is handed the
 * target's centre and paints with the caller's paint, so the clearing mode comes from the paint,
 * not the shape.
 */
package b9

import android.graphics.Canvas
import android.graphics.Paint

/** The hole that the spotlight cuts around a target, centred on it. */
interface Shape {
    fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint)
}

class CircleShape(private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) = canvas.drawCircle(x, y, radius, paint)
}

/**
 * Width and height are full sizes halved around the centre, and dividing by 2f keeps odd sizes
 * exact: width 101 at x 200 spans 149.5 to 250.5.
 */
class RectShape(private val height: Int, private val width: Int, private val cornerRadius: Float) : Shape {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) =
        canvas.drawRoundRect(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f, cornerRadius, cornerRadius, paint)
}
