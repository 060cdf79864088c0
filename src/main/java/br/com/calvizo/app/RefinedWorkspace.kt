/*
 * Builds the refined settings screens: a signal button with a status lamp, a dialog for choosing
 * the reader platform, and a workspace that draws one panel per page id. In the same composition
 * pass, each workspace branch draws its panel and fills a list of page shortcuts that is rendered
 * after the branch. Edits go through a RefinementSettings rebuilt per owner. A failed save becomes
 * a localized status line at the bottom instead of an exception. Criteria saves also mark the
 * current section as confirmed and collapse open menus.
 */
package br.com.calvizo.app

import kotlinx.coroutines.delay
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.PersistableBundle
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Message
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.launch
import org.json.JSONObject

// Waits briefly before invoking the selection handler.
internal suspend fun selectAfterPause(onSelected: () -> Unit) {
    // The pause is 240 ms. Because delay suspends cancellably, cancelling the calling coroutine
    // during the pause means onSelected never runs.
    delay(240)
    onSelected()
}

/**
 * Draws one lamp colour when active and another when paused. A dark base circle sits under a
 * radial highlight centred toward the top left, with a radius of 40% of the smaller side. The row
 * merges its children for accessibility, so screen readers hear only the localized reading label.
 */
@Composable internal fun SignalStatusLamp(active:Boolean){
 val en=LocalAppLanguage.current=="en"; val label=if(en)(if(active)"Reading active" else "Reading paused") else (if(active)"Leitura ativa" else "Leitura pausada")
 Row(Modifier.semantics(mergeDescendants=true){contentDescription=label}, horizontalArrangement=Arrangement.spacedBy(4.dp), verticalAlignment=Alignment.CenterVertically){
  Canvas(Modifier.size(15.dp)){ val color=Color(if(active)0xFF22DD77 else 0xFFFF4141); drawCircle(color=Color(0xFF182A26)); drawCircle(brush=Brush.radialGradient(listOf(Color.White,color,color.copy(alpha=.55f)),Offset(size.width*.35f,size.height*.30f),size.width*.8f),radius=size.minDimension*.40f) }
 }
}
/**
 * Shows a pause icon and pause text while running, and a play icon and start text otherwise. The
 * label takes the leftover width and is cut to one ellipsized line, so the lamp at the end stays
 * visible.
 */
@Composable internal fun SignalControlButton(running:Boolean,onClick:()->Unit,modifier:Modifier=Modifier.fillMaxWidth()){
 val en=LocalAppLanguage.current=="en"
 DriveMaxButton(onClick,modifier){
  Icon(if(running)Icons.Outlined.Pause else Icons.Outlined.PlayArrow,null,Modifier.size(18.dp)); Spacer(Modifier.width(7.dp))
  Text(if(running)if(en)"Pause signal" else "Pausar semáforo" else if(en)"Start signal" else "Iniciar semáforo",Modifier.weight(1f),overflow=TextOverflow.Ellipsis,maxLines=1); Spacer(Modifier.width(8.dp)); SignalStatusLamp(running)
 }
}

/**
 * Shows a full-width dialog for picking the reader platform while visible is true. The current
 * choice comes from preferences, and a selection is written back before onSelected runs.
 */
@Composable internal fun ReaderPlatformPicker(
    prefs: SharedPreferences,
    visible: Boolean,
    onSelected: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // One voice per context and preferences pair; the effect below closes it when the pair changes
    // or the picker leaves composition.
    val voice = remember(context, prefs) { ReaderPlatformChoiceVoice(context, prefs) }
    DisposableEffect(voice) { onDispose { voice.close() } }
    // Holds the choice read from the reader_selected_provider key; the listener below refreshes it
    // when that key changes elsewhere.
    val selected = remember(prefs) { mutableStateOf(ReaderPlatformSelection.selected(prefs.getString("reader_selected_provider", null))) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            if (key == "reader_selected_provider") selected.value = ReaderPlatformSelection.selected(preferences.getString(key, null))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Set on the first tap so later taps and dismiss requests are ignored. It is reset only each
    // time the dialog becomes visible again, so one visible session accepts a single selection.
    val saving = remember { mutableStateOf(false) }
    LaunchedEffect(visible) { if (visible) saving.value = false }
    val scope = rememberCoroutineScope()
    if (visible) Dialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp), contentAlignment = Alignment.TopStart) {
            ReaderPlatformMetalCard(
                selection = selected.value,
                onSelect = { provider ->
                    if (!saving.value) {
                        saving.value = true
                        // A new platform starts without the previous platform's auto-reader state.
                        if (selected.value != provider) prefs.edit()
                            .putString("reader_selected_provider", provider)
                            .putLong("auto_seen_at", 0L)
                            .putLong("auto_incomplete_at", 0L)
                            .putBoolean("auto_visible", false)
                            .putBoolean("auto_hold_blocked", true)
                            .remove("auto_provider_package")
                            .apply()
                        // Announced even when the same platform is tapped again.
                        voice.announce(provider)
                        // Launched in the composition's scope so it runs after this click handler
                        // returns; leaving composition cancels it.
                        scope.launch { onSelected() }
                    }
                }
            )
        }
    }
}
/**
 * Passes its arguments, reordered, to CentralCompactHome.
 */
