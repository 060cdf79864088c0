/*
 * Shows two short notes about appearance models: which model comes with the Basic plan and that
 * each model keeps its own choices.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class LearnMoreContent(
    private val languageChoice: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The count leaves Original out of the total, so with six entries in Appearance.models the
        // text says the other 5 models.
        Text(
            text = localized(
                languageChoice,
                "Original: incluído no Básico. Os outros ${Appearance.models.size - 1} modelos e os ajustes avançados são Premium.",
                "Original is included in Basic. The other ${Appearance.models.size - 1} models and advanced adjustments are Premium.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
        Text(
            text = "Escolha o modelo e ajuste sua apresentação na prévia abaixo. Cada modelo mantém suas escolhas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
