/*
 * Turns text entered for a private trip into a priced charge, feeds that charge into the financial
 * calculation and renders it as a quote or receipt. calculate parses and rounds the amounts into a
 * PrivateTripCharge. financialResult and document both take that charge, so calculate must succeed
 * first. Any field that fails to parse makes the public calculations return null instead of
 * throwing.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode

object PrivateTripChargeRules {
    /**
     * Blank expenses count as zero, but unparseable minutes or expenses make the result null. The
     * charge's distance and final amount are handed on to PrivateTripRules.calculate.
     */
    fun financialResult(
        charge: PrivateTripCharge,
        criteria: DriverCriteria,
        minutes: String,
        actualExpenses: String
    ): PrivateTripResult? {
        val time = PrivateTripRules.number(minutes) ?: return null
        val expenses = PrivateTripRules.number(actualExpenses.ifBlank { "0" }) ?: return null
        return PrivateTripRules.calculate(
            PrivateTripInput(
                charge.km,
                0.0,
                false,
                time,
                0.0,
                extras = expenses
            ),
            criteria,
            charge.finalAmount
        )
    }

    /**
     * Accepts only digits with at most one "." or "," decimal part, so signs, exponents, spaces
     * inside the number and thousands separators are rejected. "12,5" becomes 12.5.
     */
    private fun calculateDecimal(text: String): BigDecimal? {
        val value = text.trim()
        if (!value.matches(Regex("[0-9]+([.,][0-9]+)?"))) return null
        return runCatching { BigDecimal(value.replace(',', '.')) }.getOrNull()
    }

    /**
     * Example: km "12,5" and rate "2.40" give 30.00; blank tolls give 0.00; extras "3.456" give
     * 3.46. The suggested total is then 33.46.
     */
    fun calculate(
        km: String,
        rate: String,
        tolls: String,
        extras: String,
        override: String
    ): PrivateTripCharge? {
        val distance = calculateDecimal(km) ?: return null
        val price = calculateDecimal(rate) ?: return null
        // Only tolls and extras may be blank. A blank distance or rate fails parsing.
        val toll = calculateDecimal(tolls.ifBlank { "0" }) ?: return null
        val extra = calculateDecimal(extras.ifBlank { "0" }) ?: return null
        // A zero distance or rate is refused, while zero tolls or extras are allowed.
        if (distance.signum() <= 0 || price.signum() <= 0) return null
        // The product is rounded to cents before it is summed, so the suggested total is a sum of
        // already-rounded parts.
        val distanceAmount = (distance * price).setScale(2, RoundingMode.HALF_UP)
        val fees = toll.setScale(2, RoundingMode.HALF_UP)
        val additionalCosts = extra.setScale(2, RoundingMode.HALF_UP)
        val suggested = distanceAmount + fees + additionalCosts
        // A non-blank override that fails to parse rejects the whole charge rather than falling
        // back to the suggestion.
        val final = if (override.isBlank()) {
            suggested
        } else {
            (calculateDecimal(override) ?: return null).setScale(2, RoundingMode.HALF_UP)
        }
        val values = listOf(distance, price, distanceAmount, fees, additionalCosts, suggested, final)
            .map { it.toDouble() }
        // Very large decimals become infinite when converted to Double, so such input yields null
        // here.
        if (values.any { it.isInfinite() || it.isNaN() || it < 0.0 }) return null
        // compareTo ignores scale, so the charge is marked adjusted only when the override differs
        // in value. An override of "40" against 33.46 is adjusted.
        return PrivateTripCharge(
            distance.toDouble(),
            price.toDouble(),
            distanceAmount.toDouble(),
            fees.toDouble(),
            additionalCosts.toDouble(),
            suggested.toDouble(),
            final.toDouble(),
            final.compareTo(suggested) != 0
        )
    }

    /**
     * Blank text fields are left out, but every amount line is always printed. The title and
     * closing note depend on received.
     */
    fun document(
        reference: String,
        service: String,
        customer: String,
        customerContact: String,
        driver: String,
        driverContact: String,
        value: PrivateTripCharge,
        received: Boolean,
        issuedAt: String,
        language: String = "pt"
    ): String = buildString {
        val pt = if (received) "RECIBO · VIAGEM PARTICULAR" else "ORÇAMENTO · VIAGEM PARTICULAR"
        val en = if (received) "RECEIPT · PRIVATE TRIP" else "QUOTE · PRIVATE TRIP"
        appendLine(localized(language, pt, en))
        appendLine("DriveMax · Ref. $reference")
        appendField(localized(language, "Emissão", "Issued"), issuedAt)
        appendField(localized(language, "Serviço ou trajeto", "Service or route"), service)
        appendField(localized(language, "Cliente", "Customer"), customer)
        appendField(localized(language, "Contato do cliente", "Customer contact"), customerContact)
        appendField(localized(language, "Motorista", "Driver"), driver)
        appendField(localized(language, "Contato do motorista", "Driver contact"), driverContact)
        appendLine("${localized(language, "Percurso total", "Total distance")}: ${DisplayAmounts.distance(value.km, 2)}")
        appendLine("${localized(language, "Valor por km", "Price per km")}: ${DisplayAmounts.money(value.rate)}")
        appendLine("${localized(language, "Percurso", "Distance charge")}: ${DisplayAmounts.money(value.distanceAmount)}")
        appendLine("${localized(language, "Pedágios", "Tolls")}: ${DisplayAmounts.money(value.tolls)}")
        appendLine("${localized(language, "Outros adicionais", "Other extras")}: ${DisplayAmounts.money(value.extras)}")
        appendLine("${localized(language, "Sugestão calculada", "Calculated suggestion")}: ${DisplayAmounts.money(value.suggested)}")
        // The difference is final minus suggested, so it shows as negative when the driver lowered
        // the price. For the example above it is 6.54.
        if (value.adjusted) {
            appendLine(
                "${localized(language, "Ajuste informado pelo motorista", "Adjustment entered by the driver")}: " +
                    "${DisplayAmounts.money(value.finalAmount - value.suggested)}"
            )
        }
        appendLine("${localized(language, "Valor total", "Total amount")}: ${DisplayAmounts.money(value.finalAmount)}")
        appendLine(
            if (received) {
                localized(
                    language,
                    "Recebimento declarado pelo motorista. Este documento não confirma transação bancária e não substitui documento fiscal.",
                    "Receipt of payment declared by the driver. This document does not confirm a bank transaction and does not replace a tax document."
                )
            } else {
                localized(
                    language,
                    "Sugestão de cobrança sujeita ao acordo entre cliente e motorista. Este orçamento não comprova pagamento.",
                    "Suggested charge subject to agreement between the customer and driver. This quote is not proof of payment."
                )
            }
        )
    }

    /**
     * Only the exact string "en" selects English. Any other value, including "EN", gives
     * Portuguese.
     */
    private fun localized(language: String, pt: String, en: String): String {
        return if (language == "en") en else pt
    }

    /**
     * Runs of line breaks are collapsed into a single space and the value is cut to 300
     * characters, so each field stays on one line.
     */
    private fun StringBuilder.appendField(label: String, value: String) {
        val text = value.trim()
        if (text.isNotBlank()) {
            appendLine("$label: ${text.replace(Regex("[\\r\\n]+"), " ").take(300)}")
        }
    }
}
