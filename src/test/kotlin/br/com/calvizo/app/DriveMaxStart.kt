package br.com.calvizo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the default test run (its name matches no test pattern):
 * starts the backend stand-in when the build has it, launches MainActivity under Robolectric, saves
 * a screenshot to target/drivemax-start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DriveMaxStart {
    @Test
    fun start() {
        // The backend stand-in (stubs/backend) points the app at itself when started.
        runCatching { Class.forName("br.com.calvizo.backend.BackendStandIn") }.getOrNull()?.let { standIn ->
            val companion = standIn.getField("Companion").get(null)
            companion.javaClass.getMethod("start").invoke(companion)
            println("Backend stand-in: ${System.getProperty("drivemax.backend")}")
        } ?: println("Backend stand-in: not in this build")
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(System.getProperty("drivemax.start", "br.com.calvizo.app.MainActivity")) as Class<out Activity>
        val activity = Robolectric.buildActivity(main).setup().get()
        val texts = screenTexts(activity)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/drivemax-start.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file (${bitmap.width}x${bitmap.height})")
        println("Texts on screen:")
        texts.forEach { println("  $it") }
    }
}
