/*
 * Pairs a report cell's display text with an optional numeric value and a kind, so one value can
 * be shown in pt-BR formatting and still carry a number. Companion factories build each kind; a
 * null input gives the placeholder text with no number and kind TEXT.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

data class ReportValueR363(
    val text: String,
    val number: Double? = null,
    val kind: ReportValueKindR363 = ReportValueKindR363.TEXT
) {
    /**
     * Rejects NaN and infinite numbers, so number(Double.NaN) throws here instead of building a
     * value.
     */
    init { require(number == null || !number.isInfinite() && !number.isNaN()) }
    companion object {
        fun money(cents: Long?) = if (cents == null) ReportValueR363("Não informado") else ReportValueR363(NumberFormat.getCurrencyInstance(Locale("pt","BR")).format(BigDecimal.valueOf(cents,2)), cents / 100.0, ReportValueKindR363.MONEY)
        fun number(value: Double?, suffix: String = "") = if (value == null) ReportValueR363("Não informado") else ReportValueR363(DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale("pt","BR"))).format(value) + suffix, value, ReportValueKindR363.NUMBER)
        /**
         * Hours are not wrapped at 24 and seconds are truncated; 5_400_000 ms gives "01:30 Hr" and
         * 90/1440 = 0.0625 of a day.
         */
        fun hours(millis: Long?) = if (millis == null) ReportValueR363("Não informado") else ReportValueR363(String.format(Locale.ROOT, "%02d:%02d Hr", millis / 3_600_000, millis / 60_000 % 60), (millis / 60_000) / 1440.0, ReportValueKindR363.HOURS)
        /**
         * The number counts days from 1899-12-30, so 1900-01-01 becomes 2.0.
         */
        fun date(date: LocalDate) = ReportValueR363(date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), ChronoUnit.DAYS.between(LocalDate.of(1899,12,30), date).toDouble(), ReportValueKindR363.DATE)
        fun dateTime(at: Long, zone: ZoneId): ReportValueR363 {
            val local = Instant.ofEpochMilli(at).atZone(zone)
            // Adds the seconds of the local day as a fraction, so noon adds 0.5.
            val serial = ChronoUnit.DAYS.between(LocalDate.of(1899,12,30), local.toLocalDate()) + local.toLocalTime().toSecondOfDay()/86_400.0
            return ReportValueR363(local.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), serial, ReportValueKindR363.DATETIME)
        }
        fun clock(time: LocalTime) = ReportValueR363(time.format(DateTimeFormatter.ofPattern("HH:mm")), (time.toSecondOfDay()/60)/1440.0, ReportValueKindR363.HOURS)
    }
}
