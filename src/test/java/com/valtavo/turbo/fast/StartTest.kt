/*
 * Starts the app from its launcher intent, follows SplashActivity to HomeActivity and checks the
 * country and button texts. texts walks the view tree depth first and keeps TextViews whose
 * isShown holds, so a label under a hidden parent drops out. The decor view is then drawn into a
 * bitmap of its own size, which NATIVE graphics mode fills with real pixels.
 */
package com.valtavo.turbo.fast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start, as the launcher does it; also the README's start command: prints the home screen's texts and writes target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.takeIf { it.isShown }?.text?.toString())

    @Test fun launcherOpensHomeWithServerAndStart() {
        val host = Host()
        val launcher = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!
        // asSubclass throws ClassCastException unless the launcher activity is SplashActivity or a
        // subclass of it.
        host.launch(Class.forName(launcher.component!!.className).asSubclass(SplashActivity::class.java), launcher)
        host.run()
        val home = host.follow(HomeActivity::class.java)
        host.run()
        val root = home.window.decorView
        println("Home screen shows: " + texts(root).joinToString(" | "))
        assertEquals("Germany", home.findViewById<TextView>(R.id.countryName).text.toString())
        assertEquals(home.getString(R.string.start), home.findViewById<TextView>(R.id.btnText).text.toString())
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working folder, and outputStream fails if target does not
        // exist. PNG is lossless, so the quality of 100 is ignored.
        File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
