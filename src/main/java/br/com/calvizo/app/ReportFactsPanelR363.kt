/*
 * Shows a full-screen dialog where the user picks an editable service from a report snapshot,
 * loads its stored facts, edits them and saves them through ReportFactsStoreR363. The composable
 * owns every form value as a remembered MutableState and passes those holders to the top-level
 * functions below, which read and write them directly. They share one busy flag: each action
 * returns early while it is set, and the slow store work runs on Dispatchers.IO. Results are
 * applied only if allowed() still returns true when the work ends. save does nothing until select
 * has filled target, and clearTarget sends the user back to the list.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.ScrollState
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The store is rebuilt only when owner or snapshot changes, and its loader reloads the original
 * services for the snapshot's range. Candidates keep only services whose eligibility is
 * "editable", and distinctBy keeps the first service for each id. safeClose ignores dismissal
 * while busy, so a running prepare or save cannot lose its dialog. The value returned by
 * ReportFactsPanelR363Content is remembered per owner and snapshot, then invoked. It gets the
 * state holders themselves rather than their current values.
 */
@Composable fun ReportFactsPanelR363(owner:String,snapshot:ReportFinancialSnapshotR363,allowed:()->Boolean,onSaved:()->Unit,onClose:()->Unit){val context=LocalContext.current;val scope=rememberCoroutineScope();val en=LocalAppLanguage.current=="en";val store=remember(owner,snapshot){ReportFactsStoreR363(context,owner,allowed){ReportDataSourceR363.load(context,owner,snapshot.range,allowed=allowed).originalServices}};val search=remember{mutableStateOf("")};val target=remember{mutableStateOf<ReportFactTargetR363?>(null)};val busy=remember{mutableStateOf(false)};val message=remember{mutableStateOf<String?>(null)};val date=remember{mutableStateOf<LocalDate?>(null)};val time=remember{mutableStateOf<LocalTime?>(null)};val amount=remember{mutableStateOf("")};val base=remember{mutableStateOf(ReportMoneyBaseR363.UNKNOWN)};val fee=remember{mutableStateOf("")};val cost=remember{mutableStateOf("")};val confirmed=remember{mutableStateOf(false)};val scroll=rememberScrollState();val searchFocus=remember{FocusRequester()};val safeClose=remember(onClose){{if(!busy.value)onClose()}};val zone=snapshot.range.zone;val candidates=remember(snapshot){snapshot.originalServices.filter{ReportFactsR363.eligibility(it)=="editable"}.distinctBy{it.id}};Dialog(onDismissRequest=safeClose,properties=reportDialogPropertiesR375()){Surface(modifier=Modifier.fillMaxSize(),color=MaterialTheme.colorScheme.background){remember(owner,snapshot){ReportFactsPanelR363Content(scroll,safeClose,searchFocus,candidates,allowed,en,zone,scope,store,onSaved,onClose,owner,busy,message,target,search,date,time,amount,base,fee,cost,confirmed,context)}()}}}

/**
 * busy is set before launching, so a second tap is ignored until the finally block clears it. This
 * also happens on the early returns. A stored fact prefills the form only when its
 * sourceFingerprint matches the target's; otherwise every field starts blank with base UNKNOWN.
 * The stored instant is read in the snapshot's zone and cut to whole minutes, so 14:30:45.123
 * shows as 14:30. confirmed is always reset to false, so each selection needs a fresh
 * confirmation. Cancellation is rethrown, and any other exception shows "data_error".
 */
internal fun select(scope:CoroutineScope,busy:MutableState<Boolean>,message:MutableState<String?>,allowed:()->Boolean,en:Boolean,store:ReportFactsStoreR363,target:MutableState<ReportFactTargetR363?>,zone:ZoneId,date:MutableState<LocalDate?>,time:MutableState<LocalTime?>,amount:MutableState<String>,base:MutableState<ReportMoneyBaseR363>,fee:MutableState<String>,cost:MutableState<String>,confirmed:MutableState<Boolean>,service:ReportServiceR363){if(busy.value)return;busy.value=true;message.value=null;scope.launch{try{val prepared=withContext(Dispatchers.IO){store.prepare(service)};if(!allowed())return@launch;val next=prepared.target;if(next==null){message.value=ReportFactsR363.message(prepared.code,en);return@launch};target.value=next;val old=next.storedFact?.takeIf{it.sourceFingerprint==next.sourceFingerprint};val at=old?.actualServiceAt?.let{Instant.ofEpochMilli(it).atZone(zone)};date.value=at?.toLocalDate();time.value=at?.toLocalTime()?.withSecond(0)?.withNano(0);amount.value=old?.serviceAmountCents?.let{FinanceMoneyR325.input(it,en)}.orEmpty();base.value=old?.base?:ReportMoneyBaseR363.UNKNOWN;fee.value=old?.feeCents?.let{FinanceMoneyR325.input(it,en)}.orEmpty();cost.value=old?.costCents?.let{FinanceMoneyR325.input(it,en)}.orEmpty();confirmed.value=false}catch(c:CancellationException){throw c}catch(e:Exception){if(allowed())message.value=ReportFactsR363.message("data_error",en)}finally{busy.value=false}}}
/**
 * When FinanceMoneyR325.parse gives cents, they are used as they are. Otherwise the trimmed text
 * is accepted only as a spelled-out zero: "0", "00", "0.0" and "0,00" give 0L, while "0.000", ""
 * and "-0" give null. save treats null as invalid for the amount, and also for a fee or cost that
 * is not blank.
 */
