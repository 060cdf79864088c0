/*
 * Refuses an account merge unless the owner id is UUID-form, no auto-read or trip recording is
 * running, and the owner has no local records in preferences or recording files. requireEmpty runs
 * these checks in that order and reports each failure as an AuthFailure. historyEmpty and
 * financeEmpty do the preference checks, and any parsing error counts as data being present.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AccountLocalMergeGuard {
 fun requireEmpty(context: Context,owner:String) {
  if(!AccountMergeRules.id(owner))throw AuthFailure("A sessão mudou. Atualize o acesso.")
  // An active analysis or recording fails with code 409 before any stored data is read.
  if(context.getSharedPreferences("drivemax",Context.MODE_PRIVATE).getBoolean("auto_read_enabled",false)||TripCameraRuntime.active)throw AuthFailure("Pause a análise e encerre a gravação antes de unificar suas contas.",409)
  // Any exception while parsing stored JSON or listing files makes safe false, so unreadable data
  // counts as existing data.
  val safe=runCatching{
   val preferences=context.getSharedPreferences("drivemax",Context.MODE_PRIVATE)
   val history=historyEmpty(preferences,owner)
   val deliveryExecutions=JSONArray(context.getSharedPreferences("private_trip_ledger",Context.MODE_PRIVATE).getString(owner,"[]")).length()
   val local=deliveryExecutions==0&&JSONArray(context.getSharedPreferences("private_trip_quotes",Context.MODE_PRIVATE).getString(owner,"[]")).length()==0
   // Videos count as empty only if the owner's videomax preferences have no entries and the
   // recordings folder is absent or lists zero files; a null listing fails.
   val videosEmpty=context.getSharedPreferences("videomax_$owner",Context.MODE_PRIVATE).all.isEmpty()&&
    File(File(context.filesDir,"trip_recordings"),owner).let{!it.exists()||it.listFiles()?.isEmpty()==true}
   history&&local&&videosEmpty
  }.getOrDefault(false)
  if(!safe)throw AuthFailure("Esta conta possui registros neste aparelho. Procure o suporte para unificar preservando os dados. Nenhum registro foi apagado.",409)
 }

 internal fun historyEmpty(prefs: SharedPreferences,owner:String):Boolean=runCatching{
  listOf("history","pending_accepted","offer_decisions").all{key->
   val scoped=DriverHistoryStore.key(key,owner)
   // Keys made of the scoped key plus an underscore also count as records, so a list is empty only
   // with zero items and no such suffixed key.
   JSONArray(prefs.getString(scoped,"[]")).length()==0&&prefs.all.keys.none{it.startsWith("${scoped}_")}
  }&&JSONArray(prefs.getString(RefinementSettings.key(owner,"workdays"),"[]")).length()==0&&financeEmpty(prefs,owner)
 }.getOrDefault(false)

 private fun financeEmpty(preferences:SharedPreferences,owner:String):Boolean{
  val name=RefinementSettings.key(owner,"finance")
  val data=JSONObject(preferences.getString(name,"{}"))
  val recovery=JSONObject(preferences.getString(RefinementSettings.key(owner,"finance_recovery"),"{}"))
  val arrays=setOf("entries","recurring","goals")
  // {"entries":[]} passes, while {"entries":[],"note":"x"} fails on the unknown key; a non-array
  // value throws, which historyEmpty turns into false.
  return data.keys().asSequence().all{it in arrays&&data.getJSONArray(it).length()==0}&&
   recovery.length()==0&&preferences.all.keys.none{it.startsWith("${name}_")&&it!=RefinementSettings.key(owner,"finance_recovery")}
 }
}
