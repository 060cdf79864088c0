/*
 * Builds the Compose screens for subscription plans. When
 * DistributionPolicy.externalCheckoutAllowed is true, SubscriptionPlansPanel hands the whole
 * screen to PaymentPanel and stops there. Otherwise it stacks a heading, the subscription status,
 * the commercial cards, a Premium card, a compact PaymentPanel and an account button. The chosen
 * period lives with the caller: selectedMonths flows down and onSelectMonths reports a new choice,
 * which PaymentPeriodChoices turns into a list of radio-style options. SubscriptionDisclosure and
 * PagedPlanBenefits keep only local UI state, namely an expanded flag and a page index.
 */
package br.com.calvizo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun SubscriptionPlansPanel(
    authRepository: AuthRepository,
    selectedMonths: Int,
    onSelectMonths: (Int) -> Unit,
    onAccount: () -> Unit,
    onPayment: () -> Unit,
    onCommercialNavigate: (String) -> Unit,
    access: AccessPolicy = EffectiveAccessRuntime.current(),
    checkoutOpener: PaymentCheckoutOpener? = null,
) {
    // In checkout mode the function returns right after PaymentPanel, so nothing below is
    // composed. onAccount becomes the success callback, and a free-beta success navigates to
    // "support".
    if (DistributionPolicy.externalCheckoutAllowed) {
        PaymentPanel(
            authRepository = authRepository,
            selectedMonths = selectedMonths,
            onSelectMonths = onSelectMonths,
            onSuccess = onAccount,
            checkoutOpener = checkoutOpener,
            onFreeBetaSuccess = { onCommercialNavigate("support") },
        )
        return
    }
    // The flag is true only for the exact code "en". Any other language value gets the Portuguese
    // text from localized.
    val english = LocalAppLanguage.current == "en"
    Text(
        text = localized(english, "Planos e assinaturas", "Plans and subscriptions"),
        style = MaterialTheme.typography.headlineSmall,
    )
    // Renewing from the status section calls onPayment, the same callback the Continue button and
    // the compact panel's onChoosePlan use. All three entry points therefore lead to the same
    // payment step.
    SubscriptionStatusSection(
        auth = authRepository,
        access = access,
        onRenewPlan = onPayment,
    )
    PublishedCommercialCards(onNavigate = onCommercialNavigate)
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PremiumLabel {
                Text("Premium")
            }
            if (DistributionPolicy.externalCheckoutAllowed) {
                if (!DistributionPolicy.externalCheckoutAllowed) {
                    PaymentPeriodChoices(selectedMonths = selectedMonths, onSelectMonths = onSelectMonths)
                } else {
                    Text(
                        text = localized(
                            english,
                            "Escolha o período e a forma de pagamento na próxima tela.",
                            "Choose your period and payment method on the next screen."
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (DistributionPolicy.externalCheckoutAllowed && CommercialRuntime.published == null) {
                    Text(
                        text = localized(
                            english,
                            "Preços de referência. Confira o valor antes de pagar.",
                            "Reference prices. Check the amount before paying."
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Continue does not pass selectedMonths itself. The period stays with the caller, who
            // reads it when handling onPayment.
            DriveMaxButton(
                onClick = onPayment,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(localized(english, "Continuar", "Continue"))
            }
        }
    }
    // The compact panel gets the current selectedMonths but no onSelectMonths, so it cannot change
    // the selection.
    PaymentPanel(
        authRepository = authRepository,
        selectedMonths = selectedMonths,
        compact = true,
        onChoosePlan = onPayment,
    )
    DriveMaxOutlinedButton(
        onClick = onAccount,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(localized(english, "Acessar minha conta", "Open my account"))
    }
}

/**
 * selectedMonths is nullable. Null equals no option's months, so no option is highlighted. With
 * enabled false, every option ignores clicks.
 */
@Composable
fun PaymentPeriodChoices(
    selectedMonths: Int?,
    onSelectMonths: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val english = LocalAppLanguage.current == "en"
    SubscriptionOffer.premiumOptions.forEach { option ->
        val selected = selectedMonths == option.months
        // A selected option gets the primaryContainer fill and a 2dp primary border. The others
        // get the surface fill and a 1dp outlineVariant border.
        Surface(
            onClick = { onSelectMonths(option.months) },
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // The RadioButton role and the selected flag let accessibility services
                    // announce each option as one choice in a group, along with its current state.
                    role = Role.RadioButton
                    this.selected = selected
                },
            shape = MaterialTheme.shapes.medium,
            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
            ),
        ) {
            // PaymentPeriodChoiceContent returns a composable that is invoked with this
            // BoxWithConstraints scope as its receiver, so it can read the measured constraints.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(10.dp)) { PaymentPeriodChoiceContent(option, english, selected)(this) }
        }
    }
}

@Composable
fun SubscriptionDisclosure(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The expanded state comes from rememberCollapsedMenu, keyed by title, and is read and written
    // through delegation. Clicking the menu flips it.
    var expanded by rememberCollapsedMenu(title)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        RefinedMenu(
            label = title,
            icon = Icons.Outlined.Info,
            expanded = expanded,
            selected = expanded,
            onClick = { expanded = !expanded },
        )
        // The caller's content is composed only while expanded is true. Collapsing removes it from
        // composition rather than just hiding it.
        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

@Composable
private fun PagedPlanBenefits(premium: Boolean, english: Boolean) {
    val benefits = PlanBenefits.descriptions(premium, english)
    // Keying remember on premium resets the page to 0 whenever premium changes. That keeps the
    // index from carrying over to the other plan's benefit list.
    var index by remember(premium) { mutableIntStateOf(0) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (premium) { PremiumStar(); Spacer(Modifier.width(6.dp)) }
        Text(
            text = benefits[index],
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // Each button is disabled at its end of the list. With three benefits, index 0 shows "1/3"
        // and disables "<", and index 2 shows "3/3" and disables ">".
        TextButton(onClick = { index -= 1 }, enabled = index > 0) { Text("<") }
        Text("${index + 1}/${benefits.size}")
        TextButton(onClick = { index += 1 }, enabled = index < benefits.lastIndex) { Text(">") }
    }
}
