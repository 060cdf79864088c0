/*
 * Holds one message background option: id, label, gradient values and ink value.
 */
package br.com.calvizo.app

data class MessageBackground(
    val id: String,
    val label: String,
    val gradient: List<Long>,
    val ink: Long,
)
