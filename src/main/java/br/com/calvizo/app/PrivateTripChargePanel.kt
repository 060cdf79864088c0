/*
 * Lets the driver price a private trip, either by kilometre or through a separate plan panel, and
 * turn the result into a shareable quote, a receipt, a saved quote or a finance entry.
 * PrivateTripPanel picks the mode and keeps each mode's saved form state apart. The charge panel
 * holds every input as saveable text. It recomputes the charge from those texts on each
 * recomposition and feeds the same values to the document text, the save callback and the finance
 * result. Receipt status and the document reference belong to one exact set of document inputs, so
 * any edit sends the user back through payment confirmation.
 */
package br.com.calvizo.app

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

@Composable
fun PrivateTripPanel(
    criteria: DriverCriteria,
    combinedCostBasis: PrivateTripCostBasis? = null,
    onOpenCriteria: (() -> Unit)? = null,
    seed: PrivateTripQuote? = null,
    onSaveQuote: ((String, Map<String, String>, Double?, Double?, Double?, Double?, Double?) -> Unit)? = null,
    initialMode: String = "km",
    onReceiptConfirmed: ((PrivateTripReceipt) -> Unit)? = null
) {
    // Elvis binds tighter than ==, so this reads (seed?.mode ?: initialMode) == "plan". A seed
    // with mode "km" therefore opens the per-km panel even when initialMode is "plan". Keying on
    // seed?.id re-evaluates the choice when a different quote is loaded.
    var detailed by rememberSaveable(seed?.id) { mutableStateOf(seed?.mode ?: initialMode == "plan") }
    // Each mode runs under its own key ("detailed" or "charge"), so saveable fields typed in one
    // panel survive a switch to the other and back.
    val detailedChargeStateHolder = rememberSaveableStateHolder()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    FilterChip(selected = !detailed, onClick = { detailed = false }, label = { Text(stringResource(R.string.mode_km)) })
    FilterChip(selected = detailed, onClick = { detailed = true }, label = { Text(stringResource(R.string.mode_plan)) })
}
    detailedChargeStateHolder.SaveableStateProvider(if (detailed) "detailed" else "charge") {
        if (detailed) PrivateTripDetailedPanel(criteria, combinedCostBasis, onOpenCriteria, seed, onSaveQuote, onReceiptConfirmed)
        else PrivateTripChargePanel(criteria, onOpenCriteria, onReceiptConfirmed, seed, onSaveQuote)
}
}

