/*
 * Holds the inputs of a guided cost form with defaults. The number of weekdays selected becomes
 * the plan's workdaysPerWeek, which is five by default.
 */
package br.com.calvizo.app

import java.time.YearMonth

data class GuidedCostDraft(
    val values: Map<String, String> = mapOf("share" to "100"),
    val owner: String = "owned",
    val fuel: String = "gasoline",
    val month: String = YearMonth.now().toString(),
    val weekdays: Set<Int> = setOf(1, 2, 3, 4, 5),
    val covered: Set<String> = emptySet(),
    val maintenance: List<GuidedMaintenance> = emptyList(),
    val noMaintenance: Boolean = false
)
