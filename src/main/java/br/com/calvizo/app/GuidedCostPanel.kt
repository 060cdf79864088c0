/*
 * Runs a multi-page guided form that collects vehicle ownership, fixed costs, maintenance, tires,
 * fuel and work-schedule inputs into a GuidedCostDraft, then shows the calculated cost per km with
 * projections, a breakdown and cash flow. GuidedCostPanel owns all UI state: the page id, the
 * sub-tab indices, the validation issues, a focus counter and the dialogs. It passes these state
 * holders to small top-level helpers that change them. Edits go through update, which checks the
 * account, writes the draft and saves it; a changed draft then triggers a new
 * GuidedCostRules.calculate. Moving forward goes through checkStage, which fills issues and bumps
 * the focus counter so the first failing field is focused, while next and showResult switch pages.
 * Applying the result rounds the cost per km to two decimals and passes it to a caller callback
 * after confirmation.
 */
package br.com.calvizo.app

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Entry composable of the guided cost form. initialPage is both the first page shown and the base
 * that back navigation works from. onApplyDraft, when given, takes precedence over onApplied, and
 * either one returns whether the cost was accepted. The known-cost shortcut is enabled only when
 * onKnownCost is not null.
 */
@Composable
fun GuidedCostPanel(
    settings:RefinementSettings,
    initialPage:String="result",
    onLegacy:()->Unit,
    onApplied:(Double)->Boolean,
    onApplyDraft:((GuidedCostDraft, Double)->Boolean)?=null,
    onKnownCost:(()->Unit)?=null
) {
    // Only an exact "en" selects English, and every other language value falls back to Portuguese.
    // pick takes the Portuguese text before the English one.
    val en=LocalAppLanguage.current=="en"
    // Keyed on initialPage, so a new initialPage resets the page, and the value survives
    // configuration changes because it is saveable.
    val page=rememberSaveable(initialPage){
        mutableStateOf(initialPage)
    }
    // Keyed on the account owner, so switching accounts reloads the stored draft. A load that
    // throws falls back to an empty GuidedCostDraft() instead of failing the screen.
    val draft=remember(settings.owner){
        mutableStateOf(
            runCatching{GuidedCostStore.load(settings)}
                .getOrDefault(GuidedCostDraft())
        )
    }
    // status, confirmApply and warning use plain remember, so unlike the page and tab indices they
    // are lost when the activity is recreated.
    val status=remember{mutableStateOf("")}
    val confirmApply=remember{mutableStateOf(false)}
    val warning=remember{mutableStateOf<String?>(null)}
    // Sub-tab indices for the fixed-cost chips (0 to 2), the maintenance item shown, and the goals
    // tabs (0 distance, 1 hours).
    val fixedPage=rememberSaveable{mutableIntStateOf(0)}
    val maintenancePage=rememberSaveable{mutableIntStateOf(0)}
    val goalPage=rememberSaveable{mutableIntStateOf(0)}
    // Holds the current validation issues. Field errors and focus targets are read from it, and
    // only the first entry decides focus.
    val issues=remember(settings.owner){
        mutableStateOf(emptyList<GuidedCostValidationR335.Issue>())
    }
    // A counter, not a flag: checkStage increments it on every failed check, so each failure
    // starts a new LaunchedEffect and a new focus request even when the same field fails twice.
    // Zero means no request has been made yet.
    val focusRequest=remember{mutableIntStateOf(0)}
    // Selected projection horizon on the period page; "month" shows the calculated monthly totals
    // unscaled.
    val expensePeriod=rememberSaveable{mutableStateOf("month")}
    // Only the month field and the workday chips use their own requesters, because they are not
    // RefinedDecimal fields and cannot take the focusFor counter.
    val focusMonth=remember{FocusRequester()}
    val focusWeekdays=remember{FocusRequester()}
    val requestMonth=remember{
        BringIntoViewRequester()
    }
    val requestWeekdays=remember{
        BringIntoViewRequester()
    }
    // Runs once per counter change. Focus is requested first, then bringIntoView, which suspends,
    // scrolls the target on screen. Issues with any other key are focused through focusFor inside
    // the fields.
    LaunchedEffect(focusRequest.intValue) {
        if(focusRequest.intValue>0) {
            when(issues.value.firstOrNull()?.key) {
                "month"->{
                    focusMonth.requestFocus()
                    requestMonth.bringIntoView()
                }
                "weekdays"->{
                    focusWeekdays.requestFocus()
                    requestWeekdays.bringIntoView()
                }
            }
        }
    }
    val draftValue=draft.value
    // Recalculated only when the draft differs by equality from the previous one. A null result
    // means the draft is incomplete, and the result pages then show dashes and the missing-data
    // help.
    val calc=remember(draftValue){
        GuidedCostRules.calculate(draftValue)
    }

    val localBack=LocalNativeBackRegistry.current
    // Holds the newest back lambda, so the callback registered below, which is registered only
    // once per key set, still reads the current page and tab values.
    val latestBack=rememberUpdatedState{
        backNavigate(initialPage,page,fixedPage,status,issues)
    }
    // Registers the panel with the native back registry and unregisters on dispose or when the
    // registry, owner or initialPage changes. The callback returns backNavigate's Boolean, which
    // is true when the panel took a back step.
    DisposableEffect(localBack,settings.owner,initialPage){
        val unregister=localBack?.register{
            latestBack.value.invoke()
        }
        onDispose{unregister?.invoke()}
    }
    // Wizard pages map to steps 1 to 4, with start and fixed sharing step 1 and maint and tires
    // sharing step 2. Result pages give null, so no step label is drawn.
    val wizardStep=when(page.value){
        "start"->1
        "fixed"->1
        "maint"->2
        "tires"->2
        "fuel"->3
        "goals"->4
        else->null
    }
    wizardStep?.let{
        Text(
            pick(
                en,
                "Etapa $it de 4",
                "Step $it of 4"
            ),
            style=MaterialTheme.typography.labelLarge
        )
    }
    // Each pair is (English, Portuguese). Unknown page ids, including "result", get the
    // calculation preview title.
    val pageName=when(page.value){
        "start"->
            "1 · Vehicle and fixed costs" to
                "1 · Veículo e fixos"
        "fixed"->
            "1 · Vehicle and fixed costs" to
                "1 · Veículo e fixos"
        "maint"->
            "2 · Maintenance and tires" to
                "2 · Manutenção e pneus"
        "tires"->
            "2 · Maintenance and tires" to
                "2 · Manutenção e pneus"
        "fuel"->
            "3 · Fuel and energy" to
                "3 · Combustível e energia"
        "goals"->
            "4 · Work schedule" to
                "4 · Jornada"
        "cash"->
            "Cost and cash flow" to
                "Custo e desembolso"
        "target"->
            "My goal" to
                "Minha meta"
        "period"->
            "Projections" to
                "Projeções"
        "breakdown"->
            "Cost breakdown" to
                "Composição do custo"
        else->
            "Calculation preview" to
                "Prévia do cálculo"
    }
    // The Portuguese text goes in pick's first text slot, so pageName.second fills
    // it here.
    RefinedTitle(
        pick(
            en,
            pageName.second,
            pageName.first
        )
    )

    // Any page id not listed, including "result", falls into the final else branch, which is the
    // result summary.
    when(page.value) {
        "start"->RefinedCard{
            Text(
                pick(
                    en,
                    "Situação do veículo",
                    "Vehicle ownership"
                )
            )
            // Ownership choices as id to (Portuguese, English); the id is stored in draft.owner
            // and decides which fixed-cost fields appear.
            listOf(
                "owned" to (
                    "Próprio quitado" to
                        "Owned"
                ),
                "financed" to (
                    "Financiado" to
                        "Financed"
                ),
                "rented" to (
                    "Alugado" to
                        "Rented"
                )
            ).forEach{(id,labels)->
                RefinedMenu(
                    pick(
                        en,
                        labels.first,
                        labels.second
                    ),
                    Icons.Outlined.DirectionsCar
                ) {
                    // Stores the chosen owner, then moves on to the fixed-cost pages in a separate
                    // call.
                    update(
                        settings,
                        en,
                        status,
                        draft,
                        issues,
                        draft.value.copy(
                            owner=id
                        )
                    )
                    next(
                        page,
                        status,
                        issues,
                        "fixed"
                    )
                }
            }
        }
        "fixed"->{
            Row(verticalAlignment=Alignment.Top,
                horizontalArrangement=
                    Arrangement.spacedBy(6.dp)
            ) {
                // Chip index i selects the matching when-branch below: 0, 1 or else. Tab changes
                // go through moveFixedPage, not by assigning fixedPage directly.
                listOf(
                    "Vehicle" to "Veículo",
                    "Fixed" to "Fixos",
                    "Contract" to "Contrato"
                ).forEachIndexed{index,labels->
                    FilterChip(
                        selected=fixedPage.intValue==index,
                        onClick={
                            moveFixedPage(
                                index,
                                fixedPage,
                                draft,
                                issues,
                                focusRequest,
                                en,
                                status,
                                maintenancePage
                            )
                        },
                        label={
                            Text(
                                pick(
                                    en,
                                    labels.second,
                                    labels.first
                                )
                            )
                        }
                    )
                }
            }
            RefinedCard {
                // Sub-tab content: 0 is vehicle value and yearly ownership rates, 1 is other fixed
                // costs and business share, and any other index is the contract tab.
                when(fixedPage.intValue){
                    0->{
                        // A rented vehicle shows only an explanatory note here, so its drafts
                        // never collect vehicle value, IPVA or depreciation from this tab.
                        if(draft.value.owner=="rented")Text(pick(en,"Ve\u00edculo alugado: IPVA, seguro, licenciamento e deprecia\u00e7\u00e3o n\u00e3o entram como encargos de propriedade do motorista.","Rented vehicle: vehicle tax, insurance, licensing and depreciation are not charged as the driver's ownership costs."))else{
                            field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "vehicleValue",
                            pick(
                                en,
                                "Valor do veículo · R$",
                                "Vehicle value · BRL"
                            )
                        )
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "ipvaPercent",
                            pick(
                                en,
                                "IPVA anual · %",
                                "Annual vehicle tax · %"
                            )
                        )
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "depreciationPercent",
                            pick(
                                en,
                                "Depreciação anual · %",
                                "Annual depreciation · %"
                            )
                        )
                        }
                    }
                    // Insurance and licensing are asked only for owned or financed vehicles, while
                    // other fixed costs and the business-use share are asked for every owner type.
                    1->{
                        if(draft.value.owner!="rented"){
                            field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "insurance",
                            pick(
                                en,
                                "Seguro · R$/ano",
                                "Insurance · BRL/year"
                            )
                        )
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "licensing",
                            pick(
                                en,
                                "Licenciamento · R$/ano",
                                "Licensing · BRL/year"
                            )
                        )
                        }
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "otherFixed",
                            pick(
                                en,
                                "Outros fixos · R$/mês",
                                "Other fixed · BRL/month"
                            )
                        )
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "share",
                            pick(
                                en,
                                "Uso profissional · %",
                                "Business use · %"
                            )
                        )
                    }
                    else->{
                        // Contract fields depend on ownership: financed asks installment, interest
                        // and fees, each with its own help topic; rented asks rent, an extra
                        // charge and what the rent covers; owned shows a note only.
                        val owner=draft.value.owner
                        if(owner=="financed"){
                            field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "installment",
                            pick(
                                en,
                                "Parcela · R$/mês",
                                "Installment · BRL/month"
                            ),
                            "financing"
                        )
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "interest",
                            pick(
                                en,
                                "Juros · R$/mês",
                                "Interest · BRL/month"
                            ),
                            "financingInterest"
                        )
                        field(
                            settings,
                            en,
                            draft,
                            issues,
                            status,
                            focusRequest,
                            "fees",
                            pick(
                                en,
                                "Encargos · R$/mês",
                                "Fees · BRL/month"
                            ),
                            "financingFees"
                        )
                        }else if(
                            owner=="rented"
                        ){
                            field(
                            settings,en,draft,issues,status,
                            focusRequest,"rental",
                            pick(
                                en,
                                "Aluguel · R$/mês",
                                "Rental · BRL/month"
                            )
                        )
                        // Built with RefinedDecimal directly rather than field so it can carry its
                        // own help text, while it still stores the value under the same values map
                        // key and reads its error and focus the same way.
                        RefinedDecimal(
                            pick(
                                en,
                                "Quilometragem extra cobrada · R$/mês",
                                "Extra-mileage charge · BRL/month",
                            ),
                            draft.value.values["rentalExtraKmCharge"].orEmpty(),
                            {value->
                                val current=draft.value
                                update(
                                    settings,en,status,draft,issues,
                                    current.copy(values=current.values+("rentalExtraKmCharge" to value)),
                                )
                            },
                            pick(
                                en,
                                "Opcional: informe somente o adicional cobrado à parte no mês. Vazio significa nenhuma cobrança informada; o aplicativo não estima excedentes.",
                                "Optional: enter only the extra charge billed separately for the month. Blank means no reported charge; the app does not estimate excess mileage.",
                            ),
                            step=1.0,
                            error=errorText(issues,en,"rentalExtraKmCharge"),
                            focusRequest=focusFor(issues,focusRequest,"rentalExtraKmCharge"),
                            zeroWhenBlank=true,
                        )
                        // Each toggle records whether the rental already covers maintenance or
                        // tires by keeping that item id in draft.covered.
                        listOf(
                            "maintenance" to (
                                "Manutenção" to
                                    "Maintenance"
                            ),
                            "tires" to (
                                "Pneus" to
                                    "Tires"
                            )
                        ).forEach{(item,labels)->
                            val included=
                                item in
                                    draft.value
                                        .covered
                            RefinedToggle(
                                pick(
                                    en,
                                    labels.first,
                                    labels.second
                                )+
                                    pick(
                                        en,
                                        " incluído",
                                        " included"
                                    ),
                                included
                            ) {
                                // Reads covered again inside the callback so the toggle works on
                                // the current draft, adding the id when switched on and removing
                                // it when switched off.
                                val covered=draft.value.covered
                                update(
                                    settings,
                                    en,
                                    status,
                                    draft,
                                    issues,
                                    draft.value.copy(
                                        covered=if(it) covered+item else covered-item
                                    )
                                )
                            }
                        }
                        }else{
                            // Owned vehicles have no contract costs, so this tab has nothing to
                            // fill in.
                            Text(
                                pick(
                                    en,
                                    "Veículo quitado: sem parcela ou aluguel.",
                                    "Owned vehicle: no installment or rental."
                                )
                            )
                        }
                    }
                }
            }
            DriveMaxButton(
                {
                    // Validates the current sub-tab and then moves to the next one, or to the
                    // maintenance page after tab 2.
                    advanceFixedPage(
                        fixedPage,
                        draft,
                        issues,
                        focusRequest,
                        en,
                        status,
                        maintenancePage,
                        page
                    )
                },
                Modifier.fillMaxWidth()
            ) {
                Text(
                    pick(
                        en,
                        "Continuar",
                        "Continue"
                    )
                )
            }
        }
        "maint"->{
            // Clamps the stored index to the last maintenance item. With 2 items and a stored 3
            // the index becomes 1; with an empty list size-1 is -1, which coerceAtLeast lifts to
            // 0.
            val current=
                maintenancePage.intValue.coerceAtMost(
                    (
                        draft.value
                            .maintenance
                            .size-1
                        ).coerceAtLeast(0)
                )
            RefinedCard{
                // The maintenance panel gets the same state holders, so its edits and page changes
                // go through the same issues, status and focus counter; its result is invoked with
                // the card's receiver scope.
                GuidedCostMaintenancePanel(
                    settings,
                    en,
                    draft,
                    issues,
                    current,
                    maintenancePage,
                    status,
                    focusRequest
                )(this)
            }
            // Shows only the issue keyed exactly "maintenance"; issues for single items are shown
            // by the maintenance panel.
            errorText(issues,en,"maintenance")?.let{
                Text(
                    it,
                    color=MaterialTheme.colorScheme.error
                )
            }
            // Validates the "maint" stage; on failure checkStage also jumps maintenancePage to the
            // failing item.
            DriveMaxButton(
                {
                    maintenanceDone(
                        draft,
                        issues,
                        focusRequest,
                        en,
                        status,
                        maintenancePage,
                        page
                    )
                },
                Modifier.fillMaxWidth()
            ) {
                Text(
                    pick(
                        en,
                        "Continuar",
                        "Continue"
                    )
                )
            }
        }
        "tires"->{
            // Tire price per set, tire life in km and a per-km repair reserve are the variable
            // inputs of this step.
            RefinedCard{
                field(
                    settings,en,draft,issues,status,focusRequest,
                    "tires",
                    pick(
                        en,
                        "Pneus · R$/conjunto",
                        "Tires · BRL/set"
                    )
                )
                field(
                    settings,en,draft,issues,status,focusRequest,
                    "tireKm",
                    pick(
                        en,
                        "Vida útil · km",
                        "Life · km"
                    )
                )
                // Finer step because this value is money per km.
                field(
                    settings,en,draft,issues,status,focusRequest,
                    "corrective",
                    pick(
                        en,
                        "Reserva corretiva · R$/km",
                        "Repair reserve · BRL/km"
                    ),
                    step=0.01
                )
            }
            DriveMaxButton(
                {
                    tiresDone(
                        draft,issues,focusRequest,en,status,maintenancePage,page
                    )
                },
                Modifier.fillMaxWidth()
            ){
                Text(
                    pick(
                        en,"Continuar","Continue"
                    )
                )
            }
        }
        "fuel"->{
            // Fuel inputs are shown or hidden by the fuel type and the hybrid share read from the
            // current draft.
            RefinedCard{
                val fuel=draft.value.fuel
                // Parsed from the stored text, so the visibility rules below follow what the user
                // has typed so far.
                val hybrid=DriverCostBreakdownRules.number(draft.value.values["hybridShare"].orEmpty())
                SettingsChoice(pick(en,"Tipo","Type"),
                    listOf("gasoline" to pick(en,"Gasolina","Gasoline"),"ethanol" to pick(en,"Etanol","Ethanol"),"diesel" to "Diesel","gnv" to "GNV","electric" to pick(en,"Elétrico","Electric"),"hybrid" to pick(en,"Híbrido","Hybrid")),
                    fuel){update(settings,en,status,draft,issues,draft.value.copy(fuel=it))}
                // A fully electric vehicle, or a hybrid with 0% fuel-powered
                // distance, has no fuel expense.
                val electricOnly=fuel=="electric"||
                    (fuel=="hybrid"&&hybrid==0.0)
                if(!electricOnly){
                    field(settings,en,draft,issues,status,focusRequest,
                    "fuelPrice",pick(en,"Preço · R$/litro ou m³","Price · BRL/liter or m³"),step=0.05)
                    field(settings,en,draft,issues,status,focusRequest,
                        "consumption",pick(en,"Consumo · km/l ou km/m³","Consumption · km/l or km/m³"),step=0.1)
                }
                // Electric price and use are asked for electric vehicles and for hybrids not at
                // exactly 100% fuel-powered distance. A hybrid at 60% shows both groups, at 100%
                // only fuel, and at 0% only electricity.
                if(fuel=="electric"||(fuel=="hybrid"&&hybrid!=100.0)){
                    field(settings,en,draft,issues,status,focusRequest,
                        "electricPrice",pick(en,"Energia · R$/kWh","Energy · BRL/kWh"),step=0.05)
                    field(settings,en,draft,issues,status,focusRequest,
                        "electricUse",pick(en,"Consumo · kWh/100km","Use · kWh/100km"))
                }
                // The split field exists only for hybrids, so other fuel types never show or edit
                // hybridShare.
                if(draft.value.fuel=="hybrid") field(settings,en,draft,issues,status,focusRequest,"hybridShare",pick(en,
                    "Percurso com combustível · %",
                    "Fuel-powered distance · %"))
            }
            // Validates the "fuel" stage and then moves to the goals page.
            DriveMaxButton({fuelDone(draft,issues,focusRequest,en,status,maintenancePage,page)},Modifier.fillMaxWidth()){Text(pick(en,"Continuar","Continue"))}
        }
        "goals"->{
            Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){
            // Going back to Distance only clears issues. Going forward to Hours goes through
            // distanceGoal.
            FilterChip(goalPage.intValue==0,{goalPage.intValue=0;issues.value=emptyList()},{Text(pick(en,"Percurso","Distance"))})
            Spacer(Modifier.width(6.dp))
            // The Hours chip validates the distance tab first and opens Hours only if it passes.
            FilterChip(goalPage.intValue==1,{distanceGoal(draft,issues,focusRequest,en,status,maintenancePage,goalPage)},{Text(pick(en,"Horas","Hours"))})
            }
            RefinedCard{
                if(goalPage.intValue==0){
                    val monthError=errorText(issues,en,"month")!=null
                    // Input longer than seven characters is rejected and the field keeps its
                    // previous text. This field takes focus only through focusMonth and the
                    // LaunchedEffect above.
                    OutlinedTextField(draft.value.month,{if(it.length<=7)update(settings,en,status,draft,issues,draft.value.copy(month=it))},modifier=Modifier.fillMaxWidth().focusRequester(focusMonth).bringIntoViewRequester(requestMonth),label={Text(pick(en,"Mês","Month"))},supportingText={errorText(issues,en,"month")?.let{Text(it)}},isError=monthError,singleLine=true)
                    field(settings,en,draft,issues,status,focusRequest,"kmDay",pick(en,"Km por dia","Km per day"))
                    // Focusable so a "weekdays" issue can move focus and scroll to this label,
                    // since the chips themselves take no focus requester.
                    Text(pick(en,"Dias trabalhados","Workdays"),Modifier.focusRequester(focusWeekdays).bringIntoViewRequester(requestWeekdays).focusable())
                    errorText(issues,en,"weekdays")?.let{Text(it,color=MaterialTheme.colorScheme.error)}
                    // Days 1 to 7 run Monday to Sunday, and chunked(4) places Monday to Thursday
                    // in the first row and Friday to Sunday in the second. Tapping a chip adds the
                    // day or removes it if it is already chosen.
                    listOf(1 to (pick(en,"Seg","Mon")),2 to (pick(en,"Ter","Tue")),3 to (pick(en,"Qua","Wed")),4 to (pick(en,"Qui","Thu")),5 to (pick(en,"Sex","Fri")),6 to (pick(en,"Sáb","Sat")),7 to (pick(en,"Dom","Sun"))).chunked(4).forEach{row->Row(verticalAlignment=Alignment.Top,horizontalArrangement=Arrangement.spacedBy(4.dp)){row.forEach{(day,label)->
                        FilterChip(day in draft.value.weekdays,{
                            val weekdays=draft.value.weekdays
                            update(settings,en,status,draft,issues,draft.value.copy(weekdays=if(day in weekdays) weekdays-day else weekdays+day))
                        },{Text(label)})
                    }}}
                }else{
                    // The helpKey arguments "worked" and "driven" choose the help topics, and
                    // field formats both keys as hours.
                    field(settings,en,draft,issues,status,focusRequest,"hoursDay",pick(en,"Horas trabalhadas/dia","Work hours/day"),"worked")
                    field(settings,en,draft,issues,status,focusRequest,"drivingHours",pick(en,"Horas em movimento/dia","Driving hours/day"),"driven")
                    Text(pick(en,"A meta é opcional e pode ser definida separadamente em Minha meta.","Your optional goal can be set separately in My goal."))
                }
            }
            // On the distance tab the button checks "distance" and opens the hours tab. On the
            // hours tab it checks "hours" and then runs showResult, which checks every stage again
            // before opening the result.
            DriveMaxButton({
                if(goalPage.intValue==0){
                    if(checkStage(draft,issues,focusRequest,en,status,maintenancePage,"distance"))goalPage.intValue=1
                }else if(checkStage(draft,issues,focusRequest,en,status,maintenancePage,"hours")){
                    showResult(draft,issues,status,page,fixedPage,goalPage,focusRequest,en,maintenancePage)
                }
            },Modifier.fillMaxWidth()){Text(if(goalPage.intValue==0)pick(en,"Continuar","Continue") else pick(en,"Ver resultado","View result"))}
        }
        "period"->{
            // The year option is twelve months, not a calendar year, so it multiplies the monthly
            // totals by 12.
            val periods=listOf("day" to (pick(en,"Dia","Day")),"week" to (pick(en,"Semana","Week")),"month" to (pick(en,"Mês","Month")),"year" to (pick(en,"12 meses equivalentes","12 equivalent months")))
            val selectedPeriod=expensePeriod.value
            SettingsChoice(pick(en,"Período","Period"),periods,selectedPeriod){expensePeriod.value=it}
            // Monthly totals scaled to the selected horizon.
            val activeDays=calc?.days
            val weekdayCount=draft.value.weekdays.size.toDouble()
            // Day divides by the active days of the month and week scales by chosen weekdays over
            // active days. With 22 active days and 5 weekdays, a 4400 revenue becomes 200 per day
            // and 4400 × 5/22 = 1000 per week.
            val multiplier=if(activeDays==null)null else when(selectedPeriod){
                "day"->1.0/activeDays
                "week"->weekdayCount/activeDays
                "year"->12.0
                else->1.0
            }
            // Distance, revenue, costs and profit all use the same multiplier, so the lines stay
            // consistent for the chosen horizon.
            RefinedCard{RefinedResult(pick(en,"Percurso","Distance"),calc?.let{DisplayAmounts.distance(it.km*(multiplier?:1.0))}?:"—",calc!=null);ResultLine(pick(en,"Receita","Revenue"),calc?.revenue?.let{it*(multiplier?:1.0)});ResultLine(pick(en,"Custos","Costs"),calc?.costs?.totalPerMonth?.let{it*(multiplier?:1.0)});ResultLine(pick(en,"Lucro","Profit"),calc?.profit?.let{it*(multiplier?:1.0)})}
        }
        "cash"->RefinedCard{ResultLine(pick(en,"Custo econômico / mês","Economic cost / month"),calc?.costs?.totalPerMonth)
            ResultLine(pick(en,"Desembolso / mês","Cash outflow / month"),calc?.costs?.cashFlow?.perMonth)}
        "breakdown"->RefinedCard{calc?.rows?.filter{it.second>0}?.forEach{(label,value)->ResultLine(if(label=="Quilometragem extra cobrada")pick(en,label,"Extra-mileage charge") else UiStrings.translate(label,LocalAppLanguage.current),value)}?:IncompleteDataMessage(en,draft)}
        "target"->{
            // The goal planner works on the current draft, and its callback uses showResult, so it
            // reaches the result only after every stage passes.
            GoalPlanningPanelR335(
                settings,
                draft.value
            ) {
                showResult(
                    draft,
                    issues,
                    status,
                    page,
                    fixedPage,
                    goalPage,
                    focusRequest,
                    en,
                    maintenancePage
                )
            }
        }
        else->{
            // Result summary: cost per km with an explanation dialog, links to the detail pages,
            // the apply button and a way back to the start.
            RefinedCard{
                ResultLine(
                    pick(
                        en,
                        "Custo por km",
                        "Cost per km"
                    ),
                    calc?.costs?.totalPerKm,
                    "/km",
                    calc!=null
                )
                // When calc is null, the cost per km line is shown disabled, and
                // IncompleteDataMessage explains what is missing.
                if(calc==null)IncompleteDataMessage(en,draft)
                // Opens the shared warning dialog with the explanation of how the cost is formed.
                TextButton(
                    onClick={
                        warning.value=pick(
                            en,
                            "Custo = fixos profissionais + variáveis por km × km previstos. O líquido da oferta desconta apenas o custo por km confirmado. Metas são projeções, não garantias.",
                            "Cost = business fixed costs + variable costs per km × planned km. Offer net earnings subtract only your confirmed cost per km. Goals are projections, not guarantees."
                        )
                    }
                ) {
                    Text(
                        pick(
                            en,
                            "Sobre o cálculo",
                            "About calculations"
                        )
                    )
                }
            }
            RefinedMenu(
                pick(
                    en,
                    "Alcançar minha meta",
                    "Reach my goal"
                ),
                Icons.Outlined.Flag
            ){
                next(
                    page,
                    status,
                    issues,
                    "target"
                )
            }
            RefinedMenu(
                pick(
                    en,
                    "Projeções",
                    "Projections"
                ),
                Icons.Outlined.DateRange
            ){
                next(
                    page,
                    status,
                    issues,
                    "period"
                )
            }
            RefinedMenu(
                pick(
                    en,
                    "Composição do custo",
                    "Cost breakdown"
                ),
                Icons.Outlined.PieChart
            ){
                next(
                    page,
                    status,
                    issues,
                    "breakdown"
                )
            }
            RefinedMenu(
                pick(
                    en,
                    "Custo e desembolso",
                    "Cost and cash flow"
                ),
                Icons.Outlined.AccountBalanceWallet
            ){
                next(
                    page,
                    status,
                    issues,
                    "cash"
                )
            }
            // Disabled while the calculation is null, and pressing it only opens the confirmation
            // dialog below.
            DriveMaxButton(
                {confirmApply.value=true},Modifier.fillMaxWidth(),
                calc!=null
            ) {
                Text(pick(en,"Aplicar ao semáforo","Apply to signal"))
            }
            // Returns to the ownership choice; the stored draft is kept, so earlier values come
            // back in each field.
            RefinedMenu(pick(en,"Revisar valores","Review values"),Icons.Outlined.Edit){next(page,status,issues,"start")}
        }
    }
    // Detail pages get an explicit way back to the summary, which also clears status and issues
    // through next.
    if(page.value in setOf("target","period","breakdown","cash"))DriveMaxOutlinedButton({next(page,status,issues,"result")},Modifier.fillMaxWidth()){Text(pick(en,"Voltar ao resultado","Back to result"))}
    // While inside the wizard, the result can be opened directly through
    // showResult.
    if(page.value in setOf("fixed","maint","tires","fuel","goals"))TextButton({showResult(draft,issues,status,page,fixedPage,goalPage,focusRequest,en,maintenancePage)}){Text(pick(en,"Resultado","Result"))}
    // Status holds the latest validation, save or apply message, and every page change through
    // next clears it.
    if(status.value.isNotBlank())Text(
        status.value
    )

    // Page-local shortcuts for the cost calculation.
    if(page.value!="target"){
        val shortcutPrimary=pick(en,"Atalhos dos meus gastos","Expense calculation shortcuts")
        // Shortcuts are hidden while a dialog is open or when the account no longer matches the
        // owner of this panel.
        val workInProgress=confirmApply.value||warning.value!=null||!DriverHistoryStore.ownerUnchanged(settings.owner)
        // The scope key includes owner and page, so each page of each account gets its own
        // shortcut scope. The results shortcut runs the full validation through showResult rather
        // than jumping straight to the result.
        PageShortcutR361(listOf(
            PageShortcutActionR361("known",pick(en,"Custo conhecido","Known cost"),Icons.Outlined.Edit,onKnownCost!=null) { onKnownCost?.invoke() },
            PageShortcutActionR361("expenses",pick(en,"Meus gastos","My expenses"),Icons.Outlined.Calculate) { next(page,status,issues,"start") },
            PageShortcutActionR361("results",pick(en,"Ver resultado","View results"),Icons.Outlined.Assessment) { showResult(draft,issues,status,page,fixedPage,goalPage,focusRequest,en,maintenancePage) },
            PageShortcutActionR361("goals",pick(en,"Metas","Goals"),Icons.Outlined.Flag) { next(page,status,issues,"target") },
        ),
            label=shortcutPrimary,
            scopeKey="guided-cost:${settings.owner}:${page.value}",
            visible=!workInProgress)
    }

    // Dismissing or confirming both just clear the message, which closes the dialog.
    warning.value?.let{message->
        AlertDialog(
            onDismissRequest={
                warning.value=null
            },
            confirmButton={
                TextButton(
                    onClick={
                        warning.value=null
                    }
                ){
                    Text(
                        pick(
                            en,
                            "Entendi",
                            "Got it"
                        )
                    )
                }
            },
            title={
                Text(
                    pick(
                        en,
                        "Sobre o cálculo",
                        "About calculations"
                    )
                )
            },
            text={Text(message)}
        )
    }
    // Rounded half up to cents through BigDecimal. BigDecimal.valueOf reads the decimal form of
    // the double, so 0.845 becomes 0.85 and 0.8449 becomes 0.84.
    val calculatedCost=calc?.costs?.totalPerKm?.let {
        BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP).toDouble()
    }
    // Shown only while both a confirmation is pending and a rounded cost exists, so the dialog
    // closes if the calculation becomes null.
    if(confirmApply.value&&calculatedCost!=null)AlertDialog({confirmApply.value=false},confirmButton={TextButton({
        // onApplied is called only when no onApplyDraft was given. The dialog closes only on
        // success; on failure it stays open and the status shows the error.
        val confirmed=onApplyDraft?.invoke(draft.value,calculatedCost)?:onApplied(calculatedCost)
        if(confirmed)confirmApply.value=false
        status.value=if(confirmed)pick(en,"Custo salvo.","Cost saved.") else pick(en,"Não foi possível aplicar. Confira sua conta.","Unable to apply. Check your account.")
    }){Text(pick(en,"Confirmar","Confirm"))}},dismissButton={TextButton({confirmApply.value=false}){Text(pick(en,"Cancelar","Cancel"))}},title={Text(pick(en,"Confirmar custo por km?","Confirm cost per km?"))},text={Text(pick(en,"Aplicar ${DisplayAmounts.money(calculatedCost)}/km às novas ofertas? Pisos, metas e registros anteriores serão preservados.","Apply ${DisplayAmounts.money(calculatedCost)}/km to new offers? Thresholds, goals and earlier records are preserved."))})
}

