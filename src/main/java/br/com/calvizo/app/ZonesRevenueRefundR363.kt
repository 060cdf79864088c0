/*
 * Pairs a refund id with a service id, time and amount in cents.
 */
package br.com.calvizo.app

data class ZonesRevenueRefundR363(
    val id: String,
    val serviceId: String,
    val at: Long,
    val cents: Long
)
