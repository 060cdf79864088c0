/*
 * Stores each owner's observed zone data in SharedPreferences as versioned JSON, and allows access
 * only with consent and a current, unblocked session. Reads (snapshot, recentCount) decode and
 * check the stored state, then hand aggregation to ZonesRulesR346. Writes start in capture and
 * then commit inline or through a single-thread queued writer. Each consent change writes a new
 * epoch UUID, and an observation is dropped if the epoch it was captured under has changed by
 * commit time. A failed or inconsistent write marks the owner uncertain in memory and in prefs,
 * which blocks reads and writes until setConsent succeeds.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object ZonesStoreR346 {
    /**
     * When available is false the data could not be read or the session was not current;
     * retentionDays is reported as 30 or 1, never computed from stored data.
     */
    data class View(val consent: Boolean,val available: Boolean,val zones: List<ZonesRulesR346.Zone>,val retentionDays:Int=1,val deviceCell:ZonesRulesR346.Cell?=null)
    /**
     * observedElapsed and capturedElapsed are elapsed-realtime values, at is the estimated
     * wall-clock time, and epoch ties the observation to the consent epoch it was captured under.
     */
    data class Observation(val key:String,val provider:String,val fare:Double,val km:Double,val observedElapsed:Long,val capturedElapsed:Long,val at:Long,val fix:ZonesRulesR346.Fix,val epoch:String)
    private val uncertain=mutableSetOf<String>()
    /**
     * Guarded by its own lock rather than the object's, because the writer thread removes entries
     * without holding the object monitor.
     */
    private val pending=mutableSetOf<String>()
    /**
     * One worker and a queue of 128; when full, AbortPolicy throws RejectedExecutionException,
     * which enqueueConfirmed turns into false. The daemon thread does not keep the process alive.
     */
    private val writer=ThreadPoolExecutor(1,1,0L,TimeUnit.MILLISECONDS,ArrayBlockingQueue<Runnable>(128),
        ThreadFactory{Thread(it,"DriveMaxZones").apply{isDaemon=true}},ThreadPoolExecutor.AbortPolicy())
    fun key(o:String)=RefinementSettings.key(o,"observed_zones_r346")
    fun consentKey(o:String)="${key(o)}_consent"
    internal fun epochKey(o:String)="${key(o)}_consent_epoch"
    internal fun versionKey(o:String)="${key(o)}_consent_version_r360"
    internal fun trackingKey(o:String)="${key(o)}_tracking_r360"
    private fun uncertainKey(o:String)="${key(o)}_unconfirmed"
    /**
     * A throwing predicate counts as not allowed; callers check again after reading or writing to
     * catch a session change in between.
     */
    private fun current(owner:String,allowed:()->Boolean)=owner.isNotBlank()&&DriverHistoryStore.ownerUnchanged(owner)&&!EffectiveAccessRuntime.current().blocked&&runCatching(allowed).getOrDefault(false)
    fun consent(p:SharedPreferences,owner:String)=runCatching{p.getBoolean(consentKey(owner),false)}.getOrDefault(false)
    /**
     * A missing version defaults to 1, so consent stored without a version stays basic; setConsent
     * writes 2 on enable and 0 on disable.
     */
    fun extendedConsent(p:SharedPreferences,owner:String)=consent(p,owner)&&runCatching{p.getInt(versionKey(owner),1)>=2}.getOrDefault(false)
    fun trackingConsent(p:SharedPreferences,owner:String)=extendedConsent(p,owner)&&runCatching{p.getBoolean(trackingKey(owner),false)}.getOrDefault(false)
    // 30 days with extended consent, otherwise 1 day.
    private fun retention(p:SharedPreferences,owner:String)=if(extendedConsent(p,owner))2_592_000_000L else 86_400_000L
    /**
     * The persistent flag is written only if the owner already has zone data or a consent key, so
     * owners who never used the feature get no stray entries.
     */
    private fun markUncertain(p:SharedPreferences,owner:String){uncertain.add(owner);if(p.contains(key(owner))||p.contains(consentKey(owner)))runCatching{p.edit().putBoolean(uncertainKey(owner),true).commit()}}
    /**
     * Null yields an empty state; more than 4,000,000 characters, a version other than 1, over
     * 4096 buckets or over 16384 seen entries throws, and callers treat that as unreadable.
     */
    internal fun decode(raw:String?):ZonesRulesR346.State{if(raw==null)return ZonesRulesR346.State();require(raw.length<=4_000_000);val root=JSONObject(raw);require(root.getInt("v")==1);val b=root.getJSONArray("b");val d=root.getJSONArray("d");require(b.length()<=4096&&d.length()<=16384)
        val buckets=(0 until b.length()).map{val o=b.getJSONObject(it);ZonesRulesR346.Bucket(ZonesRulesR346.Cell(o.getInt("x"),o.getInt("y")),o.getLong("h"),o.getString("p"),o.getInt("n"),o.getDouble("f"),o.getDouble("k"),o.getLong("t"))}
        // A cell is read if any of x, y or p is present, so an entry with only some of them throws
        // and rejects the whole payload; encode always writes all three or none.
        val seen=(0 until d.length()).map{val o=d.getJSONObject(it);val hasCell=o.has("x")||o.has("y")||o.has("p");ZonesRulesR346.Seen(o.getString("k"),o.getLong("t"),if(hasCell)ZonesRulesR346.Cell(o.getInt("x"),o.getInt("y"))else null,if(hasCell)o.getString("p")else null)}
        return ZonesRulesR346.State(buckets,seen).also{require(ZonesRulesR346.valid(it))}}
    internal fun encode(s:ZonesRulesR346.State):String{val root=JSONObject().put("v",1);root.put("b",JSONArray(s.buckets.map{JSONObject().put("x",it.cell.x).put("y",it.cell.y).put("h",it.hour).put("p",it.provider).put("n",it.count).put("f",it.fare).put("k",it.km).put("t",it.latest)}))
        root.put("d",JSONArray(s.seen.map{o->JSONObject().put("k",o.key).put("t",o.at).also{if(o.cell!=null&&o.provider!=null)it.put("x",o.cell.x).put("y",o.cell.y).put("p",o.provider)}}));return root.toString()}
    /**
     * Not current gives consent false and unavailable; no consent gives available with no zones;
     * consent with an uncertain flag, bad JSON or a future-dated entry gives consent true but
     * unavailable. With periodDays 7 the zones are limited to those since periodStart, and
     * extended consent applies 30-day retention.
     */
    @Synchronized fun snapshot(p:SharedPreferences,owner:String,allowed:()->Boolean,now:Long=System.currentTimeMillis(),periodDays:Int?=null,provider:String?=null):View{if(!current(owner,allowed))return View(false,false,emptyList());val c=consent(p,owner);val extended=extendedConsent(p,owner);val days=if(extended)30 else 1;if(!c)return View(false,true,emptyList(),days);return runCatching{if(uncertain.contains(owner)||p.getBoolean(uncertainKey(owner),false))error("");val state=decode(p.getString(key(owner),null));require(state.seen.all{it.at<=now});val since=if(periodDays==null)Long.MIN_VALUE else ZonesRulesR346.periodStart(now,periodDays);require(current(owner,allowed));View(true,true,ZonesRulesR346.zones(state,now,since,provider,retention(p,owner)),days)}.getOrElse{View(true,false,emptyList(),days)}}
    /**
     * Null means unknown (no extended consent, uncertainty or unreadable data), as distinct from a
     * count of zero.
     */
    @Synchronized fun recentCount(p:SharedPreferences,owner:String,cell:ZonesRulesR346.Cell,allowed:()->Boolean,now:Long=System.currentTimeMillis()):Int?{if(!current(owner,allowed)||!extendedConsent(p,owner)||owner in uncertain)return null
        return runCatching{if(p.getBoolean(uncertainKey(owner),false))error("true")
            val s=decode(p.getString(key(owner),null));require(s.seen.all{it.at<=now});require(current(owner,allowed));ZonesRulesR346.recentCount(s,now,cell)}.getOrNull()}
    @Synchronized fun setConsent(p:SharedPreferences,owner:String,enabled:Boolean,allowed:()->Boolean):Boolean{if(!current(owner,allowed))return false
        // Only when re-enabling an already consented owner is existing data kept, pruned to the
        // retention in force before this write; otherwise the data key is removed. If existing
        // data can't be decoded, setConsent returns false before changing anything.
        val seed=if(enabled&&consent(p,owner))runCatching{val observed=System.currentTimeMillis();val raw=p.getString(key(owner),null);val decoded=decode(raw);require(decoded.seen.all{it.at<=observed});encode(ZonesRulesR346.retained(decoded,observed,retention(p,owner)))}.onFailure{return false}.getOrNull()else null
        // One commit clears uncertainty, sets the version, turns tracking off and writes a new
        // epoch (or removes it), so observations queued under the old epoch no longer commit.
        ZonesLocationR346.clear(owner);val ok=runCatching{p.edit().remove(uncertainKey(owner)).putBoolean(consentKey(owner),enabled).putInt(versionKey(owner),if(enabled)2 else 0).putBoolean(trackingKey(owner),false).putString(epochKey(owner),if(enabled)UUID.randomUUID().toString()else null).also{if(seed!=null)it.putString(key(owner),seed)else it.remove(key(owner))}.commit()}.getOrDefault(false)
        // If the commit fails or the session changes, consent is forced off and the owner marked
        // uncertain, so nothing reads data of unknown state.
        if(ok&&current(owner,allowed)){uncertain.remove(owner);return true};uncertain.add(owner);if(p.contains(consentKey(owner)))runCatching{p.edit().putBoolean(consentKey(owner),false).remove(epochKey(owner)).putBoolean(uncertainKey(owner),true).commit()};return false}
    /**
     * Requesting the current value returns true without writing anything.
     */
    @Synchronized fun setTrackingConsent(p:SharedPreferences,owner:String,enabled:Boolean,allowed:()->Boolean):Boolean{if(!current(owner,allowed)||!extendedConsent(p,owner))return false;if(trackingConsent(p,owner)==enabled)return true
        // A fresh epoch is written with the flag, so observations captured before the change are
        // rejected at commit.
        ZonesLocationR346.clear(owner);val epoch=UUID.randomUUID().toString();val ok=runCatching{p.edit().putBoolean(trackingKey(owner),enabled).putString(epochKey(owner),epoch).commit()}.getOrDefault(false)
        // Reads both values back so a write that was overwritten still reports failure.
        if(ok&&current(owner,allowed))return p.getBoolean(trackingKey(owner),false)==enabled&&p.getString(epochKey(owner),null)==epoch
        // Any failure leaves tracking off rather than in the requested state.
        runCatching{p.edit().putBoolean(trackingKey(owner),false).commit()};return false}
    @Synchronized fun clear(p:SharedPreferences,owner:String,allowed:()->Boolean)=setConsent(p,owner,false,allowed)
    @Synchronized fun prune(p:SharedPreferences,owner:String,allowed:()->Boolean,now:Long=System.currentTimeMillis()):Boolean{if(!current(owner,allowed)||!consent(p,owner)||owner in uncertain)return false
        // Returns true without writing when retention drops nothing.
        return runCatching{if(p.getBoolean(uncertainKey(owner),false))error("true");val raw=p.getString(key(owner),null);val s=decode(raw);require(s.seen.all{it.at<=now});val updated=ZonesRulesR346.retained(s,now,retention(p,owner));if(updated==s)return true
            // The stored string must still equal what was decoded, and the write is read back; a
            // mismatch marks the owner uncertain.
            if(!current(owner,allowed)||!consent(p,owner)||p.getString(key(owner),null)!=raw)return false;val encoded=encode(updated);val committed=p.edit().putString(key(owner),encoded).commit()&&p.getString(key(owner),null)==encoded&&current(owner,allowed);if(!committed)markUncertain(p,owner);committed
        }.getOrElse{uncertain.add(owner);false}}
    /**
     * Runs the observation through ZonesRulesR346.add on an empty state, so anything the rules
     * refuse is dropped before it is queued or written.
     */
    @Synchronized private fun capture(p:SharedPreferences,owner:String,key:String,provider:String,fare:Double,km:Double,observedElapsed:Long,allowed:()->Boolean,observedWall:Long?=null):Observation?{
        if(!current(owner,allowed)||!consent(p,owner))return null
        val epoch=p.getString(epochKey(owner),null)?:return null
        val fix=ZonesLocationR346.current(owner,observedElapsed)?:return null
        val now=SystemClock.elapsedRealtime();val wallNow=System.currentTimeMillis()
        // Without a wall time, it is derived from elapsed clocks: wallNow 1,000,000, now 50,000,
        // observedElapsed 48,500 gives 998,500, 1.5 s old and accepted.
        val wall=observedWall ?: (wallNow-(now-observedElapsed))
        // Only accept observations from the last 4 seconds that are not in the future.
        if(wall<=0||wall>wallNow||wallNow-wall>4_000L)return null
        val probe=ZonesRulesR346.add(ZonesRulesR346.State(),key,provider,fare,km,observedElapsed,wall,now,fix,retention(p,owner))
        if(!probe.added)return null
        if(!current(owner,allowed)||p.getString(epochKey(owner),null)!=epoch)return null
        return Observation(key,provider,fare,km,observedElapsed,now,wall,fix,epoch)
    }
    @Synchronized fun enqueueConfirmed(p:SharedPreferences,owner:String,offerKey:String,provider:String,fare:Double,totalKm:Double,observedElapsed:Long,allowed:()->Boolean,observationToken:Long?=null,observedWall:Long?=null):Boolean{
        // A token that occurrenceKey cannot map fails the call instead of falling back to
        // offerKey.
        val key=if(observationToken!=null)ZonesRulesR346.occurrenceKey(provider,observationToken)?:return false else offerKey
        val observation=capture(p,owner,key,provider,fare,totalKm,observedElapsed,allowed,observedWall)?:return false
        // This guard also requires gps access, unlike the one in recordConfirmed, and is evaluated
        // again on the writer thread.
        val ownerGuard=EffectiveAccessRuntime.currentSessionOwnerGuard(owner){consent(p,owner)&&p.getString(epochKey(owner),null)==observation.epoch&&DriverHistoryStore.ownerUnchanged(owner)&&!EffectiveAccessRuntime.current().blocked&&EffectiveAccessRuntime.allows("gps")}
        if(!ownerGuard())return false
        if(!runCatching(allowed).getOrDefault(false))return false
        // Skip duplicates already queued for the same owner, epoch and offer.
        val pendingKey="$owner:${observation.epoch}:$key";synchronized(pending){if(!pending.add(pendingKey))return true}
        // The pending entry is freed after the commit runs, or at once if the queue rejects the
        // task.
        return try{writer.execute{try{commitObservation(p,owner,observation,ownerGuard)}finally{synchronized(pending){pending.remove(pendingKey)}}};true}catch(e:RejectedExecutionException){synchronized(pending){pending.remove(pendingKey)};false}
    }
    /**
     * Commits on the caller's thread without queueing or duplicate tracking.
     */
    fun recordConfirmed(p:SharedPreferences,owner:String,offerKey:String,provider:String,fare:Double,totalKm:Double,observedElapsed:Long,allowed:()->Boolean):Boolean{
        val observation=capture(p,owner,offerKey,provider,fare,totalKm,observedElapsed,allowed)?:return false
        val ownerGuard=EffectiveAccessRuntime.currentSessionOwnerGuard(owner){current(owner,allowed)&&consent(p,owner)&&p.getString(epochKey(owner),null)==observation.epoch}
        return commitObservation(p,owner,observation,ownerGuard)
    }
    @Synchronized internal fun commitObservation(p:SharedPreferences,owner:String,observation:Observation,guard:()->Boolean):Boolean{
        if(!current(owner,guard)||!consent(p,owner)||p.getString(epochKey(owner),null)!=observation.epoch||owner in uncertain)return false
        return runCatching{
        if(p.getBoolean(uncertainKey(owner),false))error("true")
        val before=p.getString(key(owner),null);val state=decode(before)
        val addition=ZonesRulesR346.add(state,observation.key,observation.provider,observation.fare,observation.km,observation.observedElapsed,observation.at,observation.capturedElapsed,observation.fix,retention(p,owner))
        // Reports false when nothing changed; if the rules pruned the state without adding, the
        // pruned state is still written and false returned.
        if(!addition.added&&addition.state==state)return false
        if(!current(owner,guard)||p.getString(epochKey(owner),null)!=observation.epoch||p.getString(key(owner),null)!=before)return false
        val encoded=encode(addition.state)
        // Stays within decode's length limit so the stored value remains readable.
        if(encoded.length>4_000_000)return false
        val committed=p.edit().putString(key(owner),encoded).commit()
        if(committed&&current(owner,guard)&&p.getString(epochKey(owner),null)==observation.epoch&&p.getString(key(owner),null)==encoded)return addition.added
        // Restore the previous value if our write landed but the session or epoch changed meanwhile.
        if(p.getString(key(owner),null)==encoded&&p.getString(epochKey(owner),null)==observation.epoch)p.edit().apply{if(before!=null)putString(key(owner),before)else remove(key(owner))}.commit()
        // Reached when the write failed or could not be confirmed.
        markUncertain(p,owner);false
        }.getOrElse{markUncertain(p,owner);false}
    }
}
