/*
 * Renders the Google Play purchase panel for one Premium plan length, reading the shared billing
 * state from PlayBillingRuntime.state on each composition. While the panel is in composition, it
 * marks the window secure and hides overlay windows. The pay button is enabled only when the
 * checkout is enabled, the legal terms are accepted, an activity exists and exactly one offer
 * matches the plan length. PlayBillingRuntime.buy receives a visibility check so that it can
 * confirm later that the panel is still resumed. Refresh and restore go to the same runtime, and
 * its notice text is also passed to the purchase history as a refresh signal.
 */
package br.com.calvizo.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * months chooses the offer to sell, compact replaces the whole panel with a short box linking to
 * payment details, and a null onDetails makes that link button do nothing.
 */
@Composable
fun PlayBillingPanel(
    auth: AuthRepository,
    months: Int,
    compact: Boolean = false,
    onDetails: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val playState = PlayBillingRuntime.state
    val checkout = playState.context
    // singleOrNull gives null for zero matches and also for several, so two offers with months ==
    // 12 hide the price card and disable the pay button.
    val offer = playState.offers.singleOrNull { it.plan.months == months }
    // The effect sets this true and onDispose sets it false, so purchasePresentationVisible
    // reports false once the panel leaves composition.
    var frameVisible by remember { mutableStateOf(true) }
    var legalVisible by remember { mutableStateOf(false) }

    // Block screenshots and overlay windows while the payment panel is shown.
    DisposableEffect(activity) {
        // The effect is keyed on activity, so a new activity instance first runs the old onDispose
        // and then sets the flags again on the new window.
        frameVisible = true
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setHideOverlayWindows exists only from API 31 (S), so older devices get FLAG_SECURE
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity?.window?.setHideOverlayWindows(true)
        }
        // Clearing the flags here keeps other screens of the same window from staying secure after
        // the panel is gone.
        onDispose {
            frameVisible = false
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity?.window?.setHideOverlayWindows(false)
            }
        }
    }

    // The purchase flow may only be presented while this panel is in the resumed foreground.
    fun purchasePresentationVisible(): Boolean =
        activity != null &&
            frameVisible &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            (activity as? LifecycleOwner)
                ?.lifecycle
                ?.currentState
                ?.isAtLeast(Lifecycle.State.RESUMED) == true

    // The effect above has already run at this point, so the compact form also marks the window
    // secure.
    if (compact) {
        LearnMoreBox(
            topic = "meus pagamentos Google Play",
            englishTopic = "my Google Play payments"
        ) {
            Text(
                "Consulte suas compras e a validade do Premium.",
                style = MaterialTheme.typography.bodySmall
            )
            DriveMaxOutlinedButton(
                onClick = { onDetails?.invoke() }
            ) {
                Text("📄 Ver meus pagamentos")
            }
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Pagamento pelo Google Play", style = MaterialTheme.typography.titleMedium)
        if (playState.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (offer != null) {
            AluminiumCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    PremiumLabel {
                        Text(
                            "Premium por $months meses",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    DisplayAmountLine(
                        offer.price,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        "Pagamento por período, sem renovação automática.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // The toggle for the required documents appears only while a checkout exists and its terms
        // are not yet accepted, and it disappears once they are.
        if (checkout != null && !checkout.legalAccepted) {
            DriveMaxOutlinedButton(
                onClick = { legalVisible = !legalVisible }
            ) {
                Text("Documentos obrigatórios")
            }
            if (legalVisible) {
                LegalDocumentsPanel(auth)
            }
        }

        val legalReady = checkout?.legalAccepted == true
        // A null checkout makes both ready flags false, so the button stays disabled until the
        // runtime delivers a checkout.
        val billingReady = checkout?.enabled == true && activity != null && offer != null
        DriveMaxButton(
            onClick = {
                if (activity != null && offer != null) {
                    // The null checks are repeated inside the lambda so that activity and offer
                    // are smart-cast, and the function reference lets the runtime call the
                    // visibility check again at the time it presents the purchase flow.
                    PlayBillingRuntime.buy(activity, offer, ::purchasePresentationVisible)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !playState.busy && billingReady && legalReady
        ) {
            Text("Pagar com Google Play")
        }
        val premiumServerExpiry = checkout?.otherBenefitEndsAt
        // The expiry comparison uses the server clock rather than the device clock: an expiry of
        // 10:00Z against a serverTime of 09:00Z in epoch millis counts as active. Instant.parse
        // needs an ISO-8601 instant and throws on any other format.
        val premiumExpiryActive =
            checkout != null &&
                premiumServerExpiry != null &&
                Instant.parse(premiumServerExpiry).toEpochMilli() > checkout.serverTime
        // Only the first matching branch is shown, so a future expiry takes precedence over
        // otherBenefitActive, which in turn takes precedence over the disabled notice; when no
        // branch matches, nothing is shown.
        when {
            premiumExpiryActive -> {
                // The server instant is shown in the device's time zone, so 2030-01-01T12:00:00Z
                // appears as 01/01/2030 09:00 in UTC-3.
                val expiry = Instant.parse(premiumServerExpiry)
                    .atZone(ZoneId.systemDefault())
                    .format(
                        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                    )
                // Only the language code "en" selects English, and every other value falls back to
                // Portuguese.
                Text(
                    if (LocalAppLanguage.current == "en") {
                        "Your current Premium is valid until $expiry. A new Google Play purchase becomes available after that."
                    } else {
                        "Seu Premium atual vale até $expiry. A nova compra Google Play será liberada após esse prazo."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            checkout?.otherBenefitActive == true -> {
                Text(
                    if (LocalAppLanguage.current == "en") {
                        "Premium is already available on this account."
                    } else {
                        "O Premium já está disponível nesta conta."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            checkout != null && !checkout.enabled -> {
                Text(
                    "A contratação está temporariamente indisponível.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both actions are disabled while the runtime is busy, just like the pay button, so no
            // second billing call starts during one in progress.
            DriveMaxOutlinedButton(
                onClick = { PlayBillingRuntime.refresh() },
                enabled = !playState.busy,
                modifier = Modifier.weight(1f)
            ) {
                Text("Atualizar")
            }
            DriveMaxOutlinedButton(
                onClick = { PlayBillingRuntime.restore() },
                enabled = !playState.busy,
                modifier = Modifier.weight(1f)
            ) {
                Text("Restaurar")
            }
        }

        // A blank notice or error is treated as having no message, and no text is shown for it.
        if (playState.notice.isNotBlank()) {
            Text(playState.notice, style = MaterialTheme.typography.bodySmall)
        }
        if (playState.error.isNotBlank()) {
            Text(
                playState.error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        // The notice text is passed as refreshSignal, so each new notice string gives the history
        // panel a changed value. The same userId goes to both owner and userId.
        PlayPurchaseHistoryPanel(
            auth = auth,
            owner = EffectiveAccessRuntime.current().userId,
            userId = EffectiveAccessRuntime.current().userId,
            refreshSignal = playState.notice
        )

        LearnMoreBox(
            topic = "compra e validade",
            englishTopic = "purchase and validity"
        ) {
            Text(
                "A compra pelo Google Play libera o Premium pelo período escolhido, sem renovação automática.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
