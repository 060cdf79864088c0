package br.com.calvizo.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Test helper: the texts that the activity's Compose content shows, in semantics-tree order. */
fun screenTexts(activity: Activity): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    val texts = mutableListOf<String>()
    fun collect(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::collect)
    }
    fun visit(view: View) {
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        else if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
    }
    visit(activity.window.decorView)
    return texts
}

/** Test helper: performs the click action of the Compose node with this test tag; false when none is shown. */
fun clickTag(activity: Activity, tag: String): Boolean {
    shadowOf(Looper.getMainLooper()).idle()
    fun find(node: SemanticsNode): SemanticsNode? =
        if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node else node.children.firstNotNullOfOrNull(::find)
    fun visit(view: View): SemanticsNode? = when (view) {
        is ViewRootForTest -> find(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { visit(view.getChildAt(it)) }
        else -> null
    }
    val node = visit(activity.window.decorView) ?: return false
    node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: return false
    shadowOf(Looper.getMainLooper()).idle()
    return true
}

/** Test helper: the semantics nodes of the Compose content under this view (an activity's or a dialog's window), in tree order. */
fun semanticsNodes(root: View): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    val nodes = mutableListOf<SemanticsNode>()
    fun collect(node: SemanticsNode) { nodes += node; node.children.forEach(::collect) }
    fun visit(view: View) {
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        else if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
    }
    visit(root)
    return nodes
}

/** Test helper: clicks the node showing this text, or its nearest clickable parent; false when none is shown. */
fun clickText(root: View, text: String): Boolean {
    var node = semanticsNodes(root).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: return false
    shadowOf(Looper.getMainLooper()).idle()
    return true
}

/** Test helper: lets the app's IO work finish and the screen settle, until the condition holds (at most 5 s). */
fun settle(until: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + 5_000
    do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!until() && System.currentTimeMillis() < deadline)
}
