/*
 * A single Robolectric test launches MainActivity on a 411×891 dp screen with native graphics,
 * with no servers stored. It prints every text in the unmerged semantics tree and writes a PNG
 * screenshot of the window. It then checks that the tap-to-connect prompt and the status text are
 * shown.
 */
package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the real MainActivity starts with no servers, its main screen
 * shows the header and the bottom bar's status text; the texts on screen are printed and a PNG
 * screenshot is written to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHeaderAndStatus() {
        compose.waitForIdle()
        val activity = compose.activity
        // formatStatus(null) gives the status text shown when there is no status. The bottom bar
        // exposes it as a content description.
        val status = ViewModelProvider(activity)[MainViewModel::class.java].formatStatus(null)

        val texts = mutableListOf<String>()
        // Walks the unmerged tree recursively, so texts held inside merged nodes are collected
        // too.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Main screen texts:\n" + texts.joinToString("\n") { "  $it" })

        val window = activity.window
        val view = window.decorView
        // The bitmap is sized to the decor view. The PixelCopy callback does nothing, and idling
        // the main looper lets the copy finish before the bitmap is compressed.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // A path relative to the working directory of the test run.
        val out = File("target/screenshots").apply { mkdirs() }
        File(out, "main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File(out, "main.png").absolutePath}")

        compose.onNodeWithText(activity.getString(R.string.bunker_hero_tap_to_connect)).assertIsDisplayed()
        compose.onNodeWithContentDescription(status).assertIsDisplayed()
    }
}
