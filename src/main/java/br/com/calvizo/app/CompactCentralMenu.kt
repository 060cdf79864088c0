/*
 * Compose menus that lay catalog items out as one- or two-column grids of RefinedMenu tiles and
 * send taps through navigation callbacks. CompactMenuGrid measures each item's short label against
 * a half-width text budget to choose the column count. It also intercepts the reports route to
 * check owner and access before opening a full-screen reports dialog. CentralCompactHome uses the
 * grid twice: first as two group toggles whose open state lives in a remembered collapsed-menu
 * state, then as the item grid of the chosen group. The hub screens wrap their item grids'
 * callback with rememberCompactNavigation so the video route is gated before navigation, and
 * CompactMenuReturn is the back button of the expanded home view.
 */
package br.com.calvizo.app

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.AddLocationAlt
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Message
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Maps a catalog icon key to a Material outlined icon; any unknown key falls back to ChevronRight,
 * and some keys share an icon (finance and plans, settings and criteria).
 */
private fun compactIcon(key: String) = when (key) {
    "destination" -> Icons.Outlined.AddLocationAlt
    "account" -> Icons.Outlined.PersonOutline
    "finance" -> Icons.Outlined.AccountBalanceWallet
    "palette" -> Icons.Outlined.Palette
    "apps" -> Icons.Outlined.Apps
    "cost" -> Icons.Outlined.Calculate
    "data" -> Icons.Outlined.List
    "gift" -> Icons.Outlined.CardGiftcard
    "help" -> Icons.Outlined.HelpOutline
    "trip" -> Icons.Outlined.Route
    "admin" -> Icons.Outlined.AdminPanelSettings
    "entry" -> Icons.Outlined.AddCircleOutline
    "plans" -> Icons.Outlined.AccountBalanceWallet
    "video" -> Icons.Outlined.Videocam
    "voice" -> Icons.Outlined.RecordVoiceOver
    "message" -> Icons.Outlined.Message
    "reading" -> Icons.Outlined.CropFree
    "reports" -> Icons.Outlined.Assessment
    "settings" -> Icons.Outlined.Tune
    "workday" -> Icons.Outlined.Speed
    "navigation" -> Icons.Outlined.Navigation
    "criteria" -> Icons.Outlined.Tune
    "session" -> Icons.Outlined.Logout
    else -> Icons.Outlined.ChevronRight
}