private fun readPage(page: MutableState<String>): String = page.value

private fun writePage(page: MutableState<String>, s: String) { page.value = s }


// Accessors for the state holders of the guided cost form.
internal fun readDraft(draft: MutableState<GuidedCostDraft>): GuidedCostDraft = draft.value

private fun writeDraft(draft: MutableState<GuidedCostDraft>, value: GuidedCostDraft) { draft.value = value }

private fun writeStatus(status: MutableState<String>, s: String) { status.value = s }

private fun readApply(applied: MutableState<Boolean>): Boolean = applied.value

private fun writeApply(applied: MutableState<Boolean>, z: Boolean) { applied.value = z }

private fun readHelp(helpText: MutableState<String>): String = helpText.value

private fun writeHelp(helpText: MutableState<String>, s: String) { helpText.value = s }

private fun readStatus(status: MutableState<String>): String = status.value

private fun readFixedPage(fixedPage: MutableIntState): Int = fixedPage.intValue

private fun writeFixedPage(fixedPage: MutableIntState, i: Int) { fixedPage.intValue = i }

private fun readMaintenancePage(maintenancePage: MutableIntState): Int = maintenancePage.intValue

internal fun writeMaintenancePage(maintenancePage: MutableIntState, i: Int) { maintenancePage.intValue = i }

