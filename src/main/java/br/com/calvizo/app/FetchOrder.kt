/*
 * Fetches a single manual Pix admin order by id from the repository.
 */
package br.com.calvizo.app

internal suspend fun fetchOrder(
    repository: ManualPixAdminRepository,
    id: String,
): ManualPixAdminOrder = repository.get(id)
