/*
 * Renders a start/stop toggle from a StartControlState, picking colors and labels from state.on
 * and passing taps to the caller's onClick without changing any state itself. When
 * LocalAluminiumMode reports enabled, it draws a full-width DriveMaxButton row and returns early;
 * otherwise it draws a 124 dp round button. Both layouts carry the same "start_control" test tag
 * and the same merged contentDescription and stateDescription, so tests and screen readers find
 * one equivalent node whichever layout is shown. The caller owns the state and must recompose with
 * a new value for the control to flip.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StartControl(state: StartControlState, onClick: () -> Unit) {
    // Green marks the on state and red the off state; the content color is chosen to contrast with
    // each, black on green and yellow on red.
    val green = Color(0xFF30D568)
    val red = Color(0xFFC90016)
    val background = if (state.on) green else red
    val content = if (state.on) Color.Black else Color(0xFFFFEB3B)
    // The spoken label names the action a tap will take, stopping while on and starting while off,
    // so it is the inverse of the current state.
    val stateLabel = appLabel(if (state.on) "START · parar leitura" else "START · iniciar leitura")
    val accessibilityValue = appLabel(state.label)
    // Aluminium mode shows a compact button instead of the round control.
    if (LocalAluminiumMode.current.enabled) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            DriveMaxButton(
                onClick,
                Modifier
                    .fillMaxWidth()
                    .testTag("start_control")
                    .semantics(mergeDescendants = true) {
                        contentDescription = stateLabel
                        stateDescription = accessibilityValue
                    }
            ) {
                // This 8 dp dot reuses the on/off background color and is the only color cue in
                // the compact layout.
                Box(Modifier.size(8.dp).background(background, CircleShape))
                Spacer(Modifier.width(8.dp))
                Text(if (state.on) "Pausar leitura" else "Ativar leitura", fontWeight = FontWeight.Bold)
                Text(" · $accessibilityValue", fontSize = 12.sp)
            }
            Text(state.instruction, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp)
        }
        // Returning here keeps the round layout below from also being composed.
        return
    }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier
                .size(124.dp)
                .shadow(5.dp, CircleShape)
                .clip(CircleShape)
                .background(background)
                .border(3.dp, content.copy(alpha = 0.65f), CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .testTag("start_control")
                .semantics(mergeDescendants = true) {
                    contentDescription = stateLabel
                    stateDescription = accessibilityValue
                },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("START", color = content, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // maxLines = 1 at 30 sp asks for a single line, so the label cannot wrap inside
                // the 124 dp circle.
                Text(state.label, color = content, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            }
        }
        // The instruction here is fixed white regardless of theme, while the compact layout takes
        // onSurfaceVariant from MaterialTheme.
        Text(
            state.instruction,
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}
