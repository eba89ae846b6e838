/*
 * Starts the app from its launcher activity under Robolectric, then keeps building each activity
 * the current screen starts until no new one appears, so the run ends on the screen the start-up
 * flow settles on. That last screen's root view is drawn into a bitmap and written out as a PNG,
 * and its class name and texts are printed.
 */
package world.letsgo.booster.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import world.letsgo.booster.android.pages.guide.GuideActivity
import java.io.File

/**
 * The README's start command: Robolectric starts LetsFreeApplication and the launcher
 * GuideActivity, follows each activity that the app starts, runs the main looper until the flow
 * settles, prints the screen it reaches and saves a screenshot (target/app-start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Clears process-wide state first, so nothing left by an earlier test in the same JVM
        // changes which screen the flow reaches.
        TestSupport.resetProcessState()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(TestSupport.app, GuideActivity::class.java)
        // setup() drives the activity through create, start and resume, so anything it starts
        // during those callbacks is already queued.
        var screen: Activity = Robolectric.buildActivity(GuideActivity::class.java, launcher).setup().get()
        while (true) {
            var next: Intent? = null
            // The predicate stores the started intent in next as a side effect and stops the wait
            // once one exists; if none turns up within the 15_000 limit, next stays null.
            TestSupport.settle(15_000) { TestSupport.nextStartedIntent()?.also { next = it } != null }
            // A null next means nothing new was started, so the flow has settled and screen holds
            // the final activity.
            val intent = next ?: break
            // The started intent must name its class explicitly; an intent without a component
            // makes the !! throw.
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(activityClass, intent).setup().get()
        }
        val view = screen.window.decorView.rootView
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out (0
        // x 0) still gets a 1 x 1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        // PNG is lossless, so the quality value 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + screen.javaClass.name)
        TestSupport.texts(screen).forEach { println("  text: $it") }
        println("Screenshot: " + file.absolutePath)
    }
}
