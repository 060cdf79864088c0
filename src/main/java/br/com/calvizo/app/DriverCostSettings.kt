/*
 * Reads and writes the driver's per-km cost in SharedPreferences under an owner-scoped key, where
 * a null owner maps to "local", and builds DriverCriteria from it. save writes the owner key, the
 * shared costKm key and the cost-source stamp in one edit. It passes FinancialHistoryCommitRules a
 * second lambda that puts the earlier values back.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

object DriverCostSettings {
    private fun key(owner: String?) = "driver_cost_per_km_${owner ?: "local"}"
    /**
     * Returns null when the key is missing or holds NaN, infinity or a negative number, so a
     * stored -1 gives null.
     */
    fun value(prefs: SharedPreferences, owner: String? = EffectiveAccessRuntime.current().userId): Double? =
        if (prefs.contains(key(owner))) prefs.getFloat(key(owner), Float.NaN).toDouble().takeIf { it.isFinite() && it >= 0 } else null
    fun save(prefs: SharedPreferences, value: Double, owner: String? = EffectiveAccessRuntime.current().userId, sourceStamp: String? = null) {
        require(OfferSafety.canPersistNumber(value))
        val keys = listOf(key(owner), "costKm", CostSourceStore.key(owner))
        // Snapshot of the three keys taken before editing. A null entry means the key was absent,
        // and it is removed on restore.
        val previous = keys.associateWith { prefs.all[it] }
        val edit = prefs.edit().putFloat(key(owner), value.toFloat()).putFloat("costKm", value.toFloat())
        val sourceKey = CostSourceStore.key(owner)
        if (sourceStamp == null) edit.remove(sourceKey) else edit.putString(sourceKey, sourceStamp)
        check(FinancialHistoryCommitRules.writeWithCompensation(
            { edit.commit() },
            {
                prefs.edit().apply {
                    for ((name, stored) in previous) when (stored) {
                        null -> remove(name)
                        is Float -> putFloat(name, stored)
                        is String -> putString(name, stored)
                        is Int -> putInt(name, stored)
                        is Long -> putLong(name, stored)
                        is Boolean -> putBoolean(name, stored)
                        else -> error("Unsupported stored cost type")
                    }
                }.commit()
            }
        ))
    }
    fun criteria(prefs: SharedPreferences) = value(prefs).let { cost ->
        DriverCriteria(prefs.getFloat("minKm", 1.8f).toDouble(), prefs.getFloat("minHour", 50f).toDouble(), cost ?: 0.0, cost != null)
    }
}
