/*
 * Renders the admin overview screen for one year and month. It shows a localized title and period
 * line, four headline metric cards, six navigation tiles, and two collapsible sections for recent
 * payments and commercial actions. Metrics come from AdminOverviewRules.read over the report JSON,
 * and payment rows come from the "items" of the payments JSON. Every clickable element either
 * calls onNavigate with a destination string or, for the support tile, calls onSupport, and each
 * is disabled while busy is true. Grid column counts depend on the available width and the system
 * font scale.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

@Composable
fun AdminOverviewPanel(
    report: JSONObject?,
    payments: JSONObject?,
    year: Int,
    month: Int,
    busy: Boolean,
    onNavigate: (String) -> Unit,
    onSupport: () -> Unit
) {
    // en is true only when the language is exactly "en"; every other value falls back to the
    // Portuguese text in pick.
    val en = LocalAppLanguage.current == "en"
    fun pick(pt: String, english: String) = if (en) english else pt
    val metrics = AdminOverviewRules.read(report, year, month)
    RefinedTitle("Visão geral", "Overview")
    // pick is an ordinary function, so both strings are built before it chooses. month is
    // therefore always used 1-based twice: month - 1 indexes adminMonths, and Month.of(month)
    // throws DateTimeException outside 1..12.
    Text(
        pick("${adminMonths[month - 1]} · $year", "${Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH)} · $year"),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().testTag("admin-executive-overview")) {
        // A font scale above 1.3 forces one column so enlarged text fits. Otherwise the grid uses
        // 4 columns at 720dp or wider and 2 below that; for example, a 400dp width at scale 1.0
        // gives two rows of two cards.
        val columns = if (LocalDensity.current.fontScale > 1.3f) 1 else if (maxWidth >= 720.dp) 4 else 2
        // Each Triple holds a label, a display value and the destination passed to onNavigate. A
        // null metric shows "—", and two cards lead to the same "reports" destination.
        val items = listOf(
            Triple(pick("Clientes ativos", "Active customers"), metrics.activeCustomers?.toString() ?: "—", "users"),
            Triple("Premium", metrics.premiumCustomers?.toString() ?: "—", "accounts"),
            Triple(pick("Resultado do mês", "Monthly result"), metrics.netBeforeFees?.let(AdminRules::money) ?: "—", "reports"),
            Triple(pick("Pagantes no mês", "Monthly payers"), metrics.payingCustomers?.toString() ?: "—", "reports")
        )
        Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
            // weight(1f) shares width only among the cards in one row. With four items and 1, 2 or
            // 4 columns, every row is full.
            items.chunked(columns).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { (label, value, purpose) ->
                        AluminiumCard(Modifier.weight(1f), { onNavigate(purpose) }, !busy) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                DisplayAmountLine(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth().testTag("admin-compact-groups")) {
        // Six tiles give two rows of three at 650dp or wider, or three rows of two below that.
        // Above font scale 1.3 they stack in one column, and only then is compactTile false.
        val columns = if (LocalDensity.current.fontScale > 1.3f) 1 else if (maxWidth >= 650.dp) 3 else 2
        val groups = listOf(
            Triple("users", pick("Usuários", "Users"), Icons.Outlined.PeopleOutline),
            Triple("accounts", pick("Assinaturas", "Subscriptions"), Icons.Outlined.StarOutline),
            Triple("finance", pick("Pagamentos", "Payments"), Icons.Outlined.CreditCard),
            Triple("commercial", pick("Comercial", "Commercial"), Icons.Outlined.Campaign),
            Triple("reports", pick("Relatórios", "Reports"), Icons.Outlined.BarChart),
            Triple("support", pick("Suporte", "Support"), Icons.Outlined.HeadsetMic)
        )
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            groups.chunked(columns).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { (destination, title, icon) ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // The "support" destination is intercepted and calls onSupport instead
                            // of onNavigate; every other destination passes through unchanged.
                            RefinedMenu(title, icon, enabled = !busy, compactTile = columns > 1, level = MenuLevel.PRIMARY, onClick = {
                                if (destination == "support") onSupport() else onNavigate(destination)
                            })
                        }
                    }
                }
            }
        }
    }

    AdminFold(
        title = pick("Pagamentos recentes", "Recent payments"),
        summary = pick("Consultar recebimentos", "View receipts")
    ) {
        // rows is null only when payments is null. The when below separates that case (prompting a
        // refresh) from a report whose "items" yield no rows, and smart-casts rows so take(3) can
        // show at most three payments.
        val rows = payments?.let { admRows(it, "items") }
        when {
            payments == null -> Text(pick("Atualize para consultar.", "Refresh to view."))
            rows.isNullOrEmpty() -> Text(pick("Nenhum pagamento encontrado.", "No payments found."))
            else -> rows.take(3).forEach { item ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Amounts are read as integer cents; a missing value shows "—" instead of
                    // being formatted by AdminRules.money.
                    DisplayAmountLine(AdminOverviewRules.integer(item, "amount_cents")?.let(AdminRules::money) ?: "—", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The payer's email is shown when full_name is blank.
                    androidx.compose.material3.Text(admText(item, "full_name").ifBlank { admText(item, "email") }, style = MaterialTheme.typography.bodySmall)
                    // Rows with source "manual" get a fixed label. The others show the text that
                    // PaymentRules.status derives from status and environment.
                    Text(if (admText(item, "source") == "manual") pick("Registro manual", "Manual entry") else PaymentRules.status(admText(item, "status"), admText(item, "environment")), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // This action renders after whichever case above ran, so the finance screen stays
        // reachable even with no payments loaded.
        AdminSmallAction(pick("Ver pagamentos", "View payments"), !busy) {
            onNavigate("finance")
        }
    }

    AdminFold(
        title = pick("Ações comerciais", "Commercial actions"),
        summary = pick("Preços e comunicados", "Prices and notices")
    ) {
        // Both entries in this section navigate to the same "commercial" destination.
        RefinedMenu(pick("Planos e preços", "Plans and prices"), Icons.Outlined.Sell, enabled = !busy, onClick = {
            onNavigate("commercial")
        })
        RefinedMenu(pick("Comunicados e promoções", "Notices and promotions"), Icons.Outlined.Campaign, enabled = !busy, onClick = {
            onNavigate("commercial")
        })
    }
}
