/*
 * Renders a collapsible admin section for Pix payments that are checked by hand, working only
 * through state holders owned by the caller. When expanded, it shows a filter for lost requests,
 * status text, a retry button for a failed command, and a lookup field that launches
 * processPixRequest in the given scope. Below these is a list of orders with action buttons chosen
 * by status. Each action button only fills the shared form state through a local helper, and a
 * retry runs through execute. Paging, filtering and refresh only change offset and revision here.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every parameter is a holder shared with the caller, so each write here is visible to any other
 * reader of that state; the function keeps no state of its own.
 */
@Composable
internal fun ColumnScope.ManualPixAdminColumnContent(expanded: MutableState<Boolean>,
    scope: CoroutineScope, repository: ManualPixAdminRepository, currentRevision: State<Int>,
    onAuthorizationLost: () -> Unit, includeLost: MutableState<Boolean>,
    offset: MutableIntState, revision: MutableIntState, busy: MutableState<Boolean>,
    configured: MutableState<Boolean>, message: MutableState<String>,
    retry: MutableState<ManualPixAdminCommand?>, resumed: MutableState<Boolean>,
    action: MutableState<String>, selected: MutableState<ManualPixAdminOrder?>,
    bankReference: MutableState<String>, amount: MutableState<String>,
    checked: MutableState<Boolean>, formError: MutableState<String>,
    reason: MutableState<String>, reviewCorrection: MutableState<Boolean>,
    page: MutableState<ManualPixAdminPage?>, located: MutableState<ManualPixAdminOrder?>,
    supported: MutableState<Boolean>, lookup: MutableState<String>,
) {
        // The header acts as the toggle: selected and expanded both mirror expanded.value, and a
        // click flips it.
        RefinedMenu(
            "Pix próprio",
            Icons.Outlined.CreditCard,
            selected = expanded.value,
            expanded = expanded.value,
            onClick = { expanded.value = !expanded.value },
        )
        if (expanded.value) {
            Text("Confira o comprovante recebido por e-mail ou WhatsApp e o crédito no banco. O envio do comprovante não confirma pagamento.", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    includeLost.value,
                    {
                        // Toggling the filter returns to the first page and also bumps revision,
                        // so a change is signalled even when offset was already 0.
                        includeLost.value = it
                        offset.intValue = 0
                        revision.intValue += 1
                    },
                    enabled = !busy.value,
                )
                Text("Mostrar solicitações perdidas/sem comprovante")
            }
            // A false configured value only adds this notice; the lookup and order actions below
            // stay available.
            if (!configured.value) Text("Novas cotações estão desativadas. A conferência dos pedidos anteriores permanece disponível.", style = MaterialTheme.typography.bodySmall)
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // The retry button exists only while retry holds a command, and that command is handed
            // to execute as its last argument.
            retry.value?.let {
                DriveMaxOutlinedButton(onClick = {
                    execute(
                        scope, busy, resumed, revision, message, retry, action, selected,
                        bankReference, amount, checked, formError, reason, reviewCorrection,
                        repository, currentRevision, onAuthorizationLost, page, located, supported, configured, it,
                    )
                }, enabled = !busy.value,) { }
            }
            // This snapshot is read during composition, so the enabled check uses it, while the
            // click handler reads lookup.value afresh.
            var lookup_ = lookup.value
            OutlinedTextField(
                value = lookup_,
                onValueChange = { if (it.length <= 36) lookup.value = it.trim() },
                label = { Text("Código armazenado no app") },
                enabled = !busy.value,
                singleLine = true,
            )
            // The revision is captured at click time and passed to processPixRequest together with
            // currentRevision; busy is set and message and located are cleared before the
            // coroutine starts, which disables the controls meanwhile.
            DriveMaxOutlinedButton(onClick = {
                val request = revision.intValue
                val id = lookup.value
                busy.value = true
                message.value = ""
                located.value = null
                scope.launch { processPixRequest(request, repository, id, currentRevision, resumed, located, onAuthorizationLost, message, page, supported, configured, retry, action, selected, bankReference, amount, checked, formError, reason, reviewCorrection, busy) }
            }, enabled = !busy.value && PaymentRules.validRequest(lookup_),) { }
            // The located order comes first, followed by the page orders, without repeated ids
            val orders = listOfNotNull(located.value) + page.value?.orders.orEmpty()
            // distinctBy keeps the first occurrence, so the located copy wins: located A with page
            // [A, B] gives [located A, B].
            val visibleOrders = orders.distinctBy { it.id }
            if (visibleOrders.isEmpty()) Text("Nenhum Pix manual nesta página. Use o código para localizar um comprovante recebido depois.")
            visibleOrders.forEach { order ->
                HorizontalDivider()
                Text(PaymentRules.labels[order.plan].orEmpty(), style = MaterialTheme.typography.titleSmall)
                // A DRAFT order that is hidden gets its own label, and every other case uses the
                // shared status label.
                Text(if (order.status == "DRAFT" && order.hidden) "QR expirado · aguardando comprovante" else ManualPixAdminRules.label(order.status),)
                AdminMoneyLine("Valor do plano", order.amountCents)
                // The refund and correction breakdown is shown only once an order is past draft,
                // review or lost.
                if (order.status !in setOf("DRAFT", "REVIEW", "LOST")) {
                    AdminMoneyLine("Devolvido", order.refundedCents)
                    AdminMoneyLine("Correção de confirmação", order.correctedCents)
                    AdminMoneyLine("Recebido após ajustes", order.netCents)
                }
                Text("Pedido: ${order.id}", style = MaterialTheme.typography.bodySmall)
                // Opens the action form for this order with a cleared form
                fun prepare(next: String) {
                    action.value = next
                    selected.value = order
                    checked.value = false
                    bankReference.value = ""
                    formError.value = ""
                    reason.value = ""
                    reviewCorrection.value = false
                    // A refund starts from netCents and every other action starts from
                    // amountCents; a leading "R$" is stripped and the text is trimmed, so the
                    // field holds only the number.
                    amount.value = AdminRules.money(if (next == "refund") order.netCents else order.amountCents).removePrefix("R$").trim()
                }
                // Actions are blocked while busy or while a failed command waits for retry, so a
                // new action cannot begin before that retry.
                val enabled = !busy.value && retry.value == null
                // DRAFT offers review, REVIEW offers confirm, both also offer lost, LOST offers
                // restore, and APPROVED or PARTIALLY_REFUNDED offer refund and correct.
                if (order.status == "DRAFT") DriveMaxOutlinedButton(onClick = { prepare("review") }, enabled = enabled,) { }
                if (order.status == "REVIEW") DriveMaxButton(onClick = { prepare("confirm") }, enabled = enabled,) { }
                if (order.status in setOf("DRAFT", "REVIEW")) {
                    DriveMaxOutlinedButton(
                        onClick = { prepare("lost") },
                        enabled = enabled,
                    ) { }
                }
                if (order.status == "LOST") {
                    DriveMaxOutlinedButton(onClick = { prepare("restore") }, enabled = enabled,) { }
                }
                if (order.status in setOf("APPROVED", "PARTIALLY_REFUNDED")) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        DriveMaxOutlinedButton(onClick = { prepare("refund") }, enabled = enabled, modifier = Modifier.weight(1f),) { }
                        DriveMaxOutlinedButton(onClick = { prepare("correct") }, enabled = enabled, modifier = Modifier.weight(1f),) { }
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                DriveMaxOutlinedButton(
                    onClick = { offset.intValue = (offset.intValue - 100).coerceAtLeast(0) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && offset.intValue > 0,
                ) { Text("Anterior") }
                DriveMaxOutlinedButton(
                    onClick = { offset.intValue += 100 },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && page.value?.hasMore == true,
                ) { Text("Próxima") }
            }
            // Refresh bumps revision while keeping the current offset and filter.
            DriveMaxOutlinedButton(onClick = { revision.intValue += 1 }, enabled = !busy.value,) { }
        }
    }
