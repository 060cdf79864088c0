/*
 * Turns one JSON access response into an AccessPolicy whose deadlines sit on the caller's elapsed
 * clock, measured against the response's server_time. Each load calls request once and rejects a
 * response for another user before deriving module flags, capped expiries and the premium or
 * renewal target.
 */
package br.com.calvizo.app

import java.time.Instant
import org.json.JSONObject

class EffectiveAccessRepository(private val request: () -> JSONObject) {
    fun load(uid: String, elapsed: Long): AccessPolicy {
        val data = request(); require(data.getString("user_id") == uid) { "Sessão alterada; atualize o acesso." }
        val server = Instant.parse(data.getString("server_time")).toEpochMilli()
        val modules = data.getJSONObject("modules"); val ends = data.optJSONObject("module_expires_at") ?: JSONObject()
        // With elapsed 1000, a module ending 30 s after server time gets 31000, one ending 5 min
        // ahead caps at 61000, and a past end gives 1000.
        val mod = listOf("premium","copilot","reports","appearance","gps","camera")
        // Per-module deadlines on the elapsed clock, capped at one minute ahead
        val expiry=mod.mapNotNull{m->ends.optString(m).takeIf{it.isNotBlank()&&it!="null"}?.let{elapsed+(Instant.parse(it).toEpochMilli()-server).coerceAtLeast(0).coerceAtMost(60_000)}?.let{m to it}}.toMap()
        val renew=data.optJSONObject("renewal_reminder")
        // Lifetime premium needs premium_lifetime to be boolean true, an unblocked account,
        // premium on with source admin, and an explicit JSON null expiry.
        val premiumLifetime=data.opt("premium_lifetime")==true && !data.getBoolean("blocked") && modules.optBoolean("premium",false) && data.optJSONObject("module_sources")?.optString("premium")=="admin" && ends.has("premium") && ends.isNull("premium")
        val renewEligible=renew?.optBoolean("eligible",false)==true && !premiumLifetime
        val premiumEnd=ends.optString("premium").takeIf{it.isNotBlank()&&it!="null"}
        // A missing or unparseable premium end falls through to the renewal ends_at, which is used
        // only when the user is renewal eligible.
        val targetEpoch=premiumEnd?.let{runCatching{Instant.parse(it).toEpochMilli()}.getOrNull()} ?: if(renewEligible)runCatching{Instant.parse(renew!!.getString("ends_at")).toEpochMilli()}.getOrNull() else null
        val remaining=targetEpoch?.let{(it-server).coerceIn(0,316_224_000_000L)}
        // The policy holds for one minute of elapsed time, and it flags renewal only when a target
        // time was found.
        return AccessPolicy(uid,data.getBoolean("blocked"),elapsed,elapsed+60_000L,mod.associateWith{modules.optBoolean(it,false)},expiry,targetEpoch,remaining?.let{elapsed+it},data.optJSONObject("module_sources")?.optString("premium"),renewEligible&&targetEpoch!=null,premiumLifetime)
    }
}
