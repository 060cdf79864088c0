/*
 * Draws a 20 dp bell icon. It passes Icon an English or Portuguese label, picked by the en flag.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SummaryBellIconR350(en: Boolean) {
    Icon(
        androidx.compose.ui.res.painterResource(R.drawable.ic_r351_bell),
        if (en) "Notifications" else "Notificações",
        Modifier.size(20.dp)
    )
}