private fun readGoalTab(goalTab: MutableIntState): Int = goalTab.intValue

private fun writeGoalTab(goalTab: MutableIntState, i: Int) { goalTab.intValue = i }

private fun readIssues(issues: MutableState<List<GuidedCostValidationR335.Issue>>): List<GuidedCostValidationR335.Issue> = issues.value

private fun writeIssues(issues: MutableState<List<GuidedCostValidationR335.Issue>>, list: List<GuidedCostValidationR335.Issue>) { issues.value = list }

private fun readFocusRevision(focusRevision: MutableIntState): Int = focusRevision.intValue

private fun writeFocusRevision(focusRevision: MutableIntState, i: Int) { focusRevision.intValue = i }

private fun readPeriod(period: MutableState<String>): String = period.value

private fun writePeriod(period: MutableState<String>, s: String) { period.value = s }

/**
 * Central write path for draft edits. The account check comes first, so a stale screen cannot
 * overwrite a draft belonging to another owner.
 */
internal fun update(
        settings: RefinementSettings,
        en: Boolean,
        status: MutableState<String>,
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        value: GuidedCostDraft,
) {
        // If the signed-in owner differs from this panel's owner, the edit is dropped and the
        // draft, issues and storage are left untouched.
        if (!DriverHistoryStore.ownerUnchanged(settings.owner)) {
                writeStatus(status, pick(en, "Sua conta mudou. Reabra a tela.", "Your account changed. Reopen this screen."))
                return
        }
        // Clearing every issue means any edit removes all error markers until the next validation,
        // not only the marker of the edited field.
        writeDraft(draft, value)
        writeStatus(status, "")
        writeIssues(issues, emptyList())
        // The in-memory draft is updated before saving, so a failed save keeps the edit on screen
        // and only replaces the cleared status with the save error.
        val saved = runCatching { GuidedCostStore.save(settings, value) }
        if (saved.isFailure) {
                writeStatus(status, pick(en, "Não foi possível salvar o rascunho.", "Unable to save draft."))
        }
}

