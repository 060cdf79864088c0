/*
 * Pairs a help title with its list of entries as a simple data holder.
 */
package br.com.calvizo.app

data class HelpTopic(
    val title: String,
    val entries: List<HelpEntry>
)