@Composable fun RefinedHome(onNavigate:(String)->Unit,onStart:()->Unit,onEnd:()->Unit,running:Boolean,prefs:SharedPreferences){ val en=LocalAppLanguage.current=="en"; CentralCompactHome(prefs,onNavigate,onStart,onEnd,running) }

/**
 * Chooses the panel for page and collects that panel's shortcuts. A page id with no branch draws
 * nothing and shows no shortcut bar. The status line sits outside the owner key, so it is shown
 * for any page.
 */
@Composable fun RefinedWorkspace(
    page:String, prefs:SharedPreferences, owner:String,
    onNavigate:(String)->Unit, onStart:()->Unit, onEnd:()->Unit,
    onApply:(Double?)->Boolean, running:Boolean=false, onChoosePlatform:(()->Unit)?=null,
    onReaderDiagnosis:(()->Unit)?=null
){
 // Settings are rebuilt per owner (a guest, blank here, keeps the guest keys that the menus and the offer reader read).
 // The criteria, alerts, status and completion below are re-read
 // whenever the owner or page changes.
 val context=LocalContext.current; val en=LocalAppLanguage.current=="en"; val settings=remember(owner){RefinementSettings(prefs,owner.ifEmpty{null})}
 // These states are keyed by owner and page, so navigating re-reads them from settings instead of
 // keeping values from the previous screen.
 var criteria by remember(owner,page){mutableStateOf(settings.criteria())}
 var alerts by remember(owner,page){mutableStateOf(settings.alerts())}
 val collapseMenus=LocalMenuCollapseRegistry.current
 // completion starts from the stored criteria draft; confirmSection replaces it after a confirmed
 // save.
 var status by remember(owner,page){mutableStateOf("")}; var completion by remember(owner,page){mutableStateOf(settings.draft("criteria"))}
 val navigate=rememberCompactNavigation(onNavigate)
 // Builds a shortcut that only navigates to route through the compact navigation wrapper.
 fun navigateAction(id:String,title:String,icon:ImageVector,route:String)=PageShortcutActionR361(id,title,icon,onClick={navigate(route)})
 // A plain variable, not state: the branch taken below assigns it during this composition, and the
 // shortcut bar reads it afterward in the same pass. The bar must therefore stay after the when.
 var pageShortcuts=emptyList<PageShortcutActionR361>()
 // Page content is keyed by account, so switching owners resets its local state.
 key(owner){
 when(page){
  "refined_criteria","refined_band_rating","refined_assessment","refined_band_km","refined_band_hour","refined_limits","refined_minimum"->
   CriteriaEvaluationPanelR362(
    model=criteria,
    onChange={save(en,{status=it},settings,collapseMenus,{criteria=it},page,{completion=it},it,true)},
    page=page,
    onNavigate=onNavigate
   )
  "refined_tools"->{ RefinedTitle("Meu trabalho","My work"); CompactMenuHub(false,prefs,owner,onNavigate)
    pageShortcuts=listOf(navigateAction("workday",if(en)"Workday" else "Jornada",Icons.Outlined.Speed,"refined_workday"),navigateAction("cost",if(en)"My cost" else "Meu custo",Icons.Outlined.Calculate,"refined_cost"),navigateAction("trip",if(en)"Private trip" else "Sua viagem",Icons.Outlined.Route,"sua_viagem"),navigateAction("message",if(en)"Message" else "Mensagem",Icons.Outlined.Message,"refined_message"),navigateAction("navigation",if(en)"Navigation" else "Navegação",Icons.Outlined.Navigation,"refined_navigation"),navigateAction("video",if(en)"VideoMAX" else "VideoMAX",Icons.Outlined.Videocam,"video_max"))}
  "refined_apps"->{RefinedTitle("Aplicativos","Applications"); RefinedCard{ Text("Uber Driver"); Text("99 Motorista"); HorizontalDivider(); Text("inDrive · iFood · Keeta"); Text(localized(en,"Indisponíveis nesta versão.","Unavailable in this version."),style=MaterialTheme.typography.bodySmall)}
    // Both shortcuts open the same permissions and controls page.
    pageShortcuts=listOf(navigateAction("reader",localized(en,"Configurar leitor","Configure reader"),Icons.Outlined.CropFree,"permissoes_controles"),navigateAction("permissions",localized(en,"Permissões","Permissions"),Icons.Outlined.Security,"permissoes_controles"))}
  "refined_signal"->{RefinedTitle("Semáforo","Signal"); CompactMenuHub(true,prefs,owner,onNavigate)
    // The platform and diagnosis shortcuts are disabled when their callbacks are null, and their
    // clicks do nothing then.
    pageShortcuts=listOf(navigateAction("models",if(en)"Models" else "Modelos",Icons.Outlined.Palette,"aparencia"),PageShortcutActionR361("platform",if(en)"Platform" else "Plataforma",Icons.Outlined.DirectionsCar,enabled=onChoosePlatform!=null,onClick={onChoosePlatform?.invoke()}),navigateAction("limits",if(en)"Limits" else "Limites",Icons.Outlined.Tune,"refined_criteria"),navigateAction("voice",if(en)"Sound and voice" else "Som e voz",Icons.Outlined.RecordVoiceOver,"alertas"),navigateAction("reader",if(en)"Reader" else "Leitor",Icons.Outlined.CropFree,"permissoes_controles"),PageShortcutActionR361("diagnosis",if(en)"Diagnostics" else "Diagnóstico",Icons.Outlined.Assessment,enabled=onReaderDiagnosis!=null,onClick={onReaderDiagnosis?.invoke()}))}
  "refined_desired"->DestinationPreferencesR338(settings)
  "refined_finance"->RefinedFinancePanel(settings)
  "refined_result","refined_cost","refined_manual_cost"->UnifiedCostPanel(settings,if(page=="refined_result")"result" else "overview",onNavigate,onApply)
  "refined_message"->{RefinedTitle("Mensagem ao passageiro","Passenger message"); Text(localized(en,"Salva ao editar. Copiada a cada novo aceite para você colar na conversa.","Saved as you edit. Copied on each new acceptance for you to paste in the chat."),style=MaterialTheme.typography.bodySmall); var msg by rememberSaveable(owner){mutableStateOf(runCatching{PassengerMessageDefaultsR371.normalized(settings.draft("message"),en).optString("text")}.getOrDefault(""))}
    // Runs once per owner; only a failure is reported, as a status message.
    LaunchedEffect(owner){runCatching{settings.passengerMessage(en)}.onFailure{status=localized(en,"Não foi possível salvar a mensagem. Confira sua conta e tente novamente.","Unable to save the message. Check your account and try again.")}}
    // Input is cut to 1000 characters, and the cut text is saved on every keystroke. Each success
    // or failure overwrites the status line.
    OutlinedTextField(msg,{msg=it.take(1000);runCatching{settings.savePassengerMessage(msg)}.onSuccess{status=localized(en,"Mensagem salva.","Message saved.")}.onFailure{status=localized(en,"Não foi possível salvar sua alteração. Tente novamente.","Unable to save your change. Try again.")}},Modifier.fillMaxWidth(),label={Text(localized(en,"Minha mensagem","My message"))},minLines=3)
    // The message is saved with the second flag set, and it is copied only if that save succeeds.
    // The clip is marked sensitive through ClipDescription.EXTRA_IS_SENSITIVE. A missing clipboard
    // service throws, which reports "saved but not copied".
    val saveCopy:()->Unit={runCatching{settings.savePassengerMessage(msg,true)}.onSuccess{runCatching{val manager=context.getSystemService(ClipboardManager::class.java)?:error("Clipboard unavailable");val clip=ClipData.newPlainText("DriveMax · mensagem ao passageiro",msg);clip.description.extras=PersistableBundle().apply{putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true)};manager.setPrimaryClip(clip)}.onSuccess{status=localized(en,"Mensagem copiada.","Message copied.")}.onFailure{status=localized(en,"Mensagem salva, mas não foi possível copiar. Tente novamente.","Message saved, but copying failed. Try again.")}}.onFailure{status=localized(en,"Não foi possível salvar sua alteração. Tente novamente.","Unable to save your change. Try again.")}}
    DriveMaxButton(saveCopy,Modifier.fillMaxWidth(),enabled=msg.isNotBlank()){Text(localized(en,"Copiar","Copy"))}
    // Shares saveCopy with the button above, so both are disabled for a blank message.
    pageShortcuts=listOf(PageShortcutActionR361("saveCopy",localized(en,"Copiar","Copy"),Icons.Outlined.ContentCopy,enabled=msg.isNotBlank(),onClick=saveCopy))}
  "refined_alerts"->{RefinedTitle("Avisos da viagem","Ride alerts"); fun alert(x:RefinedAlerts){runCatching{settings.saveAlerts(x);alerts=x}.onFailure{status=localized(en,"Não foi possível salvar os avisos.","Unable to save alerts.")}}
    // The trip count text keeps exactly what was typed, but it is saved only when it parses to a
    // whole number no greater than 1000. For example, 12 is saved, while 12.5 or 2000 stays on
    // screen without being stored.
    RefinedCard{RefinedToggle(localized(en,"Ativar avisos","Enable alerts"),alerts.enabled,{alert(alerts.copy(enabled=it))}); RefinedToggle(localized(en,"Poucas corridas","Few trips"),alerts.beginner,{alert(alerts.copy(beginner=it))}); var count by rememberSaveable(owner){mutableStateOf(alerts.maximumTrips.toString())}; RefinedDecimal(localized(en,"Até quantas corridas?","Up to how many trips?"),count,{count=it;val value=DriverCostBreakdownRules.number(it);if(value!=null&&value%1.0==0.0&&value<=1000.0)alert(alerts.copy(maximumTrips=value.toInt()))},localized(en,"Só usa a quantidade informada na oferta. Dado ausente não significa zero.","Uses only the count reported in the offer. Missing data is not zero."),1.0,rulerMax=100.0); RefinedToggle(localized(en,"Paradas no trajeto","Route stops"),alerts.stops,{alert(alerts.copy(stops=it))}); RefinedToggle(localized(en,"Embarque distante","Distant pickup"),alerts.pickup,{alert(alerts.copy(pickup=it))}); RefinedToggle(localized(en,"Tempo e distância","Time and distance"),alerts.limits,{alert(alerts.copy(limits=it))}); RefinedToggle(localized(en,"Avisos dos locais","Place alerts"),alerts.places,{alert(alerts.copy(places=it))})}
    menu(prefs,owner,onNavigate,en,completion,"Copiloto por voz","Voice copilot","alertas",Icons.Outlined.RecordVoiceOver,true); pageShortcuts=listOf(navigateAction("voice",if(en)"Sound and voice" else "Som e voz",Icons.Outlined.RecordVoiceOver,"alertas"))}
  "refined_navigation"->{RefinedTitle("Navegação","Navigation"); if(!EffectiveAccessRuntime.allows("gps")) menu(prefs,owner,onNavigate,en,completion,"Ver Premium","View Premium","planos",Icons.Outlined.Verified,true) else {var chosen by remember{mutableStateOf(settings.draft("navigation").optString("app","maps"))}; SettingsChoice(localized(en,"Aplicativo","Application"),listOf("maps" to "Google Maps","waze" to "Waze","ask" to localized(en,"Perguntar sempre","Always ask")),chosen,onSelect={chosen=it;settings.save("navigation",JSONObject().put("app",it))}); DriveMaxButton({context.startActivity(Intent(context,GpsActivity::class.java))},Modifier.fillMaxWidth()){Text(localized(en,"Planejar rota","Plan route"))}}
   // The route shortcut checks access again when clicked, because access can change after
   // composition.
   if(EffectiveAccessRuntime.allows("gps"))pageShortcuts=listOf(PageShortcutActionR361("route",localized(en,"Planejar rota","Plan route"),Icons.Outlined.Navigation,onClick={if(EffectiveAccessRuntime.allows("gps"))context.startActivity(Intent(context,GpsActivity::class.java))})) else pageShortcuts=listOf(navigateAction("plans",localized(en,"Ver Premium","View Premium"),Icons.Outlined.Verified,"planos"))}
  "refined_notification"->{RefinedNotificationSettings(settings){onNavigate("calculos")}
   pageShortcuts=listOf(navigateAction("indicators",if(en)"Configure indicators" else "Configurar indicadores",Icons.Outlined.List,"calculos"))}
  "refined_workday","refined_workday_summary"->{RefinedTitle(localized(en,if(page=="refined_workday")"Jornada" else "Resumo do dia",if(page=="refined_workday")"Workday" else "Day summary")); WorkdayJournalPanel(prefs,owner){day->onNavigate("historico:$day")}; if(page=="refined_workday"){SignalControlButton(running,onStart); DriveMaxOutlinedButton(onEnd,Modifier.fillMaxWidth()){Text(localized(en,"Encerrar","End"))}; menu(prefs,owner,onNavigate,en,completion,"Resumo do dia","Day summary","refined_workday_summary",Icons.Outlined.Assessment)} else menu(prefs,owner,onNavigate,en,completion,"Voltar à jornada","Back to workday","refined_workday",Icons.Outlined.Speed)}
 }
 // The scope key includes both owner and page, so each account and page gets its own shortcut
 // scope.
 if(pageShortcuts.isNotEmpty())PageShortcutR361(pageShortcuts,localized(en,"Atalhos desta tela","Page shortcuts"),scopeKey="workspace:$owner:$page")
 }
 if(status.isNotBlank())Text(status,style=MaterialTheme.typography.bodySmall)
}
/**
 * Returns true only after the criteria are written. An invalid set reports a status message and
 * returns false without writing, so the caller's criteria state keeps its old value.
 */
