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
import androidx.compose.runtime.mutableStateOf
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
 * The store is rebuilt whenever owner or snapshot changes. Its loader reloads originalServices for
 * the snapshot's range. safeNavigation and safeClose ignore calls while busy, so the dialog cannot
 * be dismissed or left during a save or load. Candidates are editable services only, with
 * duplicates removed by id.
 */
@Composable fun ReportFactsPanelR363(owner:String,snapshot:ReportFinancialSnapshotR363,allowed:()->Boolean,onSaved:()->Unit,onClose:()->Unit){val context=LocalContext.current;val scope=rememberCoroutineScope();val en=LocalAppLanguage.current=="en";val store=remember(owner,snapshot){ReportFactsStoreR363(context,owner,allowed){ReportDataSourceR363.load(context,owner,snapshot.range,allowed=allowed).originalServices}};val search=remember{mutableStateOf("")};val target=remember{mutableStateOf<ReportFactTargetR363?>(null)};val busy=remember{mutableStateOf(false)};val message=remember{mutableStateOf<String?>(null)};val date=remember{mutableStateOf<LocalDate?>(null)};val time=remember{mutableStateOf<LocalTime?>(null)};val amount=remember{mutableStateOf("")};val base=remember{mutableStateOf<ReportMoneyBaseR363?>(null)};val fee=remember{mutableStateOf("")};val cost=remember{mutableStateOf("")};val confirmed=remember{mutableStateOf(false)};val scroll=rememberScrollState();val searchFocus=remember{FocusRequester()};val parentNavigation=LocalReportNavigationR375.current?:LocalPageShortcutNavigationR361.current;val safeNavigation=parentNavigation?.let{navigate->remember(navigate){{route:String->if(!busy.value)navigate(route)}}};val safeClose=remember(onClose){{if(!busy.value)onClose()}};val zone=snapshot.range.zone;val candidates=remember(snapshot){snapshot.originalServices.filter{ReportFactsR363.eligibility(it)=="editable"}.distinctBy{it.id}};Dialog(onDismissRequest=safeClose,properties=reportDialogPropertiesR375()){Surface(modifier=Modifier.fillMaxSize(),color=MaterialTheme.colorScheme.background){
// Re-checks allowed() after the IO call, so nothing is written to the form once access has been
// withdrawn. A stored fact prefills the fields only when its sourceFingerprint matches the current
// one; otherwise every field starts empty. Time is cut to whole minutes, and confirmed is always
// reset, so each selection needs a fresh confirmation. CancellationException is rethrown so
// cancellation is not shown as data_error, and finally clears busy even on an early return.
fun select(service:ReportServiceR363){if(busy.value)return;busy.value=true;message.value=null;scope.launch{try{val prepared=withContext(Dispatchers.IO){prepareFact(store,service)};if(!allowed())return@launch;val next=prepared.target;if(next==null){message.value=ReportFactsR363.message(prepared.code,en);return@launch};target.value=next;val old=next.storedFact?.takeIf{it.sourceFingerprint==next.sourceFingerprint};val at=old?.actualServiceAt?.let{Instant.ofEpochMilli(it).atZone(zone)};date.value=at?.toLocalDate();time.value=at?.toLocalTime()?.withSecond(0)?.withNano(0);amount.value=old?.serviceAmountCents?.let{FinanceMoneyR325.input(it,en)}.orEmpty();base.value=old?.base;fee.value=old?.feeCents?.let{FinanceMoneyR325.input(it,en)}.orEmpty();cost.value=old?.costCents?.let{FinanceMoneyR325.input(it,en)}.orEmpty();confirmed.value=false}catch(c:CancellationException){throw c}catch(e:Exception){if(allowed())message.value=ReportFactsR363.message("data_error",en)}finally{busy.value=false}}}
// Any value the parser accepts is returned as is. Otherwise only zero spellings with at most two
// decimals give 0, so "0", "00", "0,0" and "0.00" give 0, while "0.000", "-1" and "" give null.
fun money(raw:String):Long?{val positive=FinanceMoneyR325.parse(raw).cents;if(positive!=null)return positive;val s=raw.trim();return if(Regex("0+(?:[.,]0{1,2})?").matches(s))0L else null}
// Checks run in a fixed order and only the first failure is shown: date or time, then amount,
// base, fee, cost. A blank fee or cost is saved as null (not given), unlike an explicit zero. The
// checkNotNull calls cannot fail, because localError is null only when all of those values are
// set. The local date and time are converted with the snapshot's zone, not the device zone.
// onSaved and onClose run only when result.ok is true.
fun save(){val selected=target.value?:return;if(busy.value||!allowed())return;val d=date.value;val clock=time.value;val cents=money(amount.value);val chosenBase=base.value;val localError=when{d==null||clock==null->"invalid_service_date";cents==null->"invalid_amount";chosenBase==null->"invalid_base";fee.value.isNotBlank()&&money(fee.value)==null->"invalid_fee";cost.value.isNotBlank()&&money(cost.value)==null->"invalid_cost";else->null};if(localError!=null){message.value=ReportFactsR363.message(localError,en);return};val local=checkNotNull(d).atTime(checkNotNull(clock));val feeCents=if(fee.value.isBlank())null else money(fee.value);val costCents=if(cost.value.isBlank())null else money(cost.value);val input=ReportFactInputR363(local.atZone(zone).toInstant().toEpochMilli(),checkNotNull(cents),checkNotNull(chosenBase),feeCents,costCents,true,confirmed.value);busy.value=true;message.value=null;scope.launch{try{val result=withContext(Dispatchers.IO){saveFact(store,selected,input)};if(allowed()){message.value=ReportFactsR363.message(result.code,en);if(result.ok){onSaved();onClose()}}}catch(c:CancellationException){throw c}catch(e:Exception){if(allowed())message.value=ReportFactsR363.message("data_error",en)}finally{busy.value=false}}}
// Has no effect while busy or when allowed() is false.
fun goToSync(route:String){if(busy.value||!allowed())return;safeNavigation?.invoke(route)}
// Clearing target returns to the candidate list. The field values are kept until the next select
// overwrites them.
fun chooseOther(){if(busy.value||!allowed())return;target.value=null;message.value=null}
// Conditions are checked again after the scroll animation, because busy or target may change while
// it suspends.
fun find(){if(busy.value||target.value!=null||!allowed())return;scope.launch{scroll.animateScrollTo(0);if(!busy.value&&target.value==null&&allowed())searchFocus.requestFocus()}}
fun t(pt:String,english:String)=if(en)english else pt
Column(modifier=Modifier.fillMaxSize().verticalScroll(scroll).widthIn(max=520.dp).safeDrawingPadding().padding(14.dp).imePadding(),verticalArrangement=Arrangement.spacedBy(10.dp)){Text(t("Informar valores reais","Enter exact service facts"),style=MaterialTheme.typography.headlineSmall,fontWeight=FontWeight.Black);Text(t("Você está desfazendo a suposição de 50% ou completando uma categoria. Apenas valores verificados alteram os cálculos.","You are replacing the 50% assumption or filling a category. Only verified values affect calculations."),style=MaterialTheme.typography.bodyMedium,color=MaterialTheme.colorScheme.onSurfaceVariant);Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){Spacer(Modifier.weight(1f));ClickableHelpLabelR329(t("Atualizar viagens","Sync trips"),t("As informações precisam estar salvas aqui antes de editar valores. Atualize somente a viagem em que você está trabalhando.","Sync saves this page's unsaved entries first. Updating only replaces this trip.")){goToSync(TripNavigation.route)};OutlinedButton(onClick=::find,enabled=!busy.value&&target.value==null,modifier=Modifier.height(46.dp)){Text(t("Encontrar viagem","Find trip"),maxLines=2,overflow=TextOverflow.Ellipsis)};Spacer(Modifier.weight(1f))}
// Counts appear in the order trips_region/tours/cities, for example "2/0/1".
Text(t("Categoria deste período: ","Syncable category in this period: ")+candidates.count{it.category=="trips_region"}+"/"+candidates.count{it.category=="tours"}+"/"+candidates.count{it.category=="cities"})
// A stored base with a matching fingerprint takes precedence. Otherwise the label shows the
// category default: GROSS for cities and NET for tours and trips_region. The stored fact is shown
// only when its fingerprint matches the current one.
target.value?.let{selected->val service=selected.service;val storedBase=selected.storedFact?.takeIf{it.sourceFingerprint==selected.sourceFingerprint}?.base;val serviceBaseStatus=when{storedBase!=null->FinanceMoneyR325.baseName(storedBase,en);service.category=="cities"->FinanceMoneyR325.baseName(ReportMoneyBaseR363.GROSS,en);service.category=="tours"||service.category=="trips_region"->FinanceMoneyR325.baseName(ReportMoneyBaseR363.NET,en);else->t("Escolha abaixo","Choose below")};Card{Column(Modifier.padding(12.dp),verticalArrangement=Arrangement.spacedBy(7.dp)){Text(selected.typeLabel,fontWeight=FontWeight.Black);Text(ReportFactsR363.fact(service,if(selected.storedFact?.sourceFingerprint==selected.sourceFingerprint)selected.storedFact else null,en));Text(t("Base do valor atual: ","Current amount basis: ")+serviceBaseStatus);if(!selected.hasPayment){Text(t("Co-fatura não informada: será salva como fatura total, sem Rider Care.","Payment not reported: will be saved as fare only, with no Rider Care."),color=MaterialTheme.colorScheme.secondary)};ReportField(date.value?.toString().orEmpty(),{},t("Data da viagem","Trip date"));ReportField(time.value?.toString().orEmpty(),{},t("Hora inicial","Start time"));ReportField(amount.value,{amount.value=it},t("Valor verificado da viagem","Verified trip amount"),en);Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){ReportMoneyBaseR363.entries.forEach{option->PeriodSettingChipR368(FinanceMoneyR325.baseName(option,en),base.value==option,false,{base.value=option})}};ReportField(fee.value,{fee.value=it},t("Taxa da plataforma, se disponível","Platform fee, if available"),en);ReportField(cost.value,{cost.value=it},t("Custo da viagem, se verificado","Trip cost, if verified"),en);Row(verticalAlignment=Alignment.CenterVertically){Checkbox(checked=confirmed.value,onCheckedChange={confirmed.value=it});Text(t("Li a origem e confirmo que estes valores representam esta viagem.","I reviewed the source and confirm these values represent this trip."))};Button(::save,Modifier.fillMaxWidth(),enabled=!busy.value&&confirmed.value&&allowed()){Text(t("Salvar valores verificados","Save verified values"))};TextButton(::chooseOther,Modifier.fillMaxWidth(),enabled=!busy.value&&allowed()){Text(t("Escolher outra viagem","Choose another trip"))}}}}?:if(candidates.isEmpty())Text(t("Não há viagem desta categoria no período. Atualize Viagens para esta janela.","There is no syncable trip here for this period. Sync Trips using this exact range."),color=MaterialTheme.colorScheme.secondary)else candidates.forEach{service->Card{Column(Modifier.fillMaxWidth().padding(12.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Text(t("Revisar esta viagem","Review this trip"),style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black);Text("${service.dayDate} ${service.fromTime}–${service.toTime}",fontWeight=FontWeight.Bold);Text(ReportFactsR363.fact(service,null,en))
TextButton(onClick={select(service)},enabled=!busy.value&&allowed()){Text(t("Informar valores para esta viagem","Enter values for this trip"))}}}}
// While busy, the message is drawn in the muted onSurfaceVariant color.
message.value?.let{Text(it,color=if(busy.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.secondary)};TextButton(onClick=safeClose,enabled=!busy.value&&allowed(),modifier=Modifier.fillMaxWidth().padding(bottom=24.dp)){Text(t("Fechar","Close"))}}}}}
