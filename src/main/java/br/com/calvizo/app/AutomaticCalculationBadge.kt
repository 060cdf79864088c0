/*
 * Draws a small green circular badge reading "CA" and pairs it with a one-line field label. The
 * label composable gives its text a weighted slot that takes the remaining width and ellipsizes,
 * then adds a fixed gap and the badge at the right end. The badge's spoken description depends on
 * the current app language.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small circular "CA" indicator marking a value as automatically calculated.
 */
@Composable
fun AutomaticCalculationBadge() {
    val language = LocalAppLanguage.current
    // Only the exact value "en" selects English; any other value gets the Portuguese description.
    val description = if (language == "en") {
        "Automatic calculation"
    } else {
        "Cálculo automático"
    }
    // clearAndSetSemantics replaces the child text's semantics, so screen readers announce the
    // description instead of "CA".
    Box(
        modifier = Modifier
            .size(14.dp)
            .background(Color(0xFF006C50), CircleShape)
            .clearAndSetSemantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        // Line height equal to font size, with one unwrapped line, sizes the letters for the 14 dp
        // circle.
        Text(
            text = "CA",
            color = Color.White,
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 7.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Keeps a field label readable while still disclosing that the value is automatic.
 */
@Composable
fun AutomaticCalculationLabel(
    label: String,
    style: TextStyle = MaterialTheme.typography.bodySmall
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label the width left after the 6 dp spacer and 14 dp badge, so long
        // labels are ellipsized rather than pushing the badge out.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = style
        )
        Spacer(Modifier.width(6.dp))
        AutomaticCalculationBadge()
    }
}
