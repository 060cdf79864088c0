package br.com.calvizo.app

/** One help question or task: its title and the text that answers it. */
data class HelpEntry(
    val title: String,
    val body: String
)
