/*
 * Plans page counts for a cash statement. Rows fill ROWS_PER_PAGE per page, with at least one
 * page. Notes are wrapped into lines of at most NOTE_COLUMNS characters, and those lines add pages
 * of NOTES_PER_PAGE each.
 */
package br.com.calvizo.app

internal object CashStatementPagePlanR374 {
    const val ROWS_PER_PAGE = 26
    const val NOTES_PER_PAGE = 50
    private const val NOTE_COLUMNS = 56

    fun rowPageCount(rows: Int): Int {
        require(rows >= 0)
        // Ceiling division in Long: 27 rows give (27+25)/26 = 2 pages, and 0 rows still give 1.
        return maxOf(1L, (rows.toLong() + ROWS_PER_PAGE - 1L) / ROWS_PER_PAGE).toInt()
    }

    fun pageCount(rows: Int, notes: List<String>): Int {
        val noteLines = noteLines(notes)
        val noteLinePages = (noteLines.size.toLong() + NOTES_PER_PAGE - 1L) / NOTES_PER_PAGE
        // toIntExact throws ArithmeticException if the total exceeds the Int range.
        return Math.toIntExact(rowPageCount(rows).toLong() + noteLinePages)
    }

    fun noteLines(notes: List<String>): List<String> {
        val output = ArrayList<String>()
        notes.filter(String::isNotBlank).forEachIndexed { index, raw ->
            if (index > 0) output.add("")
            val sanitized = raw.filter { it == '\n' || it == '\t' || it.code >= 32 }.replace('\t', ' ')
            sanitized.split('\n').forEach { sourceLine ->
                var remaining = sourceLine.trim()
                if (remaining.isEmpty()) {
                    output.add("")
                    return@forEach
                }
                while (remaining.isNotEmpty()) {
                    var end = minOf(NOTE_COLUMNS, remaining.length)
                    // Stepping back one character keeps a surrogate pair on the same line.
                    if (end < remaining.length && remaining[end - 1].isHighSurrogate() && remaining[end].isLowSurrogate()) {
                        end -= 1
                    }
                    if (end < remaining.length) {
                        // The line breaks at the last space before the limit; with no space, it is
                        // cut hard at the limit.
                        val space = remaining.lastIndexOf(' ', end - 1)
                        if (space > 0) end = space
                    }
                    check(end > 0)
                    output.add(remaining.substring(0, end))
                    remaining = remaining.substring(end).trimStart()
                }
            }
        }
        return output
    }
}