@Composable
fun CompactMenuGrid(
    items: List<CompactMenuCatalog.Item>,
    onNavigate: (String) -> Unit,
    completed: (String) -> Boolean = { false },
    selectedRoute: String? = null,
    level: MenuLevel = MenuLevel.SECONDARY,
    groupButtons: Boolean = false
) {
    // The language flag picks between each item's en and pt texts here and in shortLabel.
    val english = LocalAppLanguage.current == "en"
    val ownerForReports = LocalMenuOwner.current
    // Keyed on the owner, so switching owner recreates the state and a reports dialog left open
    // for the previous owner starts closed; the MutableState object itself is later handed to the
    // dialog content.
    val reportsOpen = remember(ownerForReports) { mutableStateOf(false) }
    var openRefinedReports by reportsOpen
    // Short labels are measured before layout because they are the text shown in two-column mode,
    // so the width test checks the exact strings that will render.
    val labels = items.map { shortLabel(english, it) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Size and line height are forced to 13sp/18sp so the measurement matches the tile text
    // regardless of which chrome style supplies the font.
    val textStyle = (LocalMenuChrome.current?.textStyle ?: MaterialTheme.typography.labelLarge)
        .copy(fontSize = 13.sp, lineHeight = 18.sp)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Width of one cell in a two-column row after the 8dp gap; for maxWidth 360dp this is (360
        // − 8) / 2 = 176dp.
        val halfWidth = (maxWidth - 8.dp) / 2
        val widths = labels.map { label ->
            textMeasurer.measure(
                text = AnnotatedString(label),
                style = textStyle
            ).size.width
        }
        // Two columns only when every short label fits the text budget of a half-width cell.
        val fitsTwoColumns = maxWidth >= 300.dp && items.mapIndexed { index, item ->
            widths[index] <= with(density) {
                // The budget comes back in dp and is converted with roundToPx inside the density
                // scope, because the text measurer reports widths in pixels; premium and completed
                // status are passed so each item's budget can differ.
                MenuPresentation.textBudgetDp(
                    halfWidth.value, item.premium, completed(item.completionRoute), false
                ).dp.roundToPx()
            }
        }.all { it }
        // Below 300dp the grid is always one column, even if every label would fit.
        val columns = if (fitsTwoColumns) 2 else 1
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) yields rows of two, with a final row of one when the item count is odd;
            // chunked(1) yields one tile per row.
            items.chunked(columns).forEach { rowItems ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    rowItems.forEach { item ->
                        RefinedMenu(
                            label = if (columns == 2) shortLabel(english, item) else if (english) item.en else item.pt,
                            icon = compactIcon(item.icon),
                            premium = item.premium,
                            completed = completed(item.completionRoute),
                            selected = item.route == selectedRoute,
                            brandIcon = when (item.route) {
                                "refined_navigation" -> R.drawable.drivemax_impulso_mapa
                                "alertas" -> R.drawable.drivemax_impulso_voz
                                "refined_signal" -> R.drawable.drivemax_impulso_semaforo
                                "refined_desired" -> R.drawable.drivemax_impulso_mapa
                                else -> null
                            },
                            modifier = Modifier.weight(1f),
                            compactTile = columns == 2,
                            level = level,
                            expanded = if (groupButtons) item.route == selectedRoute else null,
                            fullLabel = if (english) item.en else item.pt,
                            onClick = remember(item, ownerForReports, onNavigate) {
                                {
                                    // The reports route is handled in place instead of being
                                    // forwarded: it may open the dialog below rather than
                                    // navigate.
                                    if (item.route == "refined_reports") {
                                        when {
                                            // Without an owner the user is sent to the account
                                            // screen, since the reports content needs a non-null
                                            // owner.
                                            ownerForReports == null -> onNavigate("conta")
                                            // When access to reports is denied the user is sent to
                                            // the plans screen; only when both checks pass is the
                                            // dialog flag set.
                                            !EffectiveAccessRuntime.allows("reports") -> onNavigate("planos")
                                            else -> openRefinedReports = true
                                        }
                                    } else {
                                        onNavigate(item.route)
                                    }
                                }
                            }
                        )
                    }
                    // A lone tile in a two-column row gets an empty weighted partner so it keeps
                    // half width instead of stretching across the row.
                    if (columns == 2 && rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
    // The owner check also lets ownerForReports pass as non-null into CompactMenuGridReportsContent.
    if (openRefinedReports && ownerForReports != null) Dialog(
        onDismissRequest = remember(ownerForReports) { { openRefinedReports = false } },
        properties = reportDialogPropertiesR375()
    ) {
        // The dialog surface fills the window with the theme background, so the reports content
        // shows as a full-screen page.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The MutableState is passed rather than its Boolean so the content can set it to
            // false and close the dialog itself.
            CompactMenuGridReportsContent(ownerForReports, reportsOpen, onNavigate)
        }
    }
}

/**
 * Short labels for two-column tiles: known routes get fixed strings in both languages ("Admin" is
 * the same in both), and any other route falls back to the item's full catalog text.
 */
private fun shortLabel(english: Boolean, item: CompactMenuCatalog.Item): String = when (item.route) {
    "refined_band_km" -> if (english) "Per km" else "Por km"
    "refined_band_hour" -> if (english) "Per hour" else "Por hora"
    "refined_minimum" -> if (english) "Minimums" else "Mínimos"
    "refined_limits" -> if (english) "Limits" else "Limites"
    "refined_band_rating" -> if (english) "Rating" else "Nota"
    "refined_criteria" -> if (english) "Thresholds" else "Faixas/lim."
    "alertas" -> if (english) "Copilot" else "Copiloto"
    "refined_assessment" -> if (english) "Assessment" else "Avaliação"
    "refined_finance" -> if (english) "Entries" else "Lançamentos"
    "refined_cost" -> if (english) "My cost" else "Meu custo"
    "sessao" -> if (english) "Session" else "Sessão"
    "refined_apps" -> if (english) "Apps" else "Aplicativos"
    "calculos" -> if (english) "Card data" else "Dados"
    "permissoes_controles" -> if (english) "Reading" else "Leitura"
    "administrativo" -> "Admin"
    "lancamento" -> if (english) "Manual entry" else "Registro"
    "planos" -> if (english) "Subscription" else "Assinatura"
    "conta" -> if (english) "My account" else "Minha conta"
    "aparencia" -> if (english) "Appearance" else "Aparência"
    "suporte" -> if (english) "Help" else "Ajuda"
    "indicacoes" -> if (english) "Invitations" else "Convites"
    else -> if (english) item.en else item.pt
}

/**
 * Returns a callback remembered per context and onNavigate, so grids receive a stable lambda
 * across recompositions.
 */
@Composable
fun rememberCompactNavigation(onNavigate: (String) -> Unit): (String) -> Unit {
    val context = LocalContext.current
    return remember(context, onNavigate) {
        { route: String ->
            if (route == "video_max") {
                // The video route never reaches onNavigate: camera access starts CameraActivity
                // directly, otherwise the user goes to the plans screen.
                if (EffectiveAccessRuntime.allows("camera")) {
                    context.startActivity(Intent(context, CameraActivity::class.java))
                } else {
                    onNavigate("planos")
                }
            } else {
                // Every other route passes through unchanged.
                onNavigate(route)
            }
        }
    }
}

@Composable
fun CentralCompactHome(
    prefs: SharedPreferences,
    onNavigate: (String) -> Unit,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    running: Boolean
) {
    val english = LocalAppLanguage.current == "en"
    val navigate = rememberCompactNavigation(onNavigate)
    // collapsed.value is true while a group is expanded; the key names which remembered menu state
    // this screen uses.
    val collapsed = rememberCollapsedMenu("central-home")
    // Defaults to the signal group, so the first tap on a group opens it.
    var selectedGroup by remember { mutableStateOf("refined_signal") }
    val groups = listOf(
        CompactMenuCatalog.Item("refined_signal", "Semáforo", "Signal", "criteria"),
        CompactMenuCatalog.Item("refined_tools", "Meu trabalho", "My work", "workday")
    )
    // The signal control button sits above the group toggles and calls onStart.
    SignalControlButton(running = running, onClick = onStart)
    CompactMenuGrid(
        groups,
        onNavigate = remember(collapsed) {
            { route ->
                val togglingOff = collapsed.value && selectedGroup == route
                // The selection is left unchanged when closing, so the closing group remains
                // recorded.
                if (!togglingOff) selectedGroup = route
                collapsed.value = !togglingOff
            }
        },
        selectedRoute = if (collapsed.value) selectedGroup else null,
        level = MenuLevel.PRIMARY,
        groupButtons = true
    )
    // The expanded area (title, back button, item grid) renders only while a group is open.
    if (collapsed.value) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (selectedGroup == "refined_signal") {
                    if (english) "Signal" else "Semáforo"
                } else {
                    if (english) "My work" else "Meu trabalho"
                },
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge
            )
            // Back only clears the collapsed flag; selectedGroup keeps its value.
            CompactMenuReturn(onBack = remember(collapsed) { { collapsed.value = false } })
        }
        val owner = LocalMenuOwner.current
        // Settings are rebuilt only when the owner changes, and the "criteria" draft feeds the
        // completion checks below.
        val settings = remember(owner) { RefinementSettings(prefs, owner) }
        val signalDraft = settings.draft("criteria")
        val items = if (selectedGroup == "refined_signal") CompactMenuCatalog.signal else CompactMenuCatalog.work
        // A tile counts as completed when the completion rules accept its route for the criteria
        // draft, or, for the two cost routes, when a driver cost value exists for this owner.
        CompactMenuGrid(
            items,
            navigate,
            completed = remember(signalDraft, prefs, owner) {
                { route ->
                    SettingsCompletionRules.isCompleted(route, signalDraft) ||
                        (route in setOf("refined_cost", "refined_manual_cost") &&
                            DriverCostSettings.value(prefs, owner) != null)
                }
            }
        )
        // The extra tools section is shown only for the work group.
        if (selectedGroup == "refined_tools") {
            CompactSettingsSection(if (english) "Other tools" else "Outras ferramentas") {
                CompactMenuGrid(CompactMenuCatalog.otherTools, navigate)
            }
        }
    }
}

