/*
 * Fetches detail JSON for the id currently held in the selection state.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun fetchDetail(api: AdminRepository, selectedId: MutableState<String>): JSONObject = api.detail(selectedId.value)
