package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One line of the statement table. With header set it shows column titles; otherwise it shows one
 * entry, and amount, balance and provider apply only then.
 */
@Composable
private fun StatementRowR374(
    date: String,
    label: String,
    amountText: String,
    balanceText: String,
    header: Boolean = false,
    amount: Long? = null,
    balance: Long? = null,
    provider: String = "",
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = if (header) 10.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
        // The fixed 33dp width keeps the date column lined up across header and entry rows.
        Text(
            date,
            modifier = Modifier.width(33.dp),
            color = onSurfaceVariant,
            fontSize = if (header) 10.sp else 11.sp,
            softWrap = false,
            maxLines = 1
        )

        // The label colour depends on the provider the entry came from.
        val labelColor = when (provider) {
            "drivemax.private" -> signedValueColorR344(1.0)
            "com.app99.driver" -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.onSurface
        }

        // In the header row the provider colour is ignored, so all titles share the muted colour.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (header) onSurfaceVariant else labelColor,
            fontSize = if (header) 10.sp else 12.sp,
            fontWeight = if (header) FontWeight.Normal else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        if (header) {
            // With weights 1 : 1.05 : 1.05, the two money columns share about 68% (2.1 / 3.1) of
            // the width left after the date and spacing.
            Text(
                amountText,
                modifier = Modifier.weight(1.05f),
                color = onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1
            )
            Text(
                balanceText,
                modifier = Modifier.weight(1.05f),
                color = onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1
            )
        } else {
            // The Long values are widened to Double here, and a null amount is passed on as null,
            // not zero.
            StatementMoneyR374(
                amountText,
                amount?.toDouble(),
                modifier = Modifier.weight(1.05f)
            )
            StatementMoneyR374(
                balanceText,
                balance?.toDouble(),
                modifier = Modifier.weight(1.05f)
            )
        }
    }
}
