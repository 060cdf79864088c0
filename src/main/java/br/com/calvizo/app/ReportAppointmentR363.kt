/*
 * Appointment record for reports, with nullable expected amounts in cents and a default provider.
 */
package br.com.calvizo.app

data class ReportAppointmentR363(
    val id: String,
    val at: Long,
    val title: String,
    val customer: String,
    val expectedInCents: Long?,
    val expectedOutCents: Long?,
    val confirmed: Boolean,
    val provider: String = "drivemax.private"
)
