package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A wallet label above its value; the value shrinks to fit one line, the optional supporting line
 * explains it.
 */
@Composable
fun WalletValueR342(
    label: String,
    value: String,
    supporting: String? = null,
    english: Boolean = LocalAppLanguage.current == "en",
    emphasized: Boolean = false,
    delta: Double? = null,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        CompactLabelR349(label)
        val weight = if (emphasized) FontWeight.Bold else FontWeight.SemiBold
        // A signed delta colours the value the way signed figures are shown elsewhere.
        if (delta != null) SignedValueR344(delta, value, Modifier, MaterialTheme.typography.titleMedium, weight)
        else ReadableAmountR349(value, fontWeight = weight)
        supporting?.let {
            Text(
                UiStrings.translate(it, if (english) "en" else "pt"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Wallet money in the app's R$ form for the chosen language. */
fun walletMoneyR342(value: Double?, en: Boolean): String = value?.let { NumericInputFormatsR335.money(it, en) } ?: "—"
