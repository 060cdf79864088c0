/*
 * Renders a camera panel into an enclosing column: a header with a front/rear toggle, then a row
 * pairing a 9:16 preview box with a status column. All inputs arrive through the constructor, and
 * the only outward action is onFront, called with true for front and false for rear. The preview
 * composable is always placed, but an opaque placeholder covers it while state.recording is false.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.ranges.coerceAtLeast

/**
 * fontScale, viewportWidth and viewportHeight feed only the preview-width calculation.
 */
class VmPlateColumnContent(
    private val muted: Color,
    private val metal: AluminiumVisual.Metal,
    private val onFront: (Boolean) -> Unit,
    private val settingsEnabled: Boolean,
    private val state: VideoMaxStateR370,
    private val fontScale: Float,
    private val viewportWidth: Dp,
    private val viewportHeight: Dp,
    private val preview: @Composable (Modifier) -> Unit,
    private val status: VideoMaxUiRulesR370.Status,
    private val clock: String
) {

    /**
     * As a ColumnScope extension it must be called from inside a Column, into which it emits the
     * header row and the content row with a 14 dp gap.
     */
    @Composable
    fun ColumnScope.VmPlate() {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { 
            VmText("CÂMERA", 11, muted, FontWeight.Bold, Modifier.weight(1f))
            Row(
                Modifier.clip(RoundedCornerShape(10.dp)).background(metal.low).padding(3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons share one enable rule, so switching is blocked while settings are
                // disabled or the camera is locked; active uses state.front and its negation, so
                // exactly one shows as active.
                VmButton("Frontal", onClick = { onFront(true) }, enabled = settingsEnabled && !state.cameraLocked, active = state.front, compact = true)
                VmButton("Traseira", onClick = { onFront(false) }, enabled = settingsEnabled && !state.cameraLocked, active = !state.front, compact = true)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 9:16 preview width, bounded by the viewport width and by the height left over for it
            val todayProgress = (fontScale - 1f).coerceAtLeast(0f)
            // Adds 200 dp per unit of font scale above 1, so fontScale 1.5 gives 600 dp and scales
            // below 1 give 500 dp. This amount is subtracted from the viewport height; it is not
            // the box's own height.
            val previewHeight = 500.dp + todayProgress * 200.dp
            val previewMaxWidth = 100.dp
            val previewMaxHeight = 142.dp
            // For example, a 400 dp wide viewport gives 160 dp, clamped to 142 dp.
            val previewComfortablePortraitWidth = (viewportWidth * .4f).coerceIn(previewMaxWidth, previewMaxHeight)
            // The 178 dp floor keeps a minimum on short screens or with large fonts.
            val previewComfortableFittingHeight = (viewportHeight - previewHeight).coerceAtLeast(178.dp)
            // With fontScale 1 and an 800 dp viewport, the 300 dp left allows 168.75 dp, so 142 dp
            // wins. With fontScale 1.5 and a 700 dp viewport, the floored 178 dp gives about 100.1
            // dp.
            val previewWidth = minOf(previewComfortablePortraitWidth, (previewComfortableFittingHeight * 9f) / 16f)
            // aspectRatio derives the height from the width, so previewWidth alone fixes the box
            // size.
            Box(Modifier
                .width(previewWidth)
                .aspectRatio(9f / 16f)
                .clip(RoundedCornerShape(15.dp))
                .background(Color(0xff192529)),
                contentAlignment = Alignment.TopStart) {
                preview(Modifier.fillMaxSize())
                // The placeholder shares the box background, so it fully hides the preview until
                // recording starts.
                if (!state.recording) {
                    Column(Modifier
                        .fillMaxSize()
                        .background(Color(0xff192529)),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp), Color(0xffb9cdcf))
                        Spacer(Modifier.height(8.dp))
                        VmText("Aparece ao gravar", 10, Color(0xffdae5e6))
                    }
                }
                // Declared last, so it draws above both the preview and the placeholder.
                VmText("9:16", 10, Color(0xffdae5e6), modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp))
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This local shadows the class property state, which is why later lines qualify it
                // with this@VmPlateColumnContent. Any other status shows "Em espera".
                val state = when (status) {
                    VideoMaxUiRulesR370.Status.RECORDING -> "Gravando"
                    VideoMaxUiRulesR370.Status.PREPARING -> "Preparando"
                    VideoMaxUiRulesR370.Status.AUTHORIZING -> "Autorize a câmera"
                    else -> "Em espera"
                }
                VmText(state, 15, MaterialTheme.colorScheme.onSurface, FontWeight.Bold)
                VmText(if (this@VmPlateColumnContent.state.active) this@VmPlateColumnContent.state.runtimeStatus else "Câmera desligada", 10, muted)
                Spacer(Modifier.height(5.dp))
                ReadableAmountR349(clock, style = MaterialTheme.typography.titleLarge.copy(fontSize = 23.sp), fontWeight = FontWeight.SemiBold )
                VmText("TEMPO GRAVADO", 9, muted)
                Spacer(Modifier.height(5.dp))
                VmFact(Icons.Outlined.PhotoCamera, if (this@VmPlateColumnContent.state.front) "Frontal" else "Traseira", muted)
                VmFact(if (this@VmPlateColumnContent.state.sound) Icons.Outlined.Mic else Icons.Outlined.MicOff, if (this@VmPlateColumnContent.state.sound) "Com áudio" else "Sem áudio", muted)
                // This label is fixed and does not depend on state.
                VmFact(Icons.Outlined.Storage, "No celular", muted)
            }
        }
    }
}
