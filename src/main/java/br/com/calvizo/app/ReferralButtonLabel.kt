/*
 * Chooses the invite button's text from the pending generation and current invite state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * A non-blank pending id outranks the current invite, so the label offers resuming first.
 */
@Composable
internal fun RowScope.ReferralButtonLabel(current: JSONObject?, pendingId: MutableState<String>) { Text(if (pendingId.value.isNotBlank()) "Retomar geração do convite" else if (current == null) "Gerar convite" else "Gerar novo convite") }