/**
 * Validates one stage of the current draft and returns true when it has no issues. Stage ids are
 * "fixed0" to "fixed2", "maint", "tires", "fuel", "distance" and "hours".
 */
private fun checkStage(
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        focusRevision: MutableIntState,
        en: Boolean,
        status: MutableState<String>,
        maintenancePage: MutableIntState,
        stage: String,
): Boolean {
        // Replaces the whole issue list, so issues from earlier stages disappear once another
        // stage is checked.
        writeIssues(issues, GuidedCostValidationR335.issues(readDraft(draft), stage))
        if (readIssues(issues).isNotEmpty()) {
                // Incrementing the counter restarts the focus effect and gives the first issue's
                // field a new focus value through focusFor.
                writeFocusRevision(focusRevision, readFocusRevision(focusRevision) + 1)
                writeStatus(status, pick(en, "Confira o campo indicado antes de continuar.", "Check the indicated field before continuing."))
                // Maintenance keys carry their page index after the first dot.
                if (stage == "maint") readIssues(issues).first().key.split('.').getOrNull(1)?.toIntOrNull()?.let { page -> writeMaintenancePage(maintenancePage, page) }
        } else {
                writeStatus(status, "")
        }
        return readIssues(issues).isEmpty()
}

/**
 * Returns the message of the first issue with this exact key, in English or Portuguese, or null
 * when the key has no issue or its message is null.
 */
