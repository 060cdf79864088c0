/*
 * Validates a one-month admin overview JSON object and maps it to an AdminOverviewSnapshot. A
 * header mismatch, or a plan list other than exactly basic, premium and unclassified, yields an
 * all-null snapshot; after that, each figure is checked separately, so one bad value nulls only
 * its own field.
 */
package br.com.calvizo.app

import org.json.JSONObject

object AdminOverviewRules {
    /**
     * Keeps only numbers whose text parses as a Long, so 2.5 gives null.
     */
    fun integer(data: JSONObject, key: String): Long? = (data.opt(key) as? Number)?.toString()?.toLongOrNull()

    fun read(data: JSONObject?, year: Int, month: Int): AdminOverviewSnapshot {
        if (data == null || year !in 2020..2100 || month !in 1..12
            || integer(data, "year") != year.toLong()
            || integer(data, "first_month") != month.toLong()
            || integer(data, "last_month") != month.toLong()
            || data.optString("basis") != "cash_confirmations_sao_paulo"
        ) return AdminOverviewSnapshot()
        val plans = data.optJSONArray("plans") ?: return AdminOverviewSnapshot()
        if (plans.length() != 3) return AdminOverviewSnapshot()

        val byPlan = (0 until plans.length()).map { index ->
            plans.optJSONObject(index) ?: return AdminOverviewSnapshot()
        }
        // Three rows with these three distinct names means each appears once, so single below
        // cannot throw.
        if (byPlan.map { it.optString("plan") }.toSet() != setOf("basic", "premium", "unclassified")) return AdminOverviewSnapshot()
        val validPlanCounts = byPlan.map { integer(it, "user_count")?.takeIf { it.isNonNegative() } }
        val totalCustomers = validPlanCounts.sumOrNull()
        val premiumCustomers = integer(byPlan.single { it.optString("plan") == "premium" }, "user_count")
            ?.takeIf { it.isNonNegative() }
        val reconciledNet = byPlan.map { integer(it, "net_cents") }.sumOrNull()
        // Kept only if equal to the plan net sum, for example plans of 100, 250 and -50 require
        // 300.
        val netBeforeFees = integer(data, "total_cents")?.takeIf { it == reconciledNet }
        val payingCustomers = integer(data, "payer_count")?.takeIf { it.isNonNegative() }
        return AdminOverviewSnapshot(totalCustomers, premiumCustomers, netBeforeFees, payingCustomers)
    }

    private fun Long.isNonNegative(): Boolean = this >= 0L

    // Null when any part is missing or the sum overflows.
    private fun List<Long?>.sumOrNull(): Long? = if (any { it == null }) null else runCatching { fold(0L) { total, value -> Math.addExact(total, value!!) } }.getOrNull()
}
