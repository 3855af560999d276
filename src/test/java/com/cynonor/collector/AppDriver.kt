package com.cynonor.collector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives the running app the way a user does: through what MainActivity's screen shows. */
class AppDriver {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun findRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun allNodes(): List<SemanticsNode> =
        nodes(findRoot(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = allNodes().flatMap { it.texts() }

    /** Waits (idling the main looper, letting Room and coroutines finish) until [cond] holds. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(300) { if (cond()) return; idle(); Thread.sleep(10) }
        assertTrue("$what; screen shows ${texts()}", cond())
    }

    fun waitForText(text: String) = waitUntil("'$text' not shown") { texts().any { it.contains(text) } }

    /** Clicks the first clickable node whose own text or one of its children's text is [text]. */
    fun click(text: String) {
        waitForText(text)
        val node = allNodes().first { n ->
            n.texts().any { it == text } || (n.config.getOrNull(SemanticsActions.OnClick) != null && n.children.any { c -> c.texts().any { it == text } })
        }
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitForText(label)
        var node: SemanticsNode? = allNodes().first { n -> n.texts().any { it == label } }
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        idle()
    }

    /** Draws the window into a PNG and returns its file. */
    fun screenshot(path: String): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File(path).apply { parentFile?.mkdirs() }
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
