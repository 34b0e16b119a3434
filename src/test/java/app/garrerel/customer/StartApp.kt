/*
 * Waits for the location list to load, lets Compose settle, then draws the activity's window into
 * a bitmap and saves it.
 */
package app.garrerel.customer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: opens MainActivity under Robolectric against the stand-in server and
 * saves what the first screen shows to target/start-screen.png. Not part of the test suite.
 */
@OptIn(ExperimentalTestApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
@RunWith(AndroidJUnit4::class)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * StandInRule is outermost, so the server runs before the Compose rule launches MainActivity
     * and stops after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(compose)

    @Test
    fun start() {
        compose.waitUntilAtLeastOneExists(hasText("Lucban Service Center"), 15_000)
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The window size follows the 360 by 740 dp qualifiers, and native graphics mode is what
        // makes the draw yield real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // PNG is lossless, so the quality of 100 is ignored; the path is relative to the working
        // directory, whose target folder must exist.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start-screen.png")
    }
}