private fun save(en:Boolean,status:(String)->Unit,settings:RefinementSettings,collapseMenus:MenuCollapseRegistry?,criteria:(RefinedCriteria)->Unit,page:String,completion:(JSONObject)->Unit,c:RefinedCriteria,confirmed:Boolean=false):Boolean{
 if(!c.valid()){status(localized(en,"Revise os limites e selecione um critério.","Review limits and select a criterion."));return false}
 // Both the stored copy and the in-memory copy are turned on (saving opts in). The caller's state changes
 // only after the write succeeds. Any exception becomes a status message and returns false.
 return runCatching{settings.saveCriteria(c.copy(enabled=true));criteria(c.copy(enabled=true));if(confirmed){confirmSection(settings,page,completion);collapseMenus?.collapseAll()};true}.getOrElse{status(localized(en,"Não foi possível salvar. Confira sua conta.","Unable to save. Check your account."));false}
}
/**
 * Writes the criteria draft with this page marked confirmed, then reads it back so completion
 * reflects what was actually stored.
 */
private fun confirmSection(settings:RefinementSettings,page:String,completion:(JSONObject)->Unit){settings.save("criteria",SettingsCompletionRules.confirm(settings.draft("criteria"),page));completion(settings.draft("criteria"))}
/**
 * Only the voice and navigation routes get a brand icon. A route counts as completed when the
 * completion rules say so; the two cost routes also count when a driver cost value exists, because
 * the && binds before the ||.
 */
@Composable private fun menu(prefs:SharedPreferences,owner:String,onNavigate:(String)->Unit,en:Boolean,completion:JSONObject,pt:String,other:String,route:String,ic:ImageVector,premium:Boolean=false){val brand=when(route){"alertas"->R.drawable.drivemax_impulso_voz;"refined_navigation"->R.drawable.drivemax_impulso_mapa;else->null};val completed=SettingsCompletionRules.isCompleted(route,completion)||route in setOf("refined_cost","refined_manual_cost")&&DriverCostSettings.value(prefs,owner)!=null;RefinedMenu(localized(en,pt,other),ic,premium,completed,brandIcon=brand){onNavigate(route)}}
