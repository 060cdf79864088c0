package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowWindowManagerImpl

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

/** Test helper: lets the app's IO work finish and the screen settle, until the condition holds (at most 15 s). */
fun settle(until: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + 15_000
    do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!until() && System.currentTimeMillis() < deadline)
}

/**
 * Test helper: runs the main looper's next tasks one by one. While a Compose Popup shows, the looper never goes idle
 * (the popup checks its place on screen every frame), so idle() would not return.
 */
fun runTasks(count: Int = 400) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(count) { if (!looper.isIdle) looper.runOneTask() }
}

/** Test helper: the Compose semantics nodes of every window (the activity's and its popups), in tree order. */
fun windowNodes(): List<SemanticsNode> {
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    fun visit(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { visit(view.getChildAt(it)) }
        else -> emptyList()
    }
    val windows = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return Shadow.extract<ShadowWindowManagerImpl>(windows).views.flatMap(::visit)
}

fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun SemanticsNode.tag() = config.getOrNull(SemanticsProperties.TestTag)

/** Test helper: performs the click action of this node, of its first clickable child, or else of its nearest clickable parent. */
fun SemanticsNode.click() {
    fun below(node: SemanticsNode): SemanticsNode? =
        if (SemanticsActions.OnClick in node.config) node else node.children.firstNotNullOfOrNull(::below)
    val target = below(this) ?: generateSequence(parent) { it.parent }.first { SemanticsActions.OnClick in it.config }
    checkNotNull(target.config[SemanticsActions.OnClick].action).invoke()
}

/**
 * Test helper: runs the action of the page's shortcut menu that has this tag. The menu bubble shows while the window has
 * focus, and while it shows the looper never idles, so it is run task by task.
 */
fun shortcutAction(activity: Activity, tag: String) {
    val window = Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.parent)
    window.callWindowFocusChanged(true)
    for (shown in listOf("page-shortcut-r361-icon", tag)) { runTasks(); windowNodes().first { it.tag() == shown }.click() }
    runTasks()
    window.callWindowFocusChanged(false)
}
