/*
 * Renders premium markers and works out the home screen's premium status. PremiumLabel appends a
 * star to its content and merges both into one accessibility node with a translated state
 * description. rememberPremiumHomeState checks an AccessPolicy again once per second and passes
 * the ticked time to PremiumRemainingRules for days left and lifetime.
 */
package br.com.calvizo.app

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable internal fun PremiumStar() {
    Icon(
        imageVector = Icons.Filled.Star,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = Color(0xFFFFC400),
    )
}

@Composable
internal fun PremiumLabel(
    premium: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Non-premium content is drawn as is, with no star and no added semantics.
    if (!premium) { content(); return }
    val description = UiStrings.translate("Recurso Premium", LocalAppLanguage.current)
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            stateDescription = description
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        content()
        PremiumStar()
    }
}

@Composable
internal fun rememberPremiumHomeState(access: AccessPolicy?, now: Long): PremiumHomeState {
    if (access == null || !access.allows("premium", now)) return PremiumHomeState(false)
    // Keyed on user and check time, so a new policy resets the ticker to the caller's now. The
    // caller's now must use the same clock as SystemClock.elapsedRealtime, which the loop writes.
    val ticker = remember(access.userId, access.checkedAt) { mutableLongStateOf(now) }
    LaunchedEffect(access.userId, access.checkedAt) {
        // The loop runs until the effect leaves composition or its keys change. Each write
        // triggers recomposition of this function.
        while (true) {
            ticker.longValue = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    val effectiveNow = ticker.longValue
    // Checked again with the ticked time, so premium that expires while on screen switches to
    // inactive.
    if (!access.allows("premium", effectiveNow)) return PremiumHomeState(false)
    return PremiumHomeState(
        active = true,
        daysRemaining = PremiumRemainingRules.days(access, effectiveNow),
        lifetime = PremiumRemainingRules.lifetime(access, effectiveNow),
    )
}
