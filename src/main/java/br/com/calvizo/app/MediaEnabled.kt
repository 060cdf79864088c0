/*
 * Reports whether the repository's capabilities carry a true media_enabled flag.
 */
package br.com.calvizo.app

internal suspend fun loadMediaEnabled(api: MessageMediaRepository): Boolean = api.capabilities().optBoolean("media_enabled")
