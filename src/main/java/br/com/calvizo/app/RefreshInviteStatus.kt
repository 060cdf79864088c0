/*
 * Fetches the repository's invite status for the expected value, unchanged.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal suspend fun refreshInviteStatus(repository: ReferralRepository, expected: String): JSONObject = repository.status(expected)
