/*
 * Test helper that starts MainActivity under Robolectric and acts on the Compose semantics trees
 * of its windows. It finds each window's Compose root, flattens that root's semantics nodes, and
 * matches nodes by their text, content description or editable text. Each action (click, type,
 * toggle) first waits until its target shows. It then invokes the node's semantics action and
 * idles the main looper so the result can recompose. One driver serves one test: build it, use it,
 * then call close in @After.
 */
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
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * screen exists before the first idle.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /**
     * Lets the first composition and the work it queued run before any test looks at the screen.
     */
    init { idle() }

    /**
     * Advances the main looper's clock by 50 ms and runs every task due in that span, delayed ones
     * included.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Ends the activity and runs what it left queued (call it in @After). Compose's UI dispatcher
     * outlives a test; a dispatch of it still queued when the test ends is dropped with the looper's
     * queue and leaves it stalled, so the next test's screen would never recompose.
     */
    fun close() { if (!activity.isDestroyed) controller.pause().stop().destroy(); idle() }

    /**
     * Depth-first search for the first view in the tree that is a Compose root; gives null when
     * the window holds no Compose content.
     */
    private fun findRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

    /**
     * Pre-order flattening: a node comes before its children, so the list keeps the tree's
     * top-down order.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Every window's nodes, the top-most window (an open dialog or menu) first. Each window is measured
     * and laid out first: Robolectric draws nothing, and a lazy list composes its new items only there.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun allNodes(): List<SemanticsNode> = android.view.WindowManagerGlobal.getInstance().windowViews.asReversed()
        .mapNotNull { findRoot(it) }.flatMap { it.measureAndLayoutForTest(); nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * A node's matchable strings: its text entries, then its content descriptions, then an
     * editable field's text. A node with none of these gives an empty list.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Texts of every node in every window, top-most window first; used by waitForText and in
     * failure messages.
     */
    fun texts(): List<String> = allNodes().flatMap { it.texts() }

    /** Waits (idling the main looper, letting Room and coroutines finish) until [cond] holds. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        // Bounded by real time: work off the main thread (Room, printing) is slower on a loaded machine.
        val end = System.nanoTime() + 60_000_000_000L
        // Polls every 10 ms of real time and idles the looper between checks, so queued UI work
        // keeps moving.
        while (System.nanoTime() < end) { if (cond()) return; idle(); Thread.sleep(10) }
        // After the deadline cond is checked once more, so a condition that became true on the
        // last idle still passes. On failure the message lists everything on screen.
        assertTrue("$what; screen shows ${texts()}", cond())
    }

    /**
     * Matches by substring, unlike click and type, which need the exact text.
     */
    fun waitForText(text: String) = waitUntil("'$text' not shown") { texts().any { it.contains(text) } }

    /** Clicks the first clickable node whose own text or one of its children's text is [text]. */
    fun click(text: String) {
        var target: SemanticsNode? = null
        // A user can't press a disabled control: it is pressed once enabled.
        waitUntil("'$text' not shown enabled") {
            // The search is redone on every poll, because recomposition rebuilds nodes and an
            // earlier match can be stale.
            target = allNodes().firstOrNull { n ->
                n.texts().any { it == text } || (n.config.getOrNull(SemanticsActions.OnClick) != null && n.children.any { c -> c.texts().any { it == text } })
            }
            // Climbs from the matching node to the nearest ancestor with a click action, e.g. a
            // button whose Text child carries the label.
            while (target != null && target!!.config.getOrNull(SemanticsActions.OnClick) == null) target = target!!.parent
            // Holds only when a clickable node exists and lacks Disabled; with no match yet it
            // keeps polling.
            target?.let { SemanticsProperties.Disabled !in it.config } == true
        }
        // target is non-null here: waitUntil returns only once the condition held, and otherwise
        // fails its assertion.
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the click's effects recompose before the caller's next step.
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitForText(label)
        // Takes the first node, in any window, whose text equals the label exactly.
        var node: SemanticsNode? = allNodes().first { n -> n.texts().any { it == label } }
        // Climbs to the nearest ancestor that accepts SetText; !! below fails the test when no
        // ancestor does.
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        // SetText replaces the field's whole content with value rather than appending to it.
        node!!.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        idle()
    }

    /** The switch, radio button or chip on the row of the text [label] (in its window), the one nearest to it. */
    private fun control(label: String): SemanticsNode {
        waitForText(label)
        // Unclipped boxes, so rows scrolled out of view are told apart too.
        fun SemanticsNode.box() = androidx.compose.ui.geometry.Rect(positionInRoot, androidx.compose.ui.geometry.Size(size.width.toFloat(), size.height.toFloat()))
        // l is the first node showing the label. The search below spans every node of l's window,
        // from the root reached by climbing parents.
        val l = allNodes().first { n -> n.texts().any { it == label } }
        // Candidates are toggleable or selectable nodes whose vertical span contains the label's
        // vertical centre, and the one horizontally closest to the label wins. E.g. a label
        // centred at y=300 matches a switch spanning 280..320. minBy throws when no node
        // qualifies.
        return nodes(generateSequence(l) { it.parent }.last()).filter { n ->
            (n.config.getOrNull(SemanticsProperties.ToggleableState) != null || n.config.getOrNull(SemanticsProperties.Selected) != null) &&
                l.box().center.y in n.box().top..n.box().bottom
        }.minBy { kotlin.math.abs(it.box().center.x - l.box().center.x) }
    }

    /** Whether the switch, radio button or chip beside [label] is on. */
    fun isOn(label: String): Boolean = control(label).config.let {
        // On means a toggle in state On, or a selectable node marked selected; Indeterminate and
        // Off both count as off.
        it.getOrNull(SemanticsProperties.ToggleableState) == androidx.compose.ui.state.ToggleableState.On || it.getOrNull(SemanticsProperties.Selected) == true
    }

    /** Taps the switch, radio button or chip beside [label]. */
    fun toggle(label: String) {
        // Invokes the control's own click action; a control without OnClick makes the lookup
        // throw.
        control(label).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Where the node with text (or description) [text] shows in its window, in pixels, e.g. to crop a [screenshot]. */
    fun bounds(text: String): androidx.compose.ui.geometry.Rect {
        waitForText(text)
        // Takes the first exact match for the text, as type does.
        val n = allNodes().first { n -> n.texts().any { it == text } }
        // Uses window coordinates, unlike control's root coordinates, so for nodes in the
        // activity's window the box lines up with the pixels screenshot draws.
        return androidx.compose.ui.geometry.Rect(n.positionInWindow, androidx.compose.ui.geometry.Size(n.size.width.toFloat(), n.size.height.toFloat()))
    }

    /** Draws the window into a PNG and returns its file. */
    fun screenshot(path: String): File {
        // Only the activity's own window is drawn; dialogs and menus shown in other windows are
        // left out of the picture.
        val decor = activity.window.decorView
        // Needs a laid-out decor view: a zero width or height makes createBitmap throw.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // Creates missing parent folders; an existing file at path is overwritten.
        val out = File(path).apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality argument 100 has no effect; use closes the stream even
        // when compress throws.
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
