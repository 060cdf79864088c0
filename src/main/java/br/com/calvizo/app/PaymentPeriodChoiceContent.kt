/*
 * Draws one selectable subscription period as a choice row. The private class holds the option, a
 * language flag and whether the option is chosen, and its invoke draws into a
 * BoxWithConstraintsScope supplied by the caller. It first works out a title and a price string,
 * then lays them out either stacked or in a single row, depending on the available width and the
 * font scale. All visible text goes through choosePaymentText, and the title is drawn by
 * PaymentPeriodTitle.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.RadioButton

internal class PaymentPeriodChoiceContent(
    private val option: SubscriptionOption,
    private val english: Boolean,
    private val chosen: Boolean
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The content stacks when the box is narrower than 260 dp or the font scale is above 1.25.
        // For example, a font scale of 1.3 stacks even at 400 dp.
        val stackedLayout =
            scope.maxWidth < 260.dp || LocalDensity.current.fontScale > 1.25f
        // Any month count other than 1 or 6 gets the 12-month label.
        val title = when (option.months) {
            1 -> choosePaymentText(english, "Mensal", "Monthly")
            6 -> choosePaymentText(english, "6 meses", "6 months")
            else -> choosePaymentText(english, "12 meses", "12 months")
        }
        // When external checkout is not allowed, the price comes from the Play Billing offer whose
        // plan id matches this option. singleOrNull gives null for zero or for several matches,
        // and the row then shows a dash. Otherwise the amount in cents is formatted by
        // AdminRules.money.
        val googlePrice = if (!DistributionPolicy.externalCheckoutAllowed) {
            PlayBillingRuntime.state.offers.singleOrNull { it.plan.id == option.id }?.price
                ?: "—"
        } else {
            AdminRules.money(CommercialRuntime.cents(option.id, option.amountCents).toLong())
        }
        if (stackedLayout) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With onClick set to null, the button only shows whether the option is chosen
                    // and does not handle taps itself.
                    RadioButton(selected = chosen, onClick = null)
                    PremiumLabel {
                        PaymentPeriodTitle(title = title)
                    }
                }
                DisplayAmountLine(
                    value = googlePrice,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                // The month word is singular only when months equals 1, so 1 gives "1 month of
                // access" and 6 gives "6 months of access".
                Text(
                    text = choosePaymentText(
                        english,
                        "${option.months} ${if (option.months == 1) "mês" else "meses"} de acesso",
                        "${option.months} ${if (option.months == 1) "month" else "months"} of access"
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // The wide layout is a radio button, then a column weighted to take the remaining
            // width, then the price at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                RadioButton(selected = chosen, onClick = null)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PremiumLabel {
                        PaymentPeriodTitle(title = title)
                    }
                    Text(
                        text = choosePaymentText(
                            english,
                            "${option.months} ${if (option.months == 1) "mês" else "meses"} de acesso",
                            "${option.months} ${if (option.months == 1) "month" else "months"} of access"
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // softWrap false and maxLines 1 keep the price on one line, so the weighted column
                // gives up the space when the row is tight.
                Text(
                    text = googlePrice,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

// Picks the English or the Portuguese text.
private fun choosePaymentText(english: Boolean, portuguese: String, englishText: String): String =
    if (english) englishText else portuguese

/**
 * Draws the bold titleMedium title that both layouts place inside PremiumLabel.
 */
@Composable
private fun PaymentPeriodTitle(title: String) {
    Text(
        text = title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}
