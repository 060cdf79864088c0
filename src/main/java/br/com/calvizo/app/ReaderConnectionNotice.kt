/*
 * Remembers the last reported message, so clear blanks the current text only while it still equals
 * that message.
 */
package br.com.calvizo.app

internal class ReaderConnectionNotice {
    private var emitted: String? = null

    fun report(message: String): String {
        emitted = message
        return message
    }

    fun clear(current: String): String {
        val result = if (current == emitted) "" else current
        emitted = null
        return result
    }
}
