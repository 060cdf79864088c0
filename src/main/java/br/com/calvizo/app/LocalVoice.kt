/*
 * Voice by name, language and country; defaults: no network, installed.
 */
package br.com.calvizo.app

data class LocalVoice(
    val name: String,
    val language: String,
    val country: String,
    val networkRequired: Boolean = false,
    val installed: Boolean = true,
)
