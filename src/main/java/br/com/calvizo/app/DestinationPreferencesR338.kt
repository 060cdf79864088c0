/*
 * Renders an owner-scoped editor for two lists of place strings, "desired" and "undesired", which
 * the settings object loads and saves per scope. The place, kind and optional locality the user
 * types go through DesiredDestinationRules.encode before they are checked and saved, and each
 * stored string is decoded again for display and editing. Saves and removals bump a revision
 * counter so the remembered list is read again from settings. Removal takes two steps: a snapshot
 * of the list is captured into pendingDelete, and the confirm dialog writes only if the account,
 * the scope and the stored list still match it. The private helpers change screen state through
 * setter lambdas and return early when the owner has changed.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * All form state is keyed on settings.owner, so switching accounts discards drafts, edits,
 * selections and errors. Draft fields use rememberSaveable and survive configuration changes,
 * while selection, pending removal, revision and error use plain remember.
 */
@Composable
fun DestinationPreferencesR338(settings: RefinementSettings) {
    // Any language other than "en" falls back to the Portuguese strings, and t picks between the
    // two literals at each call.
    val en = LocalAppLanguage.current == "en"
    fun t(pt: String, english: String) = if (en) english else pt
    val owner = settings.owner
    var scope by rememberSaveable(owner) { mutableStateOf("desired") }
    var kind by rememberSaveable(owner) { mutableStateOf("neighborhood") }
    var text by rememberSaveable(owner) { mutableStateOf("") }
    var locality by rememberSaveable(owner) { mutableStateOf("") }
    var editing by rememberSaveable(owner) { mutableStateOf<String?>(null) }
    // Also keyed on scope, so switching between the desired and undesired lists starts with
    // nothing selected.
    var selected by remember(owner, scope) { mutableStateOf<String?>(null) }
    var pendingDelete by remember(owner) { mutableStateOf<DestinationDeleteRequestR361?>(null) }
    val placeFocus = remember(owner) { FocusRequester() }
    // Bumped after every successful save or removal. Because the list below is remembered with
    // revision as a key, each bump forces settings.stringList to be read again; otherwise the list
    // stays cached per owner and scope.
    var revision by remember(owner) { mutableIntStateOf(0) }
    var error by remember(owner) { mutableStateOf<String?>(null) }
    // The rows, the duplicate check and the removal snapshot all use this cached copy, not a fresh
    // read; only the confirm dialog reads settings again.
    val list = remember(owner, scope, revision) { settings.stringList(scope) }
    // A background luminance below 0.3 counts as a dark theme and switches both accent colors to
    // their dark variants.
    val dark = MaterialTheme.colorScheme.background.luminance() < .3f
    val green = Color(if (dark) 0xFF7EE5AD else 0xFF006F50)
    val red = Color(if (dark) 0xFFFF9388 else 0xFFB02E2A)
    // Drop a selection that is no longer part of the current list.
    LaunchedEffect(scope, list) {
        if (selected !in list) selected = null
    }
    RefinedTitle(t("Meus Destinos", "My destinations"))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        listOf(
            "desired" to t("Desejados", "Desired"),
            "undesired" to t("Indesejados", "Undesired")
        ).forEach {
            val choiceScope = it.first
            FilterChip(
                selected = scope == choiceScope,
                onClick = remember(scope, editing, selected, text, locality, error, choiceScope) {
                    {
                        // Switching scope clears any draft, edit or error in progress, so an entry
                        // loaded from one list cannot be saved into the other.
                        scope = choiceScope
                        editing = null
                        selected = null
                        text = ""
                        locality = ""
                        error = null
                    }
                },
                label = {
                    Text(
                        it.second,
                        color = if (choiceScope == "desired") green else red,
                        fontWeight = FontWeight.Bold
                    )
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
    val kinds = listOf(
        "neighborhood" to t("Bairro", "Neighborhood"),
        "city" to t("Cidade", "City"),
        "street" to t("Endereço", "Address")
    )
    SettingsChoice(
        label = t("Tipo de local", "Place type"),
        options = kinds,
        selected = kind,
        onSelect = remember(kind) { { value -> kind = value } }
    )
    // The length cap depends on the chosen kind: 160 minus its length minus 2. A neighborhood (12
    // characters) allows 146 characters and a city (4) allows 154. Text already typed is not
    // trimmed again when only the kind changes, because that does not call onValueChange. Every
    // edit clears the error.
    OutlinedTextField(
        value = text,
        onValueChange = remember(text, kind, error) {
            { value ->
                text = value.take(160 - kind.length - 2)
                error = null
            }
        },
        label = { Text(kinds.first { it.first == kind }.second) },
        singleLine = true,
        isError = error != null,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(placeFocus)
    )
    // Locality is capped at 80 characters, and each edit also clears any pending error.
    OutlinedTextField(
        value = locality,
        onValueChange = remember(locality, error) {
            {
                    value ->
                locality = value.take(80)
                error = null
            }
        },
        label = {
            Text(t("Cidade / UF · opcional", "City / state · optional"))
        },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        t(
            "Pode informar somente bairro, cidade ou nome da rua. Não precisa de endereço completo. O aviso usa apenas o destino identificado no cartão.",
            "A neighborhood, city or street name is enough. A full address is not required. Only the offer destination is checked."
        ),
        style = MaterialTheme.typography.bodySmall
    )
    if (error != null) {
        Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    DriveMaxButton(
        onClick = remember(
            kind,
            text,
            locality,
            error,
            en,
            list,
            editing,
            settings,
            scope,
            revision
        ) {
            {
                // encode returns null for input it rejects, which shows the invalid-place error.
                // Otherwise its result is the exact string that is compared and stored.
                val cleaned = DesiredDestinationRules.encode(kind, text, locality)
                if (cleaned == null) {
                    error = t("Informe um local válido.", "Enter a valid place.")
                } else if (list.any { item ->
                        item != editing && item.equals(cleaned, ignoreCase = true)
                    }
                ) {
                    // Duplicates are compared without regard to case against every entry except
                    // the one being edited. Re-saving an edited entry unchanged, or with only its
                    // case changed, is therefore allowed, but adding "Centro" when "centro" exists
                    // is not.
                    error = t(
                        "Este destino já está cadastrado.",
                        "This destination is already saved."
                    )
                } else {
                    // Any failure from saveList leaves the draft and edit state untouched and only
                    // shows the account error, so the user can retry.
                    try {
                        settings.saveList(
                            scope,
                            if (editing == null) {
                                // A new entry is appended to the end of the list.
                                list + cleaned
                            } else {
                                // When editing, each element equal to the original string is
                                // replaced in place, so the list keeps its order.
                                list.map { item ->
                                    if (item == editing) cleaned else item
                                }
                            }
                        )
                        // The bump reloads the remembered list, and the LaunchedEffect then drops
                        // a selection that no longer exists; the draft is cleared only after the
                        // save has succeeded.
                        revision += 1
                        editing = null
                        text = ""
                        locality = ""
                        error = null
                    } catch (_: Throwable) {
                        error = t(
                            "Não foi possível salvar nesta conta.",
                            "Unable to save for this account."
                        )
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            if (editing == null) {
                t("Adicionar destino", "Add destination")
            } else {
                t("Salvar destino", "Save destination")
            }
        )
    }
    // Cancelling an edit clears the draft and the error but keeps the current selection.
    if (editing != null) {
        TextButton(
            onClick = remember(editing, text, locality, error) {
                {
                    editing = null
                    text = ""
                    locality = ""
                    error = null
                }
            },
            content = { Text(t("Cancelar edição", "Cancel edit")) }
        )
    }
    Text(
        text = if (scope == "desired") {
            t("Destinos Desejados", "Desired destinations")
        } else {
            t("Destinos Indesejados", "Undesired destinations")
        },
        color = if (scope == "desired") green else red,
        fontWeight = FontWeight.Bold
    )
    // Empty-list message; the loop below then renders no cards.
    if (list.isEmpty()) {
        Text(
            t("Nenhum local cadastrado.", "No saved places."),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Each stored string is decoded for display, and selection is tracked by the stored string
    // itself rather than by its position.
    list.forEach { stored ->
        val place = DesiredDestinationRules.decode(stored)
        RefinedCard {
            Text(
                place.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selected == stored) {
                            MaterialTheme.colorScheme.surfaceVariant
                        } else {
                            Color.Transparent
                        }
                    )
                    .selectable(
                        selected = selected == stored,
                        role = Role.RadioButton,
                        onClick = remember(stored, selected) { { selected = stored } }
                    ),
                color = if (scope == "desired") green else red,
                fontWeight = FontWeight.Bold
            )
            place.context?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // When the decoded kind is null or not one of the three known kinds, the card asks the
            // user to confirm the type instead of naming one.
            Text(
                kinds.firstOrNull { it.first == place.kind }?.second
                    ?: t(
                        "Cadastro anterior · confirme o tipo",
                        "Previous entry · confirm its type"
                    ),
                style = MaterialTheme.typography.bodySmall
            )
            Row {
                TextButton(
                    onClick = remember(
                        owner,
                        list,
                        placeFocus,
                        selected,
                        editing,
                        text,
                        locality,
                        kind,
                        error,
                        stored
                    ) {
                        {
                            // Loads this card's entry into the form; editPlace sets state only
                            // through the lambdas passed here.
                            editPlace(
                                owner = owner,
                                list = list,
                                placeFocus = placeFocus,
                                selected = { selected = it },
                                editing = { editing = it },
                                text = { text = it },
                                locality = { locality = it },
                                kind = { kind = it },
                                error = { error = it },
                                stored = stored
                            )
                        }
                    },
                    content = { Text(t("Editar", "Edit")) }
                )
                TextButton(
                    onClick = remember(owner, list, scope, pendingDelete, stored) {
                        {
                            // Opens the confirmation dialog instead of deleting. Scope is passed
                            // as a getter, so the request records the scope that is current when
                            // the button is pressed.
                            removePlace(
                                owner = owner,
                                list = list,
                                scope = { scope },
                                pending = { pendingDelete = it },
                                stored = stored
                            )
                        }
                    },
                    content = { Text(t("Remover", "Remove")) }
                )
            }
        }
    }
    RefinedCard {
        val alertKind = if (scope == "desired") {
            DestinationAlertRules.Kind.DESIRED
        } else {
            DestinationAlertRules.Kind.UNDESIRED
        }
        Text(
            DestinationAlertRules.title(alertKind, en),
            color = if (scope == "desired") green else red,
            fontWeight = FontWeight.Bold
        )
        Text(
            DestinationAlertRules.message(alertKind, en),
            color = if (scope == "desired") green else red,
            fontWeight = FontWeight.Bold
        )
        Text(
            t(
                "Aviso baseado na sua lista; não classifica a segurança de uma região por conta própria.",
                "Based on your list; it does not independently assess an area's safety."
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // These actions repeat the scope chips' reset for the shortcut bar. They are rebuilt on every
    // composition, so they always act on the current state.
    val chooseDesired = fun() {
        scope = "desired"
        editing = null
        selected = null
        text = ""
        locality = ""
        error = null
    }
    val chooseUndesired = fun() {
        scope = "undesired"
        editing = null
        selected = null
        text = ""
        locality = ""
        error = null
    }
    // Starts a new entry from the shortcut bar and leaves the kind as it is.
    val includeNew = fun() {
        newPlace(
            owner = owner,
            placeFocus = placeFocus,
            editing = { editing = it },
            selected = { selected = it },
            text = { text = it },
            locality = { locality = it },
            error = { error = it }
        )
    }
    // The edit and remove shortcuts act on the selected entry. editPlace and removePlace check
    // again that it is still in the list, since the list may have changed after it was selected.
    val editAction = fun() {
        val id = selected
        if (id != null) {
            editPlace(
                owner = owner,
                list = list,
                placeFocus = placeFocus,
                selected = { selected = it },
                editing = { editing = it },
                text = { text = it },
                locality = { locality = it },
                kind = { kind = it },
                error = { error = it },
                stored = id
            )
        }
    }
    val removeAction = fun() {
        val id = selected
        if (id != null) {
            removePlace(
                owner = owner,
                list = list,
                scope = { scope },
                pending = { pendingDelete = it },
                stored = id
            )
        }
    }
    // The shortcut bar is hidden while a removal awaits confirmation or once the owner has
    // changed. Edit and remove are enabled only while the selection is still in the current list,
    // and scopeKey ties the bar to the current owner and scope.
    PageShortcutR361(
        actions = listOf(
            PageShortcutActionR361(
                "desired",
                t("Desejados", "Desired"),
                Icons.Outlined.Place,
                onClick = chooseDesired
            ),
            PageShortcutActionR361(
                "undesired",
                t("Indesejados", "Undesired"),
                Icons.Outlined.LocationOff,
                danger = true,
                onClick = chooseUndesired
            ),
            PageShortcutActionR361(
                "include",
                t("Adicionar", "Add"),
                Icons.Outlined.Add,
                onClick = includeNew
            ),
            PageShortcutActionR361(
                "edit",
                t("Editar", "Edit"),
                Icons.Outlined.Edit,
                enabled = selected != null && selected in list,
                onClick = editAction
            ),
            PageShortcutActionR361(
                "delete",
                t("Remover", "Remove"),
                Icons.Outlined.Delete,
                danger = true,
                enabled = selected != null && selected in list,
                onClick = removeAction
            )
        ),
        label = t(
            "Atalhos dos destinos",
            "Destination shortcuts"
        ),
        scopeKey = "destinations:${owner}:${scope}",
        visible = pendingDelete == null && DriverHistoryStore.ownerUnchanged(owner)
    )
    // The dialog is shown only while a removal request is pending, and dismissing it drops that
    // request without writing anything.
    pendingDelete?.let { removal ->
        AlertDialog(
            onDismissRequest = remember(pendingDelete) { { pendingDelete = null } },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("destination-remove-confirm-r361"),
                    onClick = remember(
                        owner,
                        scope,
                        removal,
                        settings,
                        revision,
                        editing,
                        text,
                        locality,
                        selected,
                        error,
                        en,
                        pendingDelete
                    ) {
                        {
                            try {
                                // check throws when the account has changed or the user has
                                // switched scope since the request. The catch turns either case
                                // into the review message, and nothing is saved.
                                check(
                                    DriverHistoryStore.ownerUnchanged(owner) &&
                                        scope == removal.scope
                                )
                                val current = settings.stringList(removal.scope)
                                // The stored list is read again and must equal the snapshot taken
                                // when the removal was requested, so a removal is never applied to
                                // a list that changed in the meantime.
                                check(current == removal.expected)
                                // Subtracting an element from a List drops only its first
                                // occurrence; the duplicate check on save keeps exact repeats out.
                                settings.saveList(removal.scope, current - removal.value)
                                revision += 1
                                // If the removed entry was being edited, the draft is cleared so
                                // the form stops editing an entry that no longer exists. A
                                // selection of that entry is cleared as well.
                                if (editing == removal.value) {
                                    editing = null
                                    text = ""
                                    locality = ""
                                }
                                if (selected == removal.value) {
                                    selected = null
                                }
                            } catch (_: Throwable) {
                                error = t(
                                    "O cadastro ou a conta mudou. Confira os destinos novamente.",
                                    "The record or account changed. Review destinations again."
                                )
                            }
                            // Cleared after success and after failure alike, which closes the
                            // dialog and brings the shortcut bar back.
                            pendingDelete = null
                        }
                    },
                    content = { Text(t("Remover", "Remove")) }
                )
            },
            dismissButton = {
                TextButton(
                    onClick = remember(pendingDelete) { { pendingDelete = null } },
                    content = { Text(t("Cancelar", "Cancel")) }
                )
            },
            title = {
                Text(t("Remover destino?", "Remove destination?"))
            },
            text = {
                Text(DesiredDestinationRules.decode(removal.value).value)
            }
        )
    }
}

/**
 * Loads a stored entry into the form for editing: it decodes the string, selects it and marks it
 * as the entry being edited, then fills text, locality and kind, clears the error and focuses the
 * place field, which makes the save button replace this entry rather than append.
 */
private fun editPlace(
    owner: String?,
    list: List<String>,
    placeFocus: FocusRequester,
    selected: (String?) -> Unit,
    editing: (String?) -> Unit,
    text: (String) -> Unit,
    locality: (String) -> Unit,
    kind: (String) -> Unit,
    error: (String?) -> Unit,
    stored: String
) {
    // Does nothing when the account has changed or the entry is no longer in the list the caller
    // saw.
    if (!DriverHistoryStore.ownerUnchanged(owner) || stored !in list) return
    val place = DesiredDestinationRules.decode(stored)
    selected(stored)
    editing(stored)
    text(place.value)
    locality(place.context.orEmpty())
    // Entries whose decoded kind is null load as a city, so the kind selector always has a value.
    kind(place.kind ?: "city")
    error(null)
    placeFocus.requestFocus()
}

/**
 * Records a pending removal instead of deleting. It captures the scope, the exact stored string
 * and a copy of the list, which the confirm dialog later compares against a fresh read before it
 * writes.
 */
private fun removePlace(
    owner: String?,
    list: List<String>,
    scope: () -> String,
    pending: (DestinationDeleteRequestR361) -> Unit,
    stored: String
) {
    // Same guard as editPlace: a changed owner or an entry that is not in the list produces no
    // request.
    if (!DriverHistoryStore.ownerUnchanged(owner) || stored !in list) return
    pending(
        DestinationDeleteRequestR361(
            scope = scope(),
            value = stored,
            expected = list.toList()
        )
    )
}

/**
 * Resets the form for a new entry: it clears the edit target, the selection, both text fields and
 * the error, then focuses the place field. The kind and the scope stay as chosen.
 */
private fun newPlace(
    owner: String?,
    placeFocus: FocusRequester,
    editing: (String?) -> Unit,
    selected: (String?) -> Unit,
    text: (String) -> Unit,
    locality: (String) -> Unit,
    error: (String?) -> Unit
) {
    // Ignored once the owner has changed.
    if (!DriverHistoryStore.ownerUnchanged(owner)) return
    editing(null)
    selected(null)
    text("")
    locality("")
    error(null)
    placeFocus.requestFocus()
}