internal fun errorText(
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        en: Boolean,
        key: String,
): String? {
        val issue = (readIssues(issues).firstOrNull { it.key == key }
        )
        if (issue?.let { item -> if (en) item.en else item.pt } == null) {
                return null
        } else {
                return (issue?.let { item -> if (en) item.en else item.pt } )
        }
}

/**
 * Only the field matching the first issue gets the current counter; every other field gets 0. With
 * issues for kmDay then weekdays and a counter of 3, kmDay receives 3 and all other fields receive
 * 0.
 */
internal fun focusFor(
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        focusRevision: MutableIntState,
        key: String,
): Int = if ((readIssues(issues).firstOrNull()?.key != key)) 0 else readFocusRevision(focusRevision)

/**
 * Standard numeric input bound to draft.values[key], with its label, help topic, error text and
 * focus value all derived from the key.
 */
@Composable
private fun field(
        settings: RefinementSettings,
        en: Boolean,
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        status: MutableState<String>,
        focusRevision: MutableIntState,
        key: String,
        label: String,
        helpKey: String = key,
        step: Double = 1.0,
) {
        val currentDraft = readDraft(draft)
        val current = currentDraft.values[key].orEmpty()
        // A few keys are mapped to a different help topic name, "fuelPrice" to "fuel" and "kmDay"
        // to "km"; all other help keys are used as they are.
        val helpTopic = when (helpKey) {
                "fuelPrice" -> "fuel"
                "tires" -> "tires"
                "kmDay" -> "km"
                else -> helpKey
        }
        // On change the draft is rebuilt with the new text under the key and sent through update,
        // after which issues for this key are filtered out. Percent fields and consumption get a
        // ruler capped at 100, and the two hour keys use the hours format.
        RefinedDecimal(
                        label =label,
                        value =current,
                        onChange ={ next -> update(settings, en, status, draft, issues, readDraft(draft).copy(values = readDraft(draft).values + (key to next))); writeIssues(issues, readIssues(issues).filter { it.key != key }) },
                        help =CriteriaHelp.text(helpTopic),
                        step =step,
                        zeroWhenBlank =key in CostBlankDefaults.guidedKeys,
                        rulerMax =if (key in setOf("share", "hybridShare", "ipvaPercent", "depreciationPercent", "consumption")) 100.0 else null,
                        format =when (key) { "hoursDay", "drivingHours" -> RefinedNumberFormat.HOURS; else -> null },
                        error =errorText(issues, en, key),
                        focusRequest =focusFor(issues, focusRevision, key),
        )
}

