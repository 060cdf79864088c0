/*
 * Classifies payment orders for display and queue decisions, working in epoch milliseconds.
 * Timestamps are parsed as ISO-8601 instants, and any value that cannot be parsed becomes null. A
 * null time makes expired and paidCoverage false and makes visible return true. visible combines
 * the other checks: any order that holds money shows, attempts older than 12 hours are hidden, and
 * an unpaid attempt is hidden while another order in the same environment gives current paid
 * coverage.
 */
package br.com.calvizo.app

import java.time.Instant

object PaymentQueuePolicy {

    /**
     * 15 minutes is 900,000 ms; the 12-hour visibility window below is 43,200,000 ms.
     */
    const val TTL_MILLIS = 15L * 60L * 1000L
    const val ATTEMPT_VISIBILITY_MILLIS = 12L * 60L * 60L * 1000L

    private val unpaidStatuses = setOf(
        "CREATING",
        "READY",
        "WAITING",
        "DECLINED",
        "CANCELED",
        "EXPIRED",
        "FAILED"
    )

    /**
     * Only orders that actually received money count, so a PAID row with paidCents 0 is not a
     * financial record.
     */
    fun financialRecord(order: PaymentOpenOrder): Boolean =
        order.paidCents > 0L &&
            order.status in setOf(
                "PAID",
                "REFUNDED",
                "REVIEW"
            )

    private fun instant(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

    fun serverTime(value: Any?): Long? =
        (value as? String)?.let(::instant)

    /**
     * Coverage needs money still kept and an end time strictly after now. For example, 1000 paid
     * with 1000 refunded fails the paid-above-refunded test.
     */
    fun paidCoverage(order: PaymentOpenOrder, now: Long): Boolean =
        order.provider == "mercadopago" &&
            PaymentRules.knownEnvironment(order.environment) &&
            order.status == "PAID" &&
            order.paidCents > order.refundedCents &&
            order.accessStatus in setOf(
                "active",
                "scheduled"
            ) &&
            instant(order.endsAt)?.let { it > now } == true

    fun unpaid(order: PaymentOpenOrder): Boolean =
        order.status in unpaidStatuses &&
            order.paidCents == 0L &&
            order.refundedCents == 0L

    /**
     * Direct checkout references never expire by this rule. Example: an order created exactly 15
     * minutes before now gives a difference of 900,000, which equals TTL_MILLIS, so it counts as
     * expired.
     */
    fun expired(order: PaymentOpenOrder, now: Long): Boolean =
        !DirectCheckoutRules.reference(order) &&
            instant(order.createdAt)?.let { now - it >= TTL_MILLIS } == true

    fun visible(
        order: PaymentOpenOrder,
        orders: List<PaymentOpenOrder>,
        now: Long
    ): Boolean {
        if (order.provider != "mercadopago" ||
            !PaymentRules.knownEnvironment(order.environment)
        ) {
            return true
        }
        if (order.paidCents > 0L || order.refundedCents > 0L) return true

        val created = instant(order.createdAt) ?: return true
        // Example: an attempt created 13 hours ago is hidden here, before the direct-reference and
        // paid-coverage checks run.
        if (now - created >= ATTEMPT_VISIBILITY_MILLIS) return false
        if (DirectCheckoutRules.reference(order) &&
            order.status != "EXPIRED"
        ) {
            return true
        }
        if (!unpaid(order)) return true
        // An unpaid attempt is hidden once a paid order already covers the same environment.
        return orders.none {
            it.environment == order.environment && paidCoverage(it, now)
        }
    }
}