/**
 * Same item grid as the expanded home view, but the group is fixed by the signal flag instead of a
 * toggle, and the owner comes in as a non-null parameter.
 */
@Composable
fun CompactMenuHub(
    signal: Boolean,
    prefs: SharedPreferences,
    owner: String,
    onNavigate: (String) -> Unit
) {
    val english = LocalAppLanguage.current == "en"
    val navigate = rememberCompactNavigation(onNavigate)
    // Settings are remembered per owner so the draft is not rebuilt on every recomposition.
    val settings = remember(owner) { RefinementSettings(prefs, owner) }
    val signalDraft = settings.draft("criteria")
    // The section title follows the same signal/work choice as the item list inside it.
    CompactSettingsSection(if (signal) (if (english) "Signal settings" else "Ajustes do semáforo") else (if (english) "My work" else "Meu trabalho")) {
        val items = if (signal) CompactMenuCatalog.signal else CompactMenuCatalog.work
        CompactMenuGrid(
            items,
            navigate,
            completed = remember(signalDraft, prefs, owner) {
                { route ->
                    SettingsCompletionRules.isCompleted(route, signalDraft) ||
                        (route in setOf("refined_cost", "refined_manual_cost") &&
                            DriverCostSettings.value(prefs, owner) != null)
                }
            }
        )
    }
    // Other tools appear only on the work hub, as in the home view's work group.
    if (!signal) CompactSettingsSection(if (english) "Other tools" else "Outras ferramentas") {
        CompactMenuGrid(CompactMenuCatalog.otherTools, navigate)
    }
}

/**
 * Account grid whose items depend on the administrator flag; it uses onNavigate directly, so the
 * video route is not gated here.
 */
@Composable
fun CompactUserMenu(administrator: Boolean, onNavigate: (String) -> Unit) {
    val english = LocalAppLanguage.current == "en"
    CompactSettingsSection(if (english) "Account and benefits" else "Conta e benefícios") {
        CompactMenuGrid(CompactMenuCatalog.user(administrator), onNavigate)
    }
}

@Composable
fun CompactMenuReturn(onBack: () -> Unit) {
    val english = LocalAppLanguage.current == "en"
    val context = LocalContext.current
    // A right-to-left layout flips the arrow so it points toward the reading start.
    val arabic = LocalLayoutDirection.current == LayoutDirection.Rtl
    TextButton(
        remember(context, onBack) {
            {
                // The interface sound plays before onBack, so it is heard even if onBack leaves
                // this screen.
                InterfaceSound.play(context)
                onBack()
            }
        },
        Modifier.heightIn(min = 44.dp)
    ) {
        Icon(
            if (arabic) Icons.Outlined.ArrowForward else Icons.Outlined.ArrowBack,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text(if (english) "Back" else "Voltar", fontSize = 13.sp, maxLines = 1)
    }
}