/**
 * Finds the first stage with issues in wizard order and opens its page, sub-tab or goals tab, then
 * runs checkStage to fill issues and request focus. When every stage passes, issues and status are
 * cleared and the result page opens.
 */
private fun showResult(
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        status: MutableState<String>,
        page: MutableState<String>,
        fixedPage: MutableIntState,
        goalTab: MutableIntState,
        focusRevision: MutableIntState,
        en: Boolean,
        maintenancePage: MutableIntState,
) {
        // The order matters: the earliest failing step is shown first. For example, a failure in
        // "fixed2" opens page "fixed" with tab 2, and a failure in "hours" opens page "goals" with
        // tab 1.
        listOf("fixed0", "fixed1", "fixed2", "maint", "tires", "fuel", "distance", "hours")
                .firstOrNull { GuidedCostValidationR335.issues(readDraft(draft), it).isNotEmpty() }
                ?.let { stage -> writePage(page, if (stage.startsWith("fixed")) "fixed" else if (stage in setOf("distance", "hours")) "goals" else stage); if (stage.startsWith("fixed")) writeFixedPage(fixedPage, stage.last().digitToInt()); if (stage in setOf("distance", "hours")) writeGoalTab(goalTab, if (stage == "distance") 0 else 1); checkStage(draft, issues, focusRevision, en, status, maintenancePage, stage) }
                ?: run { writeIssues(issues, emptyList()); writeStatus(status, ""); writePage(page, "result") }
}

