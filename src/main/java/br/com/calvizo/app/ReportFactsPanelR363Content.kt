/*
 * Renders the body of a facts screen in Jetpack Compose that runs in two modes, chosen by whether
 * target holds a service. With no target, it offers a search field and a list of candidate
 * services; picking one calls select with all the state holders. With a target, it offers a form
 * for date, time, amount, money base, fee and cost, and save is reachable only after the
 * confirmation box is ticked. Every state holder is a MutableState passed in by the caller, so the
 * caller owns the state and this class only reads and writes it. busy disables nearly every
 * control, and each field edit clears confirmed, so any change must be re-confirmed before saving.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlin.text.contains
import kotlin.text.isBlank

// Scrollable body of the report facts panel: service picker, or the fact form for the chosen service.
internal class ReportFactsPanelR363Content(
    private val scroll: ScrollState,
    private val safeClose: () -> Unit,
    private val searchFocus: FocusRequester,
    private val candidates: List<ReportServiceR363>,
    private val allowed: () -> Boolean,
    private val en: Boolean,
    private val zone: ZoneId,
    private val scope: CoroutineScope,
    private val store: ReportFactsStoreR363,
    private val onSaved: () -> Unit,
    private val onClose: () -> Unit,
    private val owner: String,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val target: androidx.compose.runtime.MutableState<ReportFactTargetR363?>,
    private val search: androidx.compose.runtime.MutableState<String>,
    private val date: androidx.compose.runtime.MutableState<LocalDate?>,
    private val time: androidx.compose.runtime.MutableState<LocalTime?>,
    private val amount: androidx.compose.runtime.MutableState<String>,
    private val base: androidx.compose.runtime.MutableState<ReportMoneyBaseR363>,
    private val fee: androidx.compose.runtime.MutableState<String>,
    private val cost: androidx.compose.runtime.MutableState<String>,
    private val confirmed: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        // These locals shadow the constructor properties with the same values, so the lambdas
        // below capture them directly. The MutableState holders are not copied and are still read
        // through the properties, so each read sees the current value.
        val scroll = scroll
        val safeClose = safeClose
        val searchFocus = searchFocus
        val candidates = candidates
        val allowed = allowed
        val en = en
        val zone = zone
        val scope = scope
        val store = store
        val onSaved = onSaved
        val onClose = onClose
        // Scrolling uses the caller's ScrollState, and the same state is handed to focusSearch, so
        // scroll position lives outside this composable.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The back action in the header is disabled while busy is true, so the screen cannot
            // be left in the middle of an operation started here.
            PageBrandHeaderR375(
                onBack = safeClose,
                enabled = !busy.value
            )
            Text(
                r363T(
                    en,
                    "Conferir dados do serviço",
                    "Check service data"
                ),
                style = MaterialTheme.typography.headlineSmall
            )
            // This notice is always shown in both modes and states that the entered facts neither
            // record a new receipt nor change the original data.
            Text(
                r363T(
                    en,
                    "Informe somente dados conferidos. Esta consulta não confirma novo recebimento nem altera os originais.",
                    "Enter checked facts only. This does not confirm a new receipt or change the originals."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // The progress bar is shown only while busy is true, which is the same flag that
            // disables the inputs below.
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // message is read into a local once so the null check can smart-cast it; a
            // MutableState property cannot be smart-cast directly.
            val currentMessage = message.value
            if (currentMessage != null) {
                Text(
                    currentMessage,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // selected is the single switch between picker mode (null) and form mode (non-null),
            // captured once so the whole form sees one consistent target during this composition.
            val selected = target.value
            if (selected == null) {
                val query = search.value
                // Attaching searchFocus here lets the search shortcut move focus into this field.
                // The field exists only while target is null, and the search shortcut is enabled
                // under that same condition.
                val queryModifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchFocus)
                // Each keystroke is written to search, which triggers recomposition and re-runs
                // the filter below with the new query.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        search.value = it
                    },
                    modifier = queryModifier,
                    label = {
                        Text(
                            r363T(
                                en,
                                "Pesquisar",
                                "Search"
                            )
                        )
                    },
                    singleLine = true
                )
                // A blank query keeps every candidate. Otherwise a service stays if its id or its
                // provider display text contains the query, ignoring case. For example, the query
                // "ab" keeps a service with id "XAB1" even when the provider text does not match.
                val visible = candidates.filter {
                    query.isBlank() ||
                        it.id.contains(
                            query,
                            ignoreCase = true
                        ) ||
                        ReportPresentationR363.provider(it.provider)
                            .contains(
                                query,
                                ignoreCase = true
                            )
                }
                // The same empty-state text appears whether candidates is empty or the query
                // matches nothing.
                if (visible.isEmpty()) {
                    Text(
                        r363T(
                            en,
                            "Sem serviços confirmados elegíveis.",
                            "No eligible confirmed services."
                        )
                    )
                }
                // Only the first 60 matches get buttons, each labelled with its id. A click passes
                // every state holder and the chosen service to select, which performs the
                // selection outside this class.
                visible.take(60).forEach { service ->
                    val enabled = !busy.value
                    val clickLabel = service.id
                    DriveMaxOutlinedButton(
                        onClick = {
                            select(
                                scope,
                                busy,
                                message,
                                allowed,
                                en,
                                store,
                                target,
                                zone,
                                date,
                                time,
                                amount,
                                base,
                                fee,
                                cost,
                                confirmed,
                                service
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled
                    ) {
                        Text(clickLabel)
                    }
                }
                // The hint appears only when the matches exceed the 60-button cap. For example, 75
                // matches show 60 buttons plus this hint, while exactly 60 show no hint.
                if (visible.size > 60) {
                    Text(
                        r363T(
                            en,
                            "Use a pesquisa para localizar outros serviços.",
                            "Use search to find other services."
                        )
                    )
                }
            } else {
                // In form mode the header shows the selected service's provider display text and
                // then its id, both taken from selected.original.
                Text(
                    ReportPresentationR363.provider(selected.original.provider),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    selected.original.id,
                    style = MaterialTheme.typography.bodySmall
                )
                // A null amountCents falls back to the "not reported" wording. Otherwise the cents
                // value is formatted through ReportValueR363.money and its text is used.
                val originalAmount = selected.original.amountCents?.let {
                    ReportValueR363.money(it).text
                } ?: r363T(
                    en,
                    "Não informado",
                    "Not reported"
                )
                Text(
                    r363T(
                        en,
                        "Valor original: ",
                        "Original amount: "
                    ) + originalAmount
                )
                // Both picker buttons use weight 1f, so they split the row width equally.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // enabled only blocks opening the dialog while busy. The dialog's own callback
                    // does not check busy.
                    val dateEnabled = !busy.value
                    DriveMaxOutlinedButton(
                        onClick = {
                            val current = date.value ?: LocalDate.now(zone)
                            DatePickerDialog(
                                context,
                                { _, year, month, day ->
                                    // The dialog reports months from 0.
                                    date.value = LocalDate.of(year, month + 1, day)
                                    // Choosing a date clears the confirmation, so the user must
                                    // tick the box again before save is enabled. The picker opens
                                    // on the stored date, or today in zone if none is set. For
                                    // March, it passes monthValue 3 minus 1, which is 2.
                                    confirmed.value = false
                                },
                                current.year,
                                current.monthValue - 1,
                                current.dayOfMonth
                            ).show()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = dateEnabled
                    ) {
                        // With no date chosen, orEmpty leaves the button label blank.
                        Text(
                            date.value?.toString().orEmpty()
                        )
                    }
                    val timeEnabled = !busy.value
                    // The time picker opens on the stored time, or noon if none is set. The final
                    // true argument selects 24-hour mode.
                    DriveMaxOutlinedButton(
                        onClick = {
                            val current = time.value ?: LocalTime.NOON
                            TimePickerDialog(
                                context,
                                { _, hour, minute ->
                                    time.value = LocalTime.of(hour, minute)
                                    // As with the date, picking a time clears the confirmation.
                                    confirmed.value = false
                                },
                                current.hour,
                                current.minute,
                                true
                            ).show()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = timeEnabled
                    ) {
                        // LocalTime.toString drops zero seconds, so a picked 9:05 shows as
                        // "09:05".
                        Text(
                            time.value?.toString().orEmpty()
                        )
                    }
                }
                val amountLabel = r363T(
                    en,
                    "Valor do serviço · R$",
                    "Service amount · BRL"
                )
                // Amount text is stored as typed, formatted as money by RefinedDecimal. The change
                // callback ignores edits while busy and otherwise clears the confirmation.
                RefinedDecimal(
                    amountLabel,
                    amount.value,
                    {
                        if (!busy.value) {
                            amount.value = it
                            confirmed.value = false
                        }
                    },
                    r363T(
                        en,
                        "Valor bruto ou líquido comprovado do serviço. Não é um novo recebimento.",
                        "Checked gross or net service amount. This is not a new receipt."
                    ),
                    format = RefinedNumberFormat.MONEY
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The two chips compare against the single base value, so at most one of them
                    // shows as selected.
                    val gross = base.value == ReportMoneyBaseR363.GROSS
                    FilterChip(
                        selected = gross,
                        onClick = {
                            if (!busy.value) {
                                // Switching the base changes how the amount is to be read, so the
                                // confirmation is cleared here too. Clicks while busy are ignored.
                                base.value = ReportMoneyBaseR363.GROSS
                                confirmed.value = false
                            }
                        },
                        label = {
                            Text(r363T(en, "Bruto", "Gross"))
                        }
                    )
                    val net = base.value == ReportMoneyBaseR363.NET
                    FilterChip(
                        selected = net,
                        onClick = {
                            if (!busy.value) {
                                base.value = ReportMoneyBaseR363.NET
                                confirmed.value = false
                            }
                        },
                        label = {
                            Text(r363T(en, "Líquido", "Net"))
                        }
                    )
                }
                // The fee field follows the same rule as amount: no edits while busy, and every
                // edit clears the confirmation.
                val feeLabel = r363T(
                    en,
                    "Taxa informada · R$",
                    "Reported fee · BRL"
                )
                RefinedDecimal(
                    feeLabel,
                    fee.value,
                    {
                        if (!busy.value) {
                            fee.value = it
                            confirmed.value = false
                        }
                    },
                    r363T(
                        en,
                        "Opcional. No líquido, a taxa não será descontada novamente. Em branco permanece desconhecida.",
                        "Optional. Net fees are not deducted again. Blank stays unknown."
                    ),
                    format = RefinedNumberFormat.MONEY
                )
                // The cost field follows the same rule as the fee and amount fields.
                val costLabel = r363T(
                    en,
                    "Custo estimado vinculado · R$",
                    "Linked estimated cost · BRL"
                )
                RefinedDecimal(
                    costLabel,
                    cost.value,
                    {
                        if (!busy.value) {
                            cost.value = it
                            confirmed.value = false
                        }
                    },
                    r363T(
                        en,
                        "Opcional. Em branco preserva o custo existente. Não cria uma despesa paga.",
                        "Optional. Blank preserves an existing cost. Does not create a paid expense."
                    ),
                    format = RefinedNumberFormat.MONEY
                )
                Row(verticalAlignment = Alignment.Top) {
                    // The checkbox is disabled while busy and also re-checks busy in its callback.
                    // It is the only control here that can set confirmed to true.
                    Checkbox(
                        checked = confirmed.value,
                        onCheckedChange = {
                            if (!busy.value) {
                                confirmed.value = it
                            }
                        },
                        enabled = !busy.value
                    )
                    Text(
                        r363T(
                            en,
                            "Conferi a data, o valor e a base do servi\u00e7o.",
                            "I checked the service date, amount and basis."
                        ),
                        Modifier.weight(1f)
                    )
                }
                // The in-form save button needs both not busy and confirmed. Because every edit
                // above resets confirmed, a save always follows a confirmation made after the
                // latest edit.
                val saveEnabled = !busy.value &&
                    confirmed.value
                // save receives every state holder plus the callbacks onSaved and onClose and the
                // store. What happens after the call is decided inside save.
                DriveMaxButton(
                    onClick = {
                        save(
                            allowed,
                            en,
                            zone,
                            scope,
                            target,
                            busy,
                            date,
                            time,
                            amount,
                            base,
                            fee,
                            cost,
                            message,
                            confirmed,
                            onSaved,
                            onClose,
                            store
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = saveEnabled
                ) {
                    Text(
                        r363T(
                            en,
                            "Salvar conferência",
                            "Save checked facts"
                        )
                    )
                }
                // "Another service" passes allowed, busy, target and message to clearTarget to
                // leave form mode. The button is disabled while busy.
                TextButton(
                    onClick = {
                        clearTarget(allowed, busy, target, message)
                    },
                    enabled = !busy.value
                ) {
                    Text(
                        r363T(
                            en,
                            "Outro serviço",
                            "Another service"
                        )
                    )
                }
            }
            // The shortcut bar repeats the search, another-service and save actions. Unlike the
            // in-body buttons, its enabled flags also call allowed(). scopeKey includes owner, so
            // each owner gets a distinct key.
            PageShortcutR361(
                listOf(
                    PageShortcutActionR361(
                        id = "search",
                        title = r363T(
                            en,
                            "Pesquisar",
                            "Search"
                        ),
                        icon = Icons.Outlined.Search,
                        enabled = !busy.value && target.value == null && allowed(),
                        onClick = {
                            focusSearch(allowed, scope, busy, target, scroll, searchFocus)
                        }
                    ),
                    PageShortcutActionR361(
                        id = "other",
                        title = r363T(
                            en,
                            "Outro serviço",
                            "Another service"
                        ),
                        icon = Icons.Outlined.SwapHoriz,
                        enabled = !busy.value &&
                            target.value != null &&
                            allowed(),
                        onClick = {
                            clearTarget(allowed, busy, target, message)
                        }
                    ),
                    PageShortcutActionR361(
                        id = "save",
                        title = r363T(
                            en,
                            "Salvar conferência",
                            "Save checked facts"
                        ),
                        icon = Icons.Outlined.Save,
                        enabled = !busy.value &&
                            confirmed.value &&
                            target.value != null &&
                            allowed(),
                        onClick = {
                            if (!busy.value && confirmed.value && allowed()) {
                                // The shortcut's onClick re-checks busy, confirmed and allowed()
                                // at click time. Its enabled flag was computed at composition, and
                                // the state may have changed since then.
                                save(
                                    allowed,
                                    en,
                                    zone,
                                    scope,
                                    target,
                                    busy,
                                    date,
                                    time,
                                    amount,
                                    base,
                                    fee,
                                    cost,
                                    message,
                                    confirmed,
                                    onSaved,
                                    onClose,
                                    store
                                )
                            }
                        }
                    )
                ),
                label = r363T(
                    en,
                    "Ações da conferência do serviço",
                    "Service check actions"
                ),
                scopeKey = "report-facts-r375:$owner"
            )
        }
    }
}
