/*
 * Records which cost source backs the saved per-km rate, as a JSON stamp of source, fingerprint
 * and rate bits under an owner-scoped key. confirm recomputes the guided or legacy cost and saves
 * only a rate that matches it, stamp reads the JSON back, and calculation feeds the stamp, the
 * saved rate and the stamped source's inputs to CostSourceRules.selected. A blank owner, a failed
 * ownerUnchanged check or any exception yields null or false.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONObject

object CostSourceStore {
    fun key(owner: String?) =
        RefinementSettings.key(owner, "confirmed_cost_source")

    /**
     * The return null exits stamp itself because runCatching is inline; malformed JSON, a missing
     * field or a source name outside CostSource throws and ends as null.
     */
    fun stamp(prefs: SharedPreferences, owner: String?): CostSourceStamp? = runCatching {
        if (owner.isNullOrBlank()) return null
        val raw = prefs.getString(key(owner), null) ?: return null
        val root = JSONObject(raw)
        CostSourceStamp(
            CostSource.valueOf(root.getString("source")),
            root.getString("fingerprint"),
            root.getInt("rate_bits"))
    }.getOrNull()

    fun hasGuided(settings: RefinementSettings) =
        settings.prefs.contains(
            RefinementSettings.key(settings.owner, "guided_cost"))

    fun hasLegacy(settings: RefinementSettings) =
        !settings.owner.isNullOrBlank() &&
            settings.prefs.contains("driver_cost_breakdown_r103_${settings.owner}")

    fun calculation(prefs: SharedPreferences, owner: String?): CostSourceCalculation? {
        if (owner.isNullOrBlank() ||
            !DriverHistoryStore.ownerUnchanged(owner)) return null
        return runCatching {
            val settings = RefinementSettings(prefs, owner)
            val selected = stamp(prefs, owner) ?: return null
            // Each stored input is passed only when the stamp names its source and its entry
            // exists, so the other source's argument is always null.
            CostSourceRules.selected(
                selected,
                DriverCostSettings.value(prefs, owner),
                if (selected.source == CostSource.GUIDED && hasGuided(settings))
                    GuidedCostStore.load(settings) else null,
                if (selected.source == CostSource.LEGACY && hasLegacy(settings))
                    DriverCostBreakdownStore.load(prefs, owner) else null)
        }.getOrNull()
    }

    // Saves the rate only when the recomputed source still yields exactly the requested rate.
    fun confirm(
        settings: RefinementSettings,
        source: CostSource,
        requestedRate: Double
    ): Boolean = runCatching {
        val owner = settings.owner ?: return false
        if (owner.isBlank() ||
            !DriverHistoryStore.ownerUnchanged(owner)) return false
        val fingerprint = when (source) {
            // MANUAL gets a fixed fingerprint and no recomputation, so any rate that passes the
            // later checks is saved.
            CostSource.MANUAL -> "manual"
            CostSource.GUIDED -> {
                val wizard = GuidedCostStore.load(settings)
                val calculated = CostSourceRules.guided(wizard)
                    ?: return false
                // Exact Double equality: a request of 0.85 is refused if rounding the recomputed
                // total gives 0.86.
                if (CostSourceRules.rounded(calculated.costs.totalPerKm) !=
                    requestedRate) return false
                CostSourceRules.guidedFingerprint(wizard)
            }
            CostSource.LEGACY -> {
                val breakdown = DriverCostBreakdownStore.load(settings.prefs, owner)
                val calculated = CostSourceRules.legacy(breakdown) ?: return false
                if (CostSourceRules.rounded(calculated.costs.totalPerKm) !=
                    requestedRate) return false
                CostSourceRules.legacyFingerprint(breakdown)
            }
        }
        // Owner is checked again after the loads, so a change during recomputation blocks the
        // write.
        if (!DriverHistoryStore.ownerUnchanged(owner) ||
            !OfferSafety.canPersistNumber(requestedRate)) return false
        // The rate is kept as raw bits of its Float conversion, so the stamp holds float
        // precision, not the full Double.
        val stamp = JSONObject()
            .put("source", source.name)
            .put("fingerprint", fingerprint)
            .put("rate_bits",
                java.lang.Float.floatToRawIntBits(requestedRate.toFloat()))
        DriverCostSettings.save(
            settings.prefs, requestedRate, owner, stamp.toString())
        // The result is a final owner check after saving; false here does not undo the save.
        DriverHistoryStore.ownerUnchanged(owner)
    }.getOrDefault(false)
}