/**
 * Null values show a dash and are never marked automatic, whatever the caller passes.
 */
@Composable
private fun ResultLine(label: String, value: Double?, suffix: String = "", automatic: Boolean = true) {
    RefinedResult(label, value?.let { DisplayAmounts.money(it) + suffix } ?: "—", automatic && value != null)
}

/**
 * Pairs a short notice with help that lists what the current draft still lacks, as reported by
 * GuidedCostGuidance.
 */
@Composable
private fun IncompleteDataMessage(en: Boolean, draft: MutableState<GuidedCostDraft>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(pick(en, "Complete os dados", "Complete details"), Modifier.weight(1f))
        RefinedHelp(
            pick(en, "Dados que faltam", "Missing details"),
            GuidedCostGuidance.message(draft.value, en)
        )
    }
}

/**
 * Every page switch through here drops the status message and the validation issues, so errors
 * from one page never show up on another.
 */
private fun next(page: MutableState<String>, status: MutableState<String>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, id: String) {
    page.value = id
    status.value = ""
    issues.value = emptyList()
}

// From the fuel page, back always returns to tires; elsewhere the navigation rules decide.
private fun backNavigate(initialPage: String, page: MutableState<String>, fixedPage: MutableIntState, status: MutableState<String>, issues: MutableState<List<GuidedCostValidationR335.Issue>>): Boolean {
    // GuidedCostNavigationRules.back gets the page, the fixed sub-tab and initialPage, and returns
    // null when the panel has no step back to take.
    val step = if (page.value == "fuel") GuidedCostNavigationRules.Step("tires") else GuidedCostNavigationRules.back(page.value, fixedPage.value, initialPage)
    return step?.also {
        fixedPage.value = it.fixedPage
        next(page, status, issues, it.page)
    } != null
}

