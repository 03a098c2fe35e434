/*
 * Drives the real app through Robolectric with native graphics, so screens render to actual
 * pixels. It dumps what each screen shows for manual inspection. Nothing is asserted beyond the
 * waits succeeding.
 */
package com.example.haliyakbank

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not part of the test run (see README): starts the stub server, then MainActivity against it,
 * signs the first seeded user in, and prints each screen's texts and writes it as a PNG in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // users.first() is the first seeded user, whose credentials sign in below.
        val user = TestBank.start().users.first()
        show("login")
        compose.signIn(user.email, user.password)
        compose.waitForText("Счета")
        show("home")
    }

    private fun show(screen: String) {
        compose.waitForIdle()
        // hasText with an empty substring matches every node that carries text, so all on-screen
        // texts are collected in tree order. A node with several text parts contributes each one,
        // and nodes without a Text property contribute nothing.
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("== $screen: ${texts.joinToString(" | ")}")
        val view = compose.activity.window.decorView
        // The bitmap is sized to the window's decor view, and the drawing runs on the UI thread,
        // where views are drawn.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        // PNG is lossless, so the quality of 100 is ignored. The relative target/ directory must
        // already exist for the stream to open.
        File("target/screen-$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   written to target/screen-$screen.png")
    }
}
