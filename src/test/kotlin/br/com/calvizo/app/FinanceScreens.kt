package br.com.calvizo.app

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import java.util.Collections
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Test helpers of the finance tests: pages restored by Android, semantics actions and runs of texts.

/** MainActivity as Android brings it back after the process was stopped with these pages open. */
fun restoredAt(vararg routes: String): MainActivity {
    val first = Robolectric.buildActivity(MainActivity::class.java).setup()
    val saved = Bundle().also { first.saveInstanceState(it) }
    first.pause().stop().destroy()
    var found = false
    fun rewrite(value: Any?) {
        if (value is Bundle) value.keySet().forEach { rewrite(value.get(it)) }
        if (value is ArrayList<*>) (value as ArrayList<Any?>).indices.forEach { index ->
            if (value[index] == listOf("inicio")) { value[index] = arrayListOf(*routes); found = true } else rewrite(value[index])
        }
    }
    rewrite(saved)
    assertTrue(saved.toString(), found)
    return Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
}

/** Runs this semantics action of the first node (or its nearest ancestor having it) that has this tag or shows this text. */
fun <T : Function<Boolean>> act(activity: Activity, tagOrText: String, key: SemanticsPropertyKey<AccessibilityAction<T>>, run: (T) -> Unit) {
    shadowOf(Looper.getMainLooper()).idle()
    fun find(node: SemanticsNode): SemanticsNode? =
        if (node.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true) node
        else node.children.firstNotNullOfOrNull(::find)
    fun visit(view: View): SemanticsNode? = when (view) {
        is ViewRootForTest -> find(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { visit(view.getChildAt(it)) }
        else -> null
    }
    val node = checkNotNull(visit(activity.window.decorView)) { tagOrText }
    run(generateSequence(node) { it.parent }.firstNotNullOf { it.config.getOrNull(key)?.action })
    shadowOf(Looper.getMainLooper()).idle()
}

fun shows(texts: List<String>, vararg run: String) = Collections.indexOfSubList(texts, run.toList()) >= 0
