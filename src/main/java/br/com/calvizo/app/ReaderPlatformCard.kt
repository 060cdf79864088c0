/*
 * Renders a card that asks the user to pick one of two driver app packages, drawn as a metal plate
 * with screw heads in its corners. The caller owns the choice. `selection` holds the chosen
 * package name or null, and tapping a button only reports that package through `onSelect`. The
 * highlight therefore moves only once the caller passes the new value back in. The theme mode read
 * from the composition styles both the plate and the buttons, and the app language picks the
 * English or Portuguese heading.
 */
package br.com.calvizo.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ReaderPlatformMetalCard(selection: String?, onSelect: (String) -> Unit) {
    val mode = LocalAluminiumMode.current
    val metal = AluminiumVisual.metal(mode.dark, mode.palette)
    // Any language value other than "en" falls back to the Portuguese heading.
    val en = LocalAppLanguage.current == "en"
    Box(
        Modifier.fillMaxWidth().aluminiumPlate(
            mode.dark, radius = 17f, depth = 5f, palette = mode.palette
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // Four screw heads drawn in the plate corners
        Canvas(Modifier.matchParentSize()) {
            // Bolts sit 11dp in from each edge with a 3.7dp head radius, converted to pixels for
            // the current density on every draw.
            val inset = 11.dp.toPx(); val boltR = 3.7f.dp.toPx()
            listOf(Offset(inset, inset), Offset(size.width - inset, inset), Offset(inset, size.height - inset), Offset(size.width - inset, size.height - inset)).forEach { c ->
                drawCircle(Color.Black.copy(alpha = 0.35f), radius = boltR + 1.dp.toPx(), center = c)
                // The shadow circle comes first, then the head. The gradient centre is shifted
                // up-left by 0.4 of the radius, so on a 3.7dp bolt the highlight sits about 1.5dp
                // toward the top-left. The 1.7x gradient radius spreads the three colour stops
                // beyond the head's edge.
                drawCircle(Brush.radialGradient(listOf(Color(0xFFF6FAFC), Color(0xFF64727B), Color(0xFF25343E)), center = c - Offset(boltR * 0.4f, boltR * 0.4f), radius = boltR * 1.7f), boltR, c)
                // Together with the next line, two diagonals reaching half the radius each way
                // draw an X slot across each head.
                drawLine(Color(0xFF24343F), c - Offset(boltR * 0.5f, boltR * 0.5f), c + Offset(boltR * 0.5f, boltR * 0.5f), 1.dp.toPx())
                drawLine(Color(0xFF24343F), c + Offset(-boltR * 0.5f, boltR * 0.5f), c + Offset(boltR * 0.5f, -boltR * 0.5f), 1.dp.toPx())
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(if (en) "Today, Uber or 99?" else "Hoje vamos de Uber ou 99?", color = metal.ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // `selectableGroup` together with the RadioButton role below lets accessibility
            // services treat the two buttons as one single-choice set.
            Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp).selectableGroup(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Each pair holds the package name that is reported to `onSelect` and compared
                // with `selection`, plus the label shown. A null `selection`, or one matching
                // neither package, leaves both buttons unselected.
                listOf("com.ubercab.driver" to "Uber", "com.app99.driver" to "99").forEach { (pkg, label) ->
                    val sel = selection == pkg
                    // The selected button grows to 1.055 and the other shrinks to 0.965, animated
                    // over 220ms whenever `selection` changes.
                    val scale by animateFloatAsState(
                        targetValue = if (sel) 1.055f else 0.965f,
                        animationSpec = tween(220),
                        label = "platform-choice-zoom"
                    )
                    Surface(
                        modifier = Modifier.weight(1f).graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }.aluminiumPlate(
                            mode.dark, radius = 12f, depth = 3f, palette = mode.palette, primary = sel
                        ).selectable(sel, role = Role.RadioButton, onClick = { onSelect(pkg) }),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Transparent,
                        contentColor = if (sel) Color.White else metal.ink
                    ) {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The check icon and spacer appear only on the selected button, adding
                            // 23dp to its centred row, so its label moves right.
                            if (sel) {
                                Icon(Icons.Outlined.CheckCircle, null, Modifier.size(16.dp))
                                Spacer(Modifier.width(7.dp))
                            }
                            Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
