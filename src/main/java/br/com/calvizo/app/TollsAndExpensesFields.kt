/*
 * Renders the tolls and extra-expense amount fields plus a hint, each field writing edits straight
 * back to its caller-owned string state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TollsAndExpensesFields(
    private val tolls: MutableState<String>,
    private val extras: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        PrivateTripNumber("Pedágios · R$", tolls.value) { tolls.value = it }
        PrivateTripNumber("Despesas · R$", extras.value) { extras.value = it }
        // Asks for only costs not already in the per-km cost, and notes tolls are not looked up
        // automatically.
        Text(
            "Informe apenas despesas ainda não incluídas no seu custo por km. Não há consulta automática de pedágios.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
