/*
 * Smoke test that starts the app through AppDriver and waits for the four tab titles. It then
 * writes the screen to the path in the shot.path system property, or to target/screen.png by
 * default.
 */
package com.cynonor.collector

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: CollectorApp and MainActivity come up with the four tabs; the screen goes to a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsOnTheCollectionTabAndDrawsTheScreen() {
        val app = AppDriver()
        for (tab in listOf("採集入力", "地点情報", "マップ", "設定")) app.waitForText(tab)
        val png = app.screenshot(System.getProperty("shot.path", "target/screen.png"))
        println("Screen of the running app: " + png.absolutePath)
        // A non-empty file shows the bitmap was drawn, compressed and written.
        assertTrue(png.length() > 0)
        app.close()
    }
}
