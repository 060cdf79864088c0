package br.com.calvizo.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The wallet's provider choices; "all" means no provider filter. */
internal val walletProvidersR342 = listOf("all", "com.ubercab.driver", "com.app99.driver", "drivemax.private", "manual")

fun walletFilterLabelR342(filter: UnifiedWalletFilterR342, en: Boolean): String = when (filter) {
    UnifiedWalletFilterR342.ALL -> if (en) "All" else "Todos"
    UnifiedWalletFilterR342.ACCEPTED -> if (en) "Accepted" else "Aceitas"
    UnifiedWalletFilterR342.DECLINED -> if (en) "Declined" else "Recusadas"
    UnifiedWalletFilterR342.EXPIRED -> if (en) "Expired" else "Expiradas"
    UnifiedWalletFilterR342.CANCELLED -> if (en) "Cancelled" else "Canceladas"
    UnifiedWalletFilterR342.UNRESOLVED -> if (en) "Unresolved" else "Sem decisão"
    UnifiedWalletFilterR342.RECEIVED -> if (en) "Received" else "Recebidas"
}

internal fun walletFilterChipLabel(kind: FinancialPeriodKind, en: Boolean): String = when (kind) {
    FinancialPeriodKind.DAY -> if (en) "Day" else "Dia"
    FinancialPeriodKind.WEEK -> if (en) "Week" else "Semana"
    FinancialPeriodKind.MONTH -> if (en) "Month" else "Mês"
}

@Composable
internal fun walletFilterDateLabel(day: LocalDate, en: Boolean) {
    Text((if (en) "Date: " else "Data: ") + day.format(DateTimeFormatter.ofPattern(if (en) "MM/dd/yyyy" else "dd/MM/yyyy")))
}

/** Provider and status chips of the wallet filters; one choice of each is selected. */
@Composable
fun WalletFiltersR342(
    provider: String,
    status: UnifiedWalletFilterR342,
    en: Boolean,
    onProvider: (String) -> Unit,
    onStatus: (UnifiedWalletFilterR342) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (en) "App" else "Aplicativo", style = MaterialTheme.typography.labelLarge)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            walletProvidersR342.forEach { item ->
                FilterChip(selected = provider == item, onClick = { onProvider(item) }, label = {
                    Text(if (item == "all") walletFilterLabelR342(UnifiedWalletFilterR342.ALL, en) else DriverSummaryR344Rules.providerLabel(item, en))
                })
            }
        }
        Text(if (en) "Status" else "Situação", style = MaterialTheme.typography.labelLarge)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            UnifiedWalletFilterR342.entries.forEach { item ->
                FilterChip(selected = status == item, onClick = { onStatus(item) }, label = { Text(walletFilterLabelR342(item, en)) })
            }
        }
    }
}