// Moving forward validates every step in between and stops at the first one that fails.
private fun moveFixedPage(target: Int, fixedPage: MutableIntState, draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState) {
    // Forward moves go one tab at a time: from 0 to 2, fixed0 is checked and the tab becomes 1; if
    // fixed1 then fails, the tab stays at 1 with its issues shown.
    if (target > fixedPage.value) {
        for (step in fixedPage.value until target) {
            if (!checkStage(draft, issues, focusRevision, en, status, maintenancePage, "fixed$step")) {
                fixedPage.value = step
                return
            }
            fixedPage.value = step + 1
        }
    } else {
        // Backward moves, or a tap on the current tab, skip validation and only clear issues; the
        // status message is left as it was.
        fixedPage.value = target
        issues.value = emptyList()
    }
}

/**
 * Leaving tab 2 for maintenance keeps fixedPage at 2, because next does not reset the sub-tab
 * index.
 */
private fun advanceFixedPage(fixedPage: MutableIntState, draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (!checkStage(draft, issues, focusRevision, en, status, maintenancePage, "fixed${fixedPage.value}")) return
    // Tabs 0 and 1 advance to the following tab, and tab 2 leaves for the maintenance page.
    if (fixedPage.value < 2) fixedPage.value += 1 else next(page, status, issues, "maint")
}

/**
 * Each step handler below validates its own stage and advances only on success, giving the chain
 * maint, then tires, then fuel, then goals.
 */
private fun maintenanceDone(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (checkStage(draft, issues, focusRevision, en, status, maintenancePage, "maint")) next(page, status, issues, "tires")
}

/**
 * Validates tire price, tire life and the repair reserve as the "tires" stage before moving to the
 * fuel page.
 */
private fun tiresDone(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (checkStage(draft, issues, focusRevision, en, status, maintenancePage, "tires")) next(page, status, issues, "fuel")
}

/**
 * Validates the "fuel" stage, so the fields shown for the chosen fuel type are checked before the
 * goals page opens.
 */
private fun fuelDone(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (checkStage(draft, issues, focusRevision, en, status, maintenancePage, "fuel")) next(page, status, issues, "goals")
}

/**
 * Moves from the distance tab to the hours tab only when the "distance" stage passes, and stays on
 * the goals page either way.
 */
private fun distanceGoal(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, goalTab: MutableIntState) {
    if (checkStage(draft, issues, focusRevision, en, status, maintenancePage, "distance")) goalTab.intValue = 1
}
