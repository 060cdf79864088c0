/*
 * Wraps a trip quote as a composable lambda that draws an unchecked blue checkbox icon, labelled
 * with the quote's title.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PrivateTripQuoteCheckIcon(
    private val quote: PrivateTripQuote
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.CheckBoxOutlineBlank,
            contentDescription = "Efetivar e contabilizar ${quote.title}",
            modifier = Modifier.size(21.dp),
            tint = Color(0xFF1976D2)
        )
    }
}
