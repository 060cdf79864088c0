package br.com.calvizo.app

import org.json.JSONObject

/**
 * runInviteCreation calls this on Dispatchers.IO; the repository checks the request id and the returned code.
 */
internal suspend fun createInviteRequest(repository: ReferralRepository, expected: String, id: String): JSONObject = repository.create(expected, id)
