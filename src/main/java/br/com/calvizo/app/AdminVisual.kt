/*
 * Renders administrative money amounts in Compose. AdminRules.money formats the cents and
 * AmountText draws them in bold, and AdminMoneyLine stacks a small muted label above that amount
 * at full width.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AdminMoneyText(
    cents: Long,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    color: Color = LocalContentColor.current
) = AmountText(AdminRules.money(cents), modifier, style, FontWeight.Bold, color)

@Composable
fun AdminMoneyLine(label: String, cents: Long) {
    // The 3 dp spacing sits between label and amount, and the amount keeps the titleMedium style
    // and current content color defaults.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        AdminMoneyText(cents, Modifier.fillMaxWidth())
    }
}
