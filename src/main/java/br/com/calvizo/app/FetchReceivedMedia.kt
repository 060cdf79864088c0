/*
 * Runs the repository media fetch on the IO dispatcher and returns its result unchanged.
 */
package br.com.calvizo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchReceivedMedia(api: MessageMediaRepository, id: String, campaign: String?, owner: String) =
    withContext(Dispatchers.IO) { api.fetch(id, campaign, owner) }
