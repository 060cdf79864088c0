/*
 * Orders mask components by the top edge of their bounds; equal tops compare as equal.
 */
package br.com.calvizo.app

import kotlin.comparisons.compareValues

class SignalMaskTopComparator : Comparator<SignalMaskComponent> {
    override fun compare(
        left: SignalMaskComponent,
        right: SignalMaskComponent,
    ): Int = compareValues(left.bounds.top, right.bounds.top)
}
