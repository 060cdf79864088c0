/*
 * Immutable pairing of a section title with an integer sequence.
 */
package br.com.calvizo.app

data class PageShortcutSectionRequestR361(
    val title: String,
    val sequence: Int
)