private fun money(raw:String):Long?{val positive=FinanceMoneyR325.parse(raw).cents;if(positive!=null)return positive;val s=raw.trim();return if(Regex("0+(?:[.,]0{1,2})?").matches(s))0L else null}
// Checks run in a fixed order and only the first failure is shown: date or time, then amount,
// base (UNKNOWN means none was chosen), fee, cost. A blank fee or cost is saved as null (not
// given), unlike an explicit zero. The checkNotNull calls cannot fail, because localError is null
// only when all of those values are set. The local date and time are converted with the
// snapshot's zone, not the device zone. onSaved and onClose run only when result.ok is true.
internal fun save(allowed:()->Boolean,en:Boolean,zone:ZoneId,scope:CoroutineScope,target:MutableState<ReportFactTargetR363?>,busy:MutableState<Boolean>,date:MutableState<LocalDate?>,time:MutableState<LocalTime?>,amount:MutableState<String>,base:MutableState<ReportMoneyBaseR363>,fee:MutableState<String>,cost:MutableState<String>,message:MutableState<String?>,confirmed:MutableState<Boolean>,onSaved:()->Unit,onClose:()->Unit,store:ReportFactsStoreR363){val selected=target.value?:return;if(busy.value||!allowed())return;val d=date.value;val clock=time.value;val cents=money(amount.value);val chosenBase=base.value.takeIf{it!=ReportMoneyBaseR363.UNKNOWN};val localError=when{d==null||clock==null->"invalid_service_date";cents==null->"invalid_amount";chosenBase==null->"invalid_base";fee.value.isNotBlank()&&money(fee.value)==null->"invalid_fee";cost.value.isNotBlank()&&money(cost.value)==null->"invalid_cost";else->null};if(localError!=null){message.value=ReportFactsR363.message(localError,en);return};val local=checkNotNull(d).atTime(checkNotNull(clock));val feeCents=if(fee.value.isBlank())null else money(fee.value);val costCents=if(cost.value.isBlank())null else money(cost.value);val input=ReportFactInputR363(local.atZone(zone).toInstant().toEpochMilli(),checkNotNull(cents),checkNotNull(chosenBase),feeCents,costCents,true,confirmed.value);busy.value=true;message.value=null;scope.launch{try{val result=withContext(Dispatchers.IO){store.save(selected,input,UUID.randomUUID().toString())};if(allowed()){message.value=ReportFactsR363.message(result.code,en);if(result.ok){onSaved();onClose()}}}catch(c:CancellationException){throw c}catch(e:Exception){if(allowed())message.value=ReportFactsR363.message("data_error",en)}finally{busy.value=false}}}
// Clearing target returns to the candidate list. The field values are kept until the next select
// overwrites them. Has no effect while busy or when allowed() is false.
internal fun clearTarget(allowed:()->Boolean,busy:MutableState<Boolean>,target:MutableState<ReportFactTargetR363?>,message:MutableState<String?>){if(busy.value||!allowed())return;target.value=null;message.value=null}
/**
 * This does nothing while busy, once a target is chosen, or when not allowed. The list first
 * scrolls to the top, and the same three conditions are checked again after the animation. That
 * check is needed because a select or close can happen while the scroll is suspended, and focus is
 * then not requested.
 */
internal fun focusSearch(allowed:()->Boolean,scope:CoroutineScope,busy:MutableState<Boolean>,target:MutableState<ReportFactTargetR363?>,scroll:ScrollState,searchFocus:FocusRequester){if(busy.value||target.value!=null||!allowed())return;scope.launch{scroll.animateScrollTo(0);if(!busy.value&&target.value==null&&allowed())searchFocus.requestFocus()}}
/**
 * Returns english when en is true and pt otherwise. en comes from LocalAppLanguage being "en", so
 * any other language gets the Portuguese text.
 */
internal fun r363T(en:Boolean,pt:String,english:String)=if(en)english else pt
