/*
 * Loads a workspace page from the section, query and offset states.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun fetchWorkspace(api: AdminRepository, section: MutableState<String>, appliedQuery: MutableState<String>, offset: MutableIntState): JSONObject =
    api.workspace(section.value.takeIf { it != "overview" } ?: "finance", appliedQuery.value, offset.intValue)
