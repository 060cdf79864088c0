/*
 * Turns trip inputs into a priced result, and turns that result into the text of a quote or a
 * receipt. calculate checks its inputs and adds the pickup, ride and optional empty-return legs
 * into total km and minutes. It takes cost from one of two sources: a flat per-km rate from the
 * criteria, or a cost basis that splits a fixed monthly cost over worked hours and adds a variable
 * per-km cost. It prices the trip at the highest of the km floor, the hour floor and cost, then
 * adds tolls and extras. Any invalid, negative or non-finite value makes it return null instead of
 * a result; document then prints that result line by line.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object PrivateTripRules {

    fun number(text: String): Double? {
        val raw = text.trim()
        // Only digits with one optional decimal part, using a dot or a comma, are accepted. Signs,
        // exponents, thousands separators and blank text give null, while "12,5" gives 12.5.
        if (!Regex("[0-9]+([.,][0-9]+)?").matches(raw)) return null
        return raw.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /**
     * BigDecimal.valueOf goes through the double's decimal text, so 2.345 rounds HALF_UP to 2.35.
     */
    private fun money(value: Double): Double =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    fun calculate(
        input: PrivateTripInput,
        criteria: DriverCriteria,
        finalPrice: Double? = null,
        costBasis: PrivateTripCostBasis? = null
    ): PrivateTripResult? {
        // A given cost basis must be valid, and without one the criteria must have a configured
        // cost; failing either returns null.
        if (costBasis != null && !costBasis.isValid) return null
        if (costBasis == null && !criteria.costConfigured) return null
        // Missing return values are checked as the fallbacks used later, and costPerKm is checked
        // only when it is used. A null finalPrice is checked as 0.
        listOf(
            input.rideKm,
            input.pickupKm,
            input.outwardMinutes,
            input.waitingMinutes,
            input.returnMinutes ?: input.outwardMinutes,
            input.returnKm ?: input.rideKm,
            input.tolls,
            input.extras,
            if (costBasis == null) criteria.costPerKm else 0.0,
            criteria.minKm,
            criteria.minHour,
            finalPrice ?: 0.0
        ).let { values -> if (values.any { !it.isFinite() || it < 0.0 }) return null }
        // Ride distance and outward time must be positive, while pickup, waiting and return may be
        // zero.
        if (input.rideKm <= 0.0 || input.outwardMinutes <= 0.0) return null

        // The return leg counts only when emptyReturn is set, and otherwise stays null so document
        // prints no return lines.
        val returnKm = if (input.emptyReturn) input.returnKm ?: input.rideKm else null
        val returnMinutes =
            if (input.emptyReturn) input.returnMinutes ?: input.outwardMinutes else null
        val km = input.pickupKm + input.rideKm + (returnKm ?: 0.0)
        val minutes = input.outwardMinutes + input.waitingMinutes + (returnMinutes ?: 0.0)
        // The cost basis turns the fixed cost into an hourly rate applied to total hours. Example:
        // 3000 over 150 h is 20/h; 90 min gives 30, and 40 km at 0.5 adds 20, so cost is 50.
        val cost = if (costBasis == null) {
            criteria.costPerKm * km
        } else {
            (costBasis.fixedPerMonth / costBasis.workedHoursPerMonth * (minutes / 60.0)) +
                (costBasis.variablePerKm * km)
        }
        val extras = input.tolls + input.extras
        // Example: 40 km × 2 = 80, 1.5 h × 60 = 90 and cost 50, so max is 90; extras of 10 give
        // 100.
        val suggested = maxOf(
            km * criteria.minKm,
            minutes / 60.0 * criteria.minHour,
            cost
        ) + extras
        // Sums of finite values can still overflow to infinity, so they are checked again here.
        listOf(km, minutes, cost, extras, suggested).let { values ->
            if (values.any { !it.isFinite() }) return null
        }
        // km and minutes are the divisors of the per-km and per-hour rates below.
        if (km <= 0.0 || minutes <= 0.0) return null

        // A given final price replaces the suggestion. Profit comes from the rounded figures, so
        // it matches the printed amounts, and it can be negative when the price is below cost plus
        // extras.
        val total = money(finalPrice ?: suggested)
        val moneyCost = money(cost)
        val moneyExtras = money(extras)
        val netProfit = money(total - moneyCost - moneyExtras)
        listOf(
            total / km,
            total / minutes * 60.0,
            netProfit / km,
            netProfit / minutes * 60.0
        ).let { values -> if (values.any { !it.isFinite() }) return null }

        return PrivateTripResult(
            totalKm = km,
            totalMinutes = minutes,
            operatingCost = moneyCost,
            extraCost = moneyExtras,
            suggestedPrice = money(suggested),
            finalPrice = total,
            estimatedProfit = netProfit,
            grossPerKm = total / km,
            grossPerHour = total / minutes * 60.0,
            netPerKm = netProfit / km,
            netPerHour = netProfit / minutes * 60.0,
            returnDistanceKm = returnKm,
            returnDurationMinutes = returnMinutes,
            returnDistanceEstimated = input.emptyReturn && input.returnKm == null,
            returnTimeEstimated = input.emptyReturn && input.returnMinutes == null,
            costReferenceMonth = costBasis?.referenceMonth
        )
    }

    /**
     * The decimal separator is always a comma with two places, so 12.5 becomes "12,50".
     */
    fun decimal(value: Double): String = String.format(Locale("pt", "BR"), "%.2f", value)

    fun document(
        id: String,
        service: String,
        result: PrivateTripResult,
        received: Boolean,
        issuedAt: String,
        customer: String = "",
        driver: String = ""
    ): String = buildString {
        // received picks both the receipt or quote heading and the closing disclaimer.
        appendLine(if (received) "RECIBO · VIAGEM PARTICULAR" else "ORÇAMENTO · VIAGEM PARTICULAR")
        appendLine("DriveMax · Ref. $id")
        appendLine("Emissão: $issuedAt")
        // The service text is trimmed and cut to 300 characters but keeps its line breaks.
        // Customer and driver names have runs of line breaks collapsed to one space and are cut to
        // 120 characters.
        service.trim().takeIf(String::isNotEmpty)?.let {
            appendLine("Serviço: ${it.take(300)}")
        }
        customer.trim().takeIf(String::isNotEmpty)?.let {
            appendLine("Cliente: ${it.replace(Regex("[\\r\\n]+"), " ").take(120)}")
        }
        driver.trim().takeIf(String::isNotEmpty)?.let {
            appendLine("Motorista: ${it.replace(Regex("[\\r\\n]+"), " ").take(120)}")
        }
        appendLine("Distância operacional estimada: ${DisplayAmounts.distance(result.totalKm, 2)}")
        appendLine("Duração operacional estimada: ${decimal(result.totalMinutes)} min")
        result.returnDistanceKm?.let {
            appendLine(
                "Retorno vazio considerado: ${DisplayAmounts.distance(it, 2)} · " +
                    (if (result.returnDistanceEstimated) {
                        "estimativa igual à distância da viagem"
                    } else "distância informada pelo motorista") + "."
            )
        }
        result.returnDurationMinutes?.let {
            appendLine(
                "Tempo de retorno considerado: ${decimal(it)} min · " +
                    (if (result.returnTimeEstimated) {
                        "estimativa igual ao tempo de busca + viagem"
                    } else "tempo informado pelo motorista") + "."
            )
        }
        // The reference month is printed only when it passes validPrivateTripReferenceMonth.
        result.costReferenceMonth
            ?.takeIf(::validPrivateTripReferenceMonth)
            ?.let {
                appendLine(
                    "Referência de planejamento: $it, conforme base informada pelo motorista. " +
                        "Não é atualização automática do contrato."
                )
            }
        appendLine("Valor total: ${DisplayAmounts.money(result.finalPrice)}")
        appendLine(
            if (received) {
                "Recebimento declarado pelo motorista. Este documento não confirma transação bancária " +
                    "e não substitui documento fiscal."
            } else {
                "Estimativa sujeita à confirmação entre passageiro e motorista. " +
                    "Este documento não comprova pagamento."
            }
        )
    }
}
