/*
 * Lists one page of payments, using the current offset value and the administrator flag.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

suspend fun paymentPanelPage(repository: PaymentRepository, administrator: Boolean, offset: MutableIntState): JSONObject =
    repository.list(administrator, paymentPanelOffset(offset))
