/*
 * Lists the approved message backgrounds, each with an id, a label, a list of colors and one more
 * color, and looks them up by id; appearance turns a listed id into a JSON object with a "theme"
 * key.
 */
package br.com.calvizo.app

import org.json.JSONObject

object ApprovedMessageBackgrounds {
    val all = listOf(
        MessageBackground("original", "Original · verde", listOf(0xFFF5FAF7, 0xFFC4DACE, 0xFFEAF3EE), 0xFF142E25),
        MessageBackground("precision", "Precisão · azul", listOf(0xFFF4F7FD, 0xFFB9CBE7, 0xFFE4EDF9), 0xFF142744),
        MessageBackground("sophistication", "Sofisticação · marrom", listOf(0xFFFAF5F0, 0xFFDDC5B4, 0xFFF2E9DF), 0xFF3B281C),
        MessageBackground("technology", "Tecnologia · azul claro", listOf(0xFFF0FBFC, 0xFFB6D6DF, 0xFFE2F2F6), 0xFF153B47),
        MessageBackground("silver", "Prata escovado", listOf(0xFFFAFCFD, 0xFFCBD4DA, 0xFFEFF3F5), 0xFF172B38),
        MessageBackground("graphite", "Grafite", listOf(0xFF45535F, 0xFF24313B, 0xFF374651), 0xFFF7FBFF),
        MessageBackground("black", "Black escovado", listOf(0xFF363A3D, 0xFF111516, 0xFF292E31), 0xFFF6FAFB),
        MessageBackground("premium", "Premium · dourado", listOf(0xFFFCF8E9, 0xFFE7D7A2, 0xFFFAF1D8), 0xFF3D3115),
        MessageBackground("white", "Branco essencial", listOf(0xFFFFFFFF, 0xFFF2F5F5, 0xFFFFFFFF), 0xFF17352A),
        MessageBackground(
            "journey",
            "Jornada · três sinais",
            listOf(0xFFEDF8F0, 0xFFEDF8F0, 0xFFFAF3DC, 0xFFF6E9E7),
            0xFF243B32
        )
    )

    /**
     * Returns null when no id matches, including for a null argument; singleOrNull would also
     * return null if two entries shared an id.
     */
    fun find(id: String?) = all.singleOrNull { it.id == id }

    fun appearance(id: String?) = id?.let {
        // An id outside the list throws IllegalArgumentException and a null id yields null;
        // appearance("graphite") gives {"theme":"graphite"}.
        require(find(it) != null)
        JSONObject().put("theme", it)
    }
}
