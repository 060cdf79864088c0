/*
 * Decides whether a lamp is lit for a result, builds a short color-and-state text for it, and
 * gives its border width in dp.
 */
package br.com.calvizo.app

/** Visual contract for the signal lamps. */
object SignalAppearance {
    val grades = listOf("RUIM", "ATEN\u00c7\u00c3O", "BOA")

    fun isLit(result: String?, lamp: String): Boolean =
        result in grades && result == lamp

    fun description(result: String?, lamp: String): String {
        // Any lamp name other than the first two maps to verde.
        val color = when (lamp) {
            "RUIM" -> "vermelha"
            "ATEN\u00c7\u00c3O" -> "amarela"
            else -> "verde"
        }
        return "Luz $color · ${if (isLit(result, lamp)) "acesa" else "apagada"}"
    }

    fun borderDp(pulse: Boolean = false): Int = if (pulse) 8 else 6
}