@Composable
internal fun PrivateTripChargePanel(
    criteria: DriverCriteria,
    onOpenCriteria: (() -> Unit)?,
    onReceiptConfirmed: ((PrivateTripReceipt) -> Unit)?,
    seed: PrivateTripQuote? = null,
    onSaveQuote: ((String, Map<String, String>, Double?, Double?, Double?, Double?, Double?) -> Unit)? = null
) {
    val context = LocalContext.current
    val l10n = LocalAppLanguage.current
    // Every field starts from the seed's value under the same key used by the save map below; an
    // absent seed or key gives an empty field. Values are kept as raw text and parsed only by the
    // rules helpers.
    var service by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("service").orEmpty()) }
    var customer by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("customer").orEmpty()) }
    var customerContact by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("customerContact").orEmpty()) }
    var driver by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("driver").orEmpty()) }
    var driverContact by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("driverContact").orEmpty()) }
    var km by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("km").orEmpty()) }
    var rate by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("rate").orEmpty()) }
    var tolls by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("tolls").orEmpty()) }
    var extras by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("extras").orEmpty()) }
    var override by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("override").orEmpty()) }
    var minutes by rememberSaveable(seed?.id) { mutableStateOf(seed?.fields?.get("minutes").orEmpty()) }
    // Not seeded and not included in the saved map, so declared expenses always start empty.
    var actualExpenses by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition from the current texts. Null means the inputs give no
    // chargeable amount, which hides the total and disables both share buttons and the finance
    // entry.
    val charge = PrivateTripChargeRules.calculate(km, rate, tolls, extras, override)
    // Minutes and actual expenses are left out, so editing them in the finance section does not
    // reset the receipt. Any change to a name, contact, service or price field produces a new
    // signature.
    val inputsSignature = listOf(service, customer, customerContact, driver, driverContact, km, rate, tolls, extras, override).joinToString("|")
    // Reference and receipt state start over whenever a document input changes
    var reference by rememberSaveable(inputsSignature) { mutableStateOf(UUID.randomUUID().toString()) }
    // Resets together with the reference, so a confirmed receipt never carries figures or people
    // that were edited after confirmation. The user must confirm again, and the receipt gets a new
    // reference.
    var received by rememberSaveable(inputsSignature) { mutableStateOf(false) }
    var receivedAt by rememberSaveable(inputsSignature) { mutableLongStateOf(0L) }
    // Blocks a second finance entry for the same confirmed receipt. It clears when the inputs
    // change, because a new reference is then issued.
    var recorded by rememberSaveable(inputsSignature) { mutableStateOf(false) }
    // Plain remember, unlike the form fields, so open dialogs and error text are dropped on
    // configuration change.
    var confirm by remember { mutableStateOf(false) }
    // null hides the document dialog; true shows the receipt, false the quote
    var documentReceipt by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf("") }

    // Stamps the current time on every call, so the text shown in the dialog reflects the moment
    // of its latest recomposition. Returns null while there is no charge.
    fun render(receipt: Boolean): String? = charge?.let {
        PrivateTripChargeRules.document(
            reference, service, customer, customerContact, driver, driverContact, it, receipt,
            ZonedDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm z")), l10n
        )
    }

    // Sends plain text through the system chooser. The whatsapp flag only changes the chooser
    // title and never targets a specific app. Failures are reported through the shared error text
    // under the form.
    fun share(text: String, whatsapp: Boolean) {
        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
        try {
            context.startActivity(Intent.createChooser(
                intent,
                if (whatsapp) "Escolha WhatsApp ou outro aplicativo" else "Compartilhar documento"
            ))
        } catch (_: ActivityNotFoundException) {
            try {
                context.startActivity(Intent.createChooser(intent, "Escolha WhatsApp ou outro aplicativo"))
            } catch (_: Exception) {
                error = "Não há aplicativo disponível para compartilhar o documento."
            }
        } catch (_: Exception) {
            error = "Não foi possível abrir o compartilhamento. Tente novamente."
        }
    }

    @Composable
    fun number(label: String, value: String, change: (String) -> Unit) =
        PrivateTripFormNumber(label, value, onChange = change)

    @Composable
    fun person(label: String, value: String, change: (String) -> Unit) =
        OutlinedTextField(
            value = value,
            onValueChange = { change(it.take(120)) },
            label = { Text(label, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelMedium) },
            leadingIcon = {
                Icon(
                    if (label.startsWith("Serviço")) Icons.Outlined.Route else Icons.Outlined.PersonOutline,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

    @Composable
    fun documentPeople() {
        person("Nome do cliente", customer) { customer = it }
        person("Contato do cliente (opcional)", customerContact) { customerContact = it }
        person("Nome do motorista", driver) { driver = it }
        person("Contato do motorista (opcional)", driverContact) { driverContact = it }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sua Viagem · particular", style = MaterialTheme.typography.headlineSmall)
        LearnMoreBox(
            "cobrança por quilômetro",
            "per-kilometer pricing"
        ) {
            Text("Calcula a estimativa usando Km, valor por Km, pedágios, extras e ajuste manual. Antes de registrar nas finanças, você precisa marcar o pagamento recebido.", style = MaterialTheme.typography.bodySmall)
        }
        AluminiumCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                number("Distância · Km", km) { km = it }
                number("Valor por Km · ${AppStrings.currencyNumberLabel(l10n)}", rate) { rate = it }
                number("Pedágios · ${AppStrings.currencyNumberLabel(l10n)}", tolls) { tolls = it }
                number("Extras · ${AppStrings.currencyNumberLabel(l10n)}", extras) { extras = it }
                number("Valor manual · ${AppStrings.currencyNumberLabel(l10n)}", override) { override = it }
                charge?.let {
                    Text("Total da cobrança · ${DisplayAmounts.money(it.finalAmount)}", style = MaterialTheme.typography.headlineMedium)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Always opens the quote variant of the document dialog. Sharing is still blocked
            // there until customer and driver are filled in.
            DriveMaxButton(
                onClick = { documentReceipt = false },
                modifier = Modifier.weight(1f),
                enabled = charge != null
            ) { Text("Compartilhar") }
            // The receipt flow is offered only when the panel is not used to save quotes. A
            // receipt already confirmed for these exact inputs goes straight to the document, and
            // otherwise the confirmation dialog opens first.
            if (onSaveQuote == null) {
                DriveMaxOutlinedButton(
                    onClick = {
                        if (received) documentReceipt = true else confirm = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = charge != null
                ) { Text("Compartilhar recibo") }
            }
        }
        SubscriptionDisclosure("Dados para orçamento e recibo") {
            person("Serviço ou trajeto (opcional)", service) { service = it }
            documentPeople()
            Text(
                "Esses dados compõem somente o documento que você escolher compartilhar.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Saving needs a charge, a positive parsed duration and a non-blank service. For example,
        // minutes "0" or "abc" yields 0 or null and shows the error. The names are not required
        // here.
        if (onSaveQuote != null) {
            number("Duração prevista · min", minutes) { minutes = it }
            DriveMaxButton(
                onClick = {
                    val duration = PrivateTripRules.number(minutes)
                    if (charge == null || duration == null || duration <= 0 || service.isBlank()) {
                        error = "Informe serviço, percurso e duração prevista antes de salvar."
                    } else {
                        // The map keys match the ones the seeded fields read, so reopening a saved
                        // quote restores every field. The cost per km comes from the seed when
                        // editing an existing quote, and otherwise from the criteria only if costs
                        // are configured. An unconfigured criteria set sends null.
                        onSaveQuote(
                            "km",
                            mapOf(
                                "service" to service, "customer" to customer, "customerContact" to customerContact,
                                "driver" to driver, "driverContact" to driverContact,
                                "km" to km, "rate" to rate, "tolls" to tolls,
                                "extras" to extras, "override" to override, "minutes" to minutes
                            ),
                            charge.km,
                            duration,
                            charge.finalAmount,
                            if (seed != null) seed.costPerKm else criteria.costPerKm.takeIf { criteria.costConfigured },
                            null
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Salvar orçamento") }
        }
        // Used only to decide whether the missing-names hint is shown. The dialogs run their own
        // checks on customer and driver.
        val canRegister = charge != null && customer.isNotBlank() && driver.isNotBlank()
        if (charge != null && !canRegister) {
            Text(
                "Abra Orçamento ou Recibo para preencher cliente e motorista antes de compartilhar.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Appears only after payment was confirmed for the current inputs and only when a finance
        // callback exists. Because editing document inputs clears received, the section disappears
        // again on such edits.
        if (received && charge != null && onReceiptConfirmed != null) {
            SubscriptionDisclosure("Registrar nas Finanças") {
                // Shares the minutes state with the planned-duration field, and that value is what
                // the finance result uses as effective time.
                number("Tempo efetivo · min", minutes) { minutes = it }
                number("Despesas efetivas adicionais · R$ (opcional)", actualExpenses) { actualExpenses = it }
                Text(
                    "Informe pedágios e outras despesas realmente pagas, sem repetir os custos já incluídos no custo por km. Vazio significa nenhuma despesa adicional declarada; adicionais cobrados não são descontados automaticamente do líquido.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Recomputed each recomposition. A null result, for example from unusable minutes,
                // disables the button below.
                val result = PrivateTripChargeRules.financialResult(charge, criteria, minutes, actualExpenses)
                // The hint is shown whenever criteria costs are unconfigured. The link to the
                // criteria screen appears only when a handler was provided.
                if (!criteria.costConfigured) {
                    Text(
                        "Confirme seu custo por km em Critérios de rentabilidade para calcular o líquido.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (onOpenCriteria != null) {
                        TextButton(onClick = onOpenCriteria) { Text("Preencher custos e calcular lucro") }
                    }
                }
                Text(
                    "O documento já pode ser compartilhado. Para lançar nas Finanças, informe o tempo efetivo e confirme o custo do veículo. O lançamento é separado da declaração de recebimento.",
                    style = MaterialTheme.typography.bodySmall
                )
                DriveMaxOutlinedButton(
                    onClick = {
                        if (result != null) {
                            try {
                                // recorded is set only after the callback returns, so a throwing
                                // callback leaves the entry available to retry and shows an error
                                // instead. The receipt carries the reference and the confirmation
                                // time captured in the dialog.
                                onReceiptConfirmed(PrivateTripReceipt(reference, receivedAt, result))
                                recorded = true
                                error = ""
                            } catch (_: Exception) {
                                error = "Não foi possível lançar nas Finanças. Tente novamente."
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = result != null && !recorded
                ) { Text(if (recorded) "Lançado nas Finanças" else "Lançar nas Finanças") }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    // The dialog also needs a charge, so it closes itself when an edit makes the charge null.
    if (confirm && charge != null) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = { received = true; receivedAt = System.currentTimeMillis(); confirm = false; documentReceipt = true },
                    enabled = customer.isNotBlank() && driver.isNotBlank()
                ) { Text("Sim, recebi") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Agora não") } },
            title = { Text("Confirmar recebimento") },
            text = {
                Column(
                    Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Confirme somente após receber ${DisplayAmounts.money(charge.finalAmount)}. Não há conferência bancária automática.")
                    // Editing names here changes inputsSignature, but received is still false at
                    // this point, so nothing confirmed is lost.
                    documentPeople()
                    if (customer.isBlank() || driver.isBlank()) {
                        Text(
                            "Informe cliente e motorista para emitir o recibo.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }
    documentReceipt?.let { receipt ->
        val text = render(receipt).orEmpty()
        // The quote needs a charge and both names. The receipt also needs received, which an edit
        // may have cleared while the dialog was open.
        val documentAllowed = charge != null && customer.isNotBlank() && driver.isNotBlank() && (!receipt || received)
        AlertDialog(
            onDismissRequest = { documentReceipt = null },
            confirmButton = {
                Column {
                    TextButton(onClick = { share(text, true) }, enabled = documentAllowed) { Text("WhatsApp") }
                    TextButton(onClick = { share(text, false) }, enabled = documentAllowed) { Text("Outros aplicativos") }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { documentReceipt = null }
                ) { Text("Fechar") }
            },
            title = { Text("Compartilhar orçamento") },
            text = {
                Column(
                    Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only the quote variant lets the user edit service and people inline. The
                    // receipt variant hides these fields, because editing them would invalidate
                    // the confirmed receipt.
                    if (!receipt) {
                        person("Serviço ou trajeto (opcional)", service) { service = it }
                        documentPeople()
                        if (!documentAllowed) {
                            Text(
                                "Informe cliente e motorista antes de compartilhar.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    } else {
                        // Closes the receipt and reopens the confirmation dialog. Changing any
                        // name there resets received, so the receipt must be confirmed again.
                        TextButton(onClick = { documentReceipt = null; confirm = true }) { Text("Revisar cliente e motorista") }
                    }
                    androidx.compose.material3.Text(text)
                }
            }
        )
    }
}
