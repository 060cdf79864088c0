package br.com.calvizo.app

import java.net.URLEncoder

/**
 * A route's cost from its distance and the driver's cost per km, plus tolls; the fuel share is
 * estimated apart when consumption and litre price are both given.
 */
object RouteCostRules {
    data class Estimate(
        val distanceKm: Double,
        val minutes: Double?,
        val fuelCost: Double?,
        val tolls: Double,
        val totalCost: Double,
        val costPerKm: Double,
    ) {
        val needsConsumptionOrPrice: Boolean get() = fuelCost == null
    }

    /** "12,5", "12.5" and "1.234,50" read as numbers; anything else, or a non-finite value, is null. */
    fun decimal(text: String): Double? {
        val value = text.trim().replace(" ", "")
        val normalized = if (value.contains(',')) value.replace(".", "").replace(',', '.') else value
        return normalized.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    fun estimate(
        distanceKm: Double,
        minutes: Double?,
        costPerKm: Double,
        tolls: Double?,
        kmPerLiter: Double?,
        fuelPricePerLiter: Double?,
    ): Estimate {
        require(distanceKm.isFinite() && distanceKm > 0.0) { "Informe a distância em km." }
        require(costPerKm.isFinite() && costPerKm > 0.0) { "Defina seu custo por KM em Configurações antes de calcular" }
        require(minutes == null || minutes.isFinite() && minutes >= 0.0) { "Revise o tempo em minutos." }
        val tollCost = tolls ?: 0.0
        require(tollCost.isFinite() && tollCost >= 0.0) { "Revise os pedágios." }
        require(kmPerLiter == null || kmPerLiter.isFinite() && kmPerLiter > 0.0) { "Revise o consumo em km/l." }
        require(fuelPricePerLiter == null || fuelPricePerLiter.isFinite() && fuelPricePerLiter >= 0.0) { "Revise o preço do litro." }
        val fuel = if (kmPerLiter != null && fuelPricePerLiter != null) distanceKm / kmPerLiter * fuelPricePerLiter else null
        val total = distanceKm * costPerKm + tollCost
        return Estimate(distanceKm, minutes, fuel, tollCost, total, total / distanceKm)
    }

    /** A Maps directions link from origin to destination (both required). */
    fun directionsUrl(origin: String, destination: String): String {
        val from = origin.trim()
        val to = destination.trim()
        require(from.isNotEmpty() && to.isNotEmpty()) { "Informe a origem e o destino para abrir a navegação." }
        return "https://www.google.com/maps/dir/?api=1&origin=${URLEncoder.encode(from, "UTF-8")}" +
            "&destination=${URLEncoder.encode(to, "UTF-8")}&travelmode=driving"
    }
}
