/*
 * Keeps several spinners showing distinct metrics. Picking a metric that another slot already
 * shows swaps the two slots, and then every spinner is re-synced to the shared selected list. The
 * shared updating flag stops the programmatic re-sync from re-entering this logic.
 */
package br.com.calvizo.app

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import kotlin.jvm.internal.Ref

internal class MetricSelectorListener(
    private val updating: Ref.BooleanRef,
    private val ids: List<String>,
    private val selected: MutableList<String>,
    private val slot: Int,
    private val selectors: List<Spinner>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (updating.element) return
        val newValue = ids[position]
        val duplicate = selected.indexOf(newValue)
        val oldValue = selected[slot]
        // Swap example: selected [a, b, c] with slot 0 picking c becomes [c, b, a].
        if (duplicate >= 0 && duplicate != slot) {
            selected[duplicate] = oldValue
        }
        selected[slot] = newValue
        // setSelection can fire onItemSelected on the spinners. The flag makes those calls return
        // early at the check above, and an id missing from ids falls back to position 0.
        updating.element = true
        selectors.forEachIndexed { index, selector ->
            selector.setSelection(ids.indexOf(selected[index]).coerceAtLeast(0))
        }
        updating.element = false
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
