/*
 * Holds the rules behind a floating shortcut icon and its popup. It routes touch streams and turns
 * them into taps, drags and long presses, places the icon and popup inside a bounding box and
 * stores positions as fractions. It also decides which menu actions exist and when they may run,
 * and detects and tints the icon's three signal arcs. The stateful helper classes keep only
 * per-gesture or per-menu flags, so each gesture must start with its DOWN or begin call before
 * moves and finish. All side effects go through passed-in functions.
 */
package br.com.calvizo.app

import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Pure decisions for the floating brand shortcut's touch handling, placement,
 * menu contents and icon drawing.
 */
object FloatingBrandShortcutRules {
    const val ICON_SIZE_DP = 70

    const val PULSE_MILLIS = 1800L
    /**
     * glowAlpha never returns more than this value.
     */
    const val MAX_GLOW_ALPHA = 80
    const val LOGO_DIAMETER_FRACTION = 0.86f

    const val PANEL_BUTTON_BACKGROUND = 0
    /**
     * Translucent value, so compositeOpaque can flatten it over a known background before a
     * contrast check, since contrast reads only the RGB channels.
     */
    val QUICK_PILL_BACKGROUND = 0x99F1FBF6.toInt()
    /**
     * The panel shares the quick pill's background, so changing one changes both.
     */
    val PANEL_BACKGROUND = QUICK_PILL_BACKGROUND
    val QUICK_PILL_INK = 0xFF0B3022.toInt()
    /**
     * Also returned for the MUTED tone by panelToneColor.
     */
    val PANEL_LABEL_INK = 0xFF222C26.toInt()
    val QUICK_PILL_DISABLED_INK = 0xFF222C26.toInt()

    data class Point(val x: Int, val y: Int)
    /**
     * Right and bottom are exclusive, as contains and the detectors' right+1 show; width and
     * height go negative if the edges are swapped.
     */
    data class Box(val left:Int,val top:Int,val right:Int,val bottom:Int){val width get()=right-left;val height get()=bottom-top}
    /** Icon window layout values together with its safe area. */
    data class IconWindowSnapshot(val x:Int,val y:Int,val width:Int,val height:Int,val flags:Int,val gravity:Int,val safe:Box)
    enum class PopupSide{LEFT,RIGHT}
    /**
     * icon and popup are top-left corners; side says which side of the icon the popup sits on.
     */
    data class IconPopupPlacement(val icon:Point,val popup:Point,val side:PopupSide)
    enum class PopupMode { PANEL, QUICK }
    /**
     * True only for PANEL, the same mode readPanelSnapshot requires before reading data.
     */
    fun securePopup(mode:PopupMode):Boolean=mode==PopupMode.PANEL

    enum class Action {
        RECORD_VIDEO, STOP_AND_SAVE_VIDEO, START_WORKDAY, PAUSE_WORKDAY,
        RESUME_WORKDAY, END_WORKDAY, OPEN_APP, HIDE_SHORTCUT,
        SHOW_ACCEPTED_DESTINATION, CYCLE_SIGNAL_STYLE
    }

    /**
     * menuActions treats UNKNOWN like NONE and offers START_WORKDAY; workdayActionEnabled refuses
     * END_WORKDAY for both.
     */
    enum class WorkdayState { NONE, ACTIVE, PAUSED, UNKNOWN }
    enum class Provider { UBER, NINETY_NINE }
    enum class OfferState { REGISTERED, EXPIRED, UNKNOWN }
    /** Last observed ride offer shown in the panel. */
    data class LastOffer(val provider:Provider?=null,val fareCents:Long?=null,val perKmCents:Long?=null,val observedAt:Long?=null,val state:OfferState=OfferState.UNKNOWN)
    /** Semantic tones for panel values. */
    enum class PanelTone{NEUTRAL,MUTED,POSITIVE,NEGATIVE,ACCEPTED_COUNT,OFFER_QUOTE}
    fun panelToneColor(tone:PanelTone):Int=when(tone){PanelTone.NEUTRAL->0xFF13251D.toInt();PanelTone.MUTED->PANEL_LABEL_INK;PanelTone.POSITIVE->0xFF052F17.toInt();PanelTone.NEGATIVE->0xFF571018.toInt();PanelTone.ACCEPTED_COUNT->0xFF092B45.toInt();PanelTone.OFFER_QUOTE->0xFF152C36.toInt()}
    /**
     * Example: 1500 gives POSITIVE, -1 NEGATIVE, 0 NEUTRAL and null MUTED.
     */
    fun panelNetTone(cents:Long?)=when{cents==null->PanelTone.MUTED;cents>0->PanelTone.POSITIVE;cents<0->PanelTone.NEGATIVE;else->PanelTone.NEUTRAL}
    /**
     * A negative count is handled like a missing one; accepted matters only for a non-negative
     * count.
     */
    fun panelCountTone(count:Int?,accepted:Boolean)=if(count==null||count<0)PanelTone.MUTED else if(accepted)PanelTone.ACCEPTED_COUNT else PanelTone.NEUTRAL
    fun panelOfferTone(offer:LastOffer?)=if(offer==null)PanelTone.MUTED else PanelTone.OFFER_QUOTE

    /** Optional metrics shown in the panel. */
    data class PanelSnapshot(val day:String?=null,val recordedNetCents:Long?=null,val completedRides:Int?=null,val lastOffer:LastOffer?=null,val acceptedRecorded:Int?=null)
    /** Drops unparsable days and out-of-range counts and offer values. */
    fun sanitize(snapshot:PanelSnapshot):PanelSnapshot{
        /**
         * Only strings that LocalDate.parse accepts in its default ISO form survive; anything else
         * becomes null instead of throwing.
         */
        val day=snapshot.day?.takeIf{runCatching{LocalDate.parse(it)}.isSuccess}
        val completed=snapshot.completedRides?.takeIf{it>=0}
        val accepted=snapshot.acceptedRecorded?.takeIf{it>=0}
        /**
         * Fare and observedAt must be strictly positive, while a per-km value of zero is kept;
         * provider and state pass through unchanged.
         */
        val offer=snapshot.lastOffer?.copy(fareCents=snapshot.lastOffer.fareCents?.takeIf{it>0},perKmCents=snapshot.lastOffer.perKmCents?.takeIf{it>=0},observedAt=snapshot.lastOffer.observedAt?.takeIf{it>0})
        return snapshot.copy(day=day,completedRides=completed,lastOffer=offer,acceptedRecorded=accepted)
    }
    fun readPanelSnapshot(mode:PopupMode,dataAllowed:()->Boolean,guard:()->Boolean,source:()->PanelSnapshot):PanelSnapshot{
        // The source is read only for the panel while both guards hold; a failing
        // source or a guard that turns false yields an empty snapshot.
        if(mode!=PopupMode.PANEL||!guard()||!dataAllowed())return PanelSnapshot()
        val value=runCatching{sanitize(source())}.getOrElse{PanelSnapshot()}
        // Both guards are checked again after the read, so a permission that turned false during
        // it discards the value.
        return if(!guard()||!dataAllowed())PanelSnapshot()else value
    }

    /** Portuguese labels unless English is requested. */
    fun label(action:Action,english:Boolean)=when(action){
        // Each action maps to a fixed pair, and english=false always yields the Portuguese text.
        Action.RECORD_VIDEO->if(english)"Record video"else"Gravar vídeo"
        Action.STOP_AND_SAVE_VIDEO->if(english)"Stop and save video"else"Parar e salvar vídeo"
        Action.END_WORKDAY->if(english)"End workday"else"Encerrar turno"
        Action.PAUSE_WORKDAY->if(english)"Pause workday"else"Pausar turno"
        Action.CYCLE_SIGNAL_STYLE->if(english)"Signal"else"Semáforo"
        Action.START_WORKDAY->if(english)"Start workday"else"Iniciar turno"
        Action.RESUME_WORKDAY->if(english)"Resume workday"else"Retomar turno"
        Action.OPEN_APP->if(english)"Open DriveMax"else"Abrir DriveMax"
        Action.HIDE_SHORTCUT->if(english)"Hide shortcut"else"Ocultar atalho"
        Action.SHOW_ACCEPTED_DESTINATION->if(english)"View destination"else"Ver destino"
    }
    /** Compact base actions: {Record, Workday, End, Open}. */
    fun menuActions(recording:Boolean,paused:Boolean=false):List<Action> =menuActions(recording,if(paused)WorkdayState.PAUSED else WorkdayState.ACTIVE)
    /**
     * Always four items: index 0 is the record toggle, index 1 the workday toggle, then
     * END_WORKDAY and OPEN_APP. panelActions relies on these positions. Example: not recording and
     * PAUSED gives RECORD_VIDEO, RESUME_WORKDAY, END_WORKDAY, OPEN_APP. The Boolean overload maps
     * paused=false to ACTIVE, never NONE.
     */
    fun menuActions(recording:Boolean,workday:WorkdayState)=listOf(
        if(recording)Action.STOP_AND_SAVE_VIDEO else Action.RECORD_VIDEO,
        when(workday){WorkdayState.NONE,WorkdayState.UNKNOWN->Action.START_WORKDAY;WorkdayState.PAUSED->Action.RESUME_WORKDAY;WorkdayState.ACTIVE->Action.PAUSE_WORKDAY},
        Action.END_WORKDAY,Action.OPEN_APP)
    /** Order: {Record, Workday, End, Open, Destination}. */
    fun quickActions(recording:Boolean,workday:WorkdayState)=
        menuActions(recording,workday)+Action.SHOW_ACCEPTED_DESTINATION
    /** Order: {Workday, Record, End, Open, Destination, Hide}. */
    fun panelActions(recording:Boolean,workday:WorkdayState):List<Action>{
        val base=menuActions(recording,workday)
        // Swaps the first two base items so the workday toggle leads. HIDE_SHORTCUT appears only
        // in this list, which is why MenuController.select accepts it separately.
        return listOf(base[1],base[0],base[2],base[3],Action.SHOW_ACCEPTED_DESTINATION,Action.HIDE_SHORTCUT)
    }

    /**
     * Record, stop and end share one tint and pause has its own; start, resume and all others get
     * the default.
     */
    fun actionGlyphColor(action:Action)=when(action){
        Action.RECORD_VIDEO,Action.STOP_AND_SAVE_VIDEO,Action.END_WORKDAY->0xFF7B1A23.toInt()
        Action.PAUSE_WORKDAY->0xFF5A3D00.toInt()
        else->0xFF084B2A.toInt()
    }
    fun workdayActionEnabled(action:Action,state:WorkdayState)=when(action){
        // Ending needs a started workday; cycling the signal needs an active one.
        Action.END_WORKDAY->state==WorkdayState.ACTIVE||state==WorkdayState.PAUSED
        Action.CYCLE_SIGNAL_STYLE->state==WorkdayState.ACTIVE
        else->true
    }


    /**
     * Null when the catalog is empty, holds a blank or duplicate entry, or lacks current;
     * otherwise it wraps around. Example: catalog a, b, c with current c gives a.
     */
    fun nextSignalStyle(catalog:List<String>,current:String?)=
        catalog.takeIf{it.isNotEmpty()&&it.none(String::isBlank)&&it.distinct().size==it.size}
            ?.indexOf(current)?.takeIf{it>=0}?.let{catalog[(it+1)%catalog.size]}
    /** Advances to the next style while permitted; failures count as not written. */
    fun cycleSignalStyle(catalog:List<String>,current:()->String,permitted:()->Boolean,write:(String)->Boolean):Boolean=runCatching{
        // permitted is checked before reading current, after it and right before write; any
        // exception, including one from write, yields false.
        permitted()&&current().let{style->permitted()&&nextSignalStyle(catalog,style)?.let{permitted()&&write(it)}==true}
    }.getOrDefault(false)
    /**
     * Keeps only the open flag and a per-opening guard; recording, workday and enablement are read
     * afresh on every select. newGuard supplies a new guard on each open, and dismiss replaces it
     * with one that always refuses.
     */
    class MenuController(private val recording:()->Boolean,private val allowed:()->Boolean,private val enabled:(Action)->Boolean,private val execute:(Action)->Unit,private val paused:()->Boolean={false},private val workday:(()->WorkdayState)?=null,private val newGuard:()->(()->Boolean)={{true}}){
        /** Whether the menu is currently open. */
        var expanded=false
            private set(value){field=value}
        // Refuses until open installs a guard, so nothing passes before the first opening.
        private var guard:()->Boolean={false}
        // workday wins when supplied; without it only PAUSED or ACTIVE can result.
        private fun state()=workday?.invoke()?:if(paused())WorkdayState.PAUSED else WorkdayState.ACTIVE
        // Expanded only when allowed and the new guard both agree at opening time.
        fun open():Boolean{guard=newGuard();expanded=allowed()&&guard();return expanded}
        fun dismiss(){expanded=false;guard={false}}
        fun select(action:Action):Boolean{
            if(!expanded)return false
            // CYCLE_SIGNAL_STYLE is the only action that keeps the menu open.
            val repeatable=action==Action.CYCLE_SIGNAL_STYLE
            // Any finite action closes the menu; a repeatable toggle keeps it open.
            if(!repeatable)expanded=false
            // Any exception from the lambdas closes the menu before it propagates.
            try{
                // A refusal here closes the menu even for the repeatable action.
                if(!allowed()||!guard())return false.also{expanded=false}
                val currentState=state()
                // The repeatable action needs an ACTIVE workday. Any other action must be
                // HIDE_SHORTCUT or appear in quickActions for the current state. So PAUSE_WORKDAY
                // is rejected while PAUSED, because that list offers RESUME_WORKDAY.
                val member=if(repeatable)currentState==WorkdayState.ACTIVE else action==Action.HIDE_SHORTCUT||action in quickActions(recording(),currentState)
                if(!guard()||!member||!workdayActionEnabled(action,currentState)||!enabled(action)){
                    return false.also{expanded=false}
                }
                // expanded is read again below, so a dismiss during execute makes a repeatable
                // select return false.
                execute(action)
                // The command may change state; a repeatable action keeps the menu
                // open only while everything still permits it.
                if(repeatable&&(!expanded||!allowed()||!guard()||state()!=WorkdayState.ACTIVE||!enabled(action))){
                    expanded=false
                    return false
                }
                return true
            }catch(t:Throwable){expanded=false;throw t}
        }
    }
    /** Selects an action, dismissing the menu when it is not executed. */
    fun selectOrDismiss(controller:MenuController,action:Action,dismiss:()->Unit):Boolean{
        // A throwing select counts as not selected, so dismiss still runs.
        val selected=runCatching{controller.select(action)}.getOrDefault(false)
        if(!selected)dismiss()
        return selected
    }
    /** Touches that begin outside the panel are consumed and dismiss it on release. */
    class ModalMenuGesture{
        private var outsideGesture=false
        fun route(touch:Touch,insidePanel:Boolean):TouchRoute{
            // The DOWN decides for the whole stream. Before any DOWN the flag is false, so stray
            // events go to the children.
            if(touch==Touch.DOWN)outsideGesture=!insidePanel
            if(!outsideGesture)return TouchRoute.CHILDREN
            // After an outside DOWN, MOVE and OTHER are consumed; UP ends the stream with a
            // dismiss, while CANCEL ends it without one.
            return when(touch){Touch.UP->{outsideGesture=false;TouchRoute.CONSUME_AND_DISMISS};Touch.CANCEL->{outsideGesture=false;TouchRoute.CONSUME};else->TouchRoute.CONSUME}
        }
    }
    /** Where the events of one DOWN..UP/CANCEL stream are routed. */
    enum class IconStreamRoute{ICON,OTHER,CONSUME}
    enum class Touch{DOWN,MOVE,UP,CANCEL,OTHER}
    class PopupTouchOwnership{
        var active=false;private set
        var closing=false;private set
        /**
         * active spans one DOWN..UP or CANCEL stream; MOVE and OTHER leave it unchanged.
         */
        fun observe(touch:Touch){if(touch==Touch.DOWN)active=true else if(touch==Touch.UP||touch==Touch.CANCEL)active=false}
        /**
         * Marks closing on every call and returns true only when no stream is in progress.
         */
        fun requestRemoval()=!active.also{closing=true}
    }
    class PopupIconStream{
        private var active=false;private var icon=false
        /** Set once the stream is unauthorized or multi-pointer; it then only consumes. */
        var retired=false;private set
        fun route(touch:Touch,startsInsideIcon:Boolean,authorized:Boolean,singlePointer:Boolean=true):IconStreamRoute{
            // Each DOWN starts a stream and clears retirement, so retirement lasts until the next
            // DOWN.
            if(touch==Touch.DOWN){active=true;icon=startsInsideIcon;retired=false}
            // Events without a preceding DOWN are swallowed.
            if(!active)return IconStreamRoute.CONSUME
            if(!authorized||!singlePointer)retired=true
            // Example: a DOWN inside the icon while authorized routes ICON. A later MOVE with two
            // pointers retires the stream, and every later event, UP included, routes CONSUME.
            val result=if(retired)IconStreamRoute.CONSUME else if(icon)IconStreamRoute.ICON else IconStreamRoute.OTHER
            // The final UP or CANCEL is routed before the stream ends.
            if(touch==Touch.UP||touch==Touch.CANCEL)active=false
            return result
        }
    }
    enum class TouchRoute{CHILDREN,CONSUME,CONSUME_AND_DISMISS}

    /** Defers only popups caused by a tap, never a drag gesture. */
    class DeferredPopup<T>{
        private var value:T?=null
        /**
         * A new request replaces any earlier one.
         */
        fun defer(request:T){value=request}
        /**
         * Once a move counts as a drag, the request is dropped for the rest of the gesture.
         */
        fun observeMove(dragged:Boolean){if(dragged)clear()}
        fun clear(){value=null}
        /** Resolved only from the matching UP event. */
        fun take(touch:Touch):T?{val result=value;clear();return result.takeIf{touch==Touch.UP}}
    }
    /** Remembers the last applied value and skips identical writes. */
    class AppliedPresentation<T>{
        /**
         * valid is kept apart from value, so a null value of a nullable T still counts as applied.
         */
        private var valid=false
        private var value:T?=null
        /** Records a value as applied. */
        fun applied(next:T){value=next;valid=true}
        fun applyIfChanged(next:T,write:()->Unit):Boolean{
            if(valid&&value==next)return false
            // write runs before recording; if it throws, nothing is recorded and the next call
            // writes again.
            write();applied(next);return true
        }
        fun clear(){value=null;valid=false}
    }
    class ForegroundPresentation{
        /**
         * Once true, promote only calls update; invalidate clears the remembered key but not this
         * flag.
         */
        private var foreground=false
        private val posted=AppliedPresentation<String>()
        /**
         * An identical key runs nothing and returns false.
         */
        fun promote(key:String,startForeground:()->Unit,update:()->Unit):Boolean=posted.applyIfChanged(key){
            if(!foreground){startForeground();foreground=true}else update()
        }
        /** Never promotes a background payload change. */
        fun refresh(key:String,update:()->Unit)=foreground&&posted.applyIfChanged(key,update)
        /**
         * The next promote or refresh then writes even when the key is unchanged.
         */
        fun invalidate()=posted.clear()
    }
    /** Evaluates authorization immediately before every drag command. */
    class PopupDragController(
        private val safe:Box,private val width:Int,private val height:Int,private val slop:Int,
        private val current:()->Point,private val authorized:()->Boolean,
        private val movedView:(Point)->Unit,private val saved:(Point)->Unit,private val rejected:()->Unit
    ){
        var active=false;private set
        /**
         * Once set, every later command is refused; no method clears it.
         */
        private var retired=false
        private var start=Point(safe.left,safe.top);private var downX=0f;private var downY=0f;private var moved=false
        private var point=start
        private fun permit():Boolean{
            if(retired)return false
            // A throwing authorized counts as refusal. The first refusal stops the drag, retires
            // the controller and calls rejected once, because retired short-circuits later calls.
            val valid=runCatching(authorized).getOrDefault(false)
            if(!valid){
                active=false;retired=true;runCatching(rejected)
            }
            return valid
        }
        /**
         * Non-finite coordinates fail with no state change, although permit has already run.
         */
        fun begin(x:Float,y:Float):Boolean=if(permit()&&x.isFinite()&&y.isFinite()){
            val old=current()
            // The current position is clamped first, so the drag starts from a point inside the
            // bounds.
            start=position(safe,width,height,old.x,old.y);point=start;downX=x;downY=y;moved=false;active=true;true
        }else false
        fun move(x:Float,y:Float):Boolean{
            if(!active||!permit())return false
            // NaN or infinite input ends the drag without calling rejected.
            if(!x.isFinite()||!y.isFinite())return false.also{active=false}
            val dx=x-downX;val dy=y-downY
            // Once past slop the drag stays moved, even if the finger returns.
            if(FloatingBrandShortcutRules.moved(dx,dy,slop))moved=true
            if(!moved)return false
            // Truncated offsets are applied to the clamped start, not the last point, so rounding
            // never accumulates. Example: start x 10 and dx 25.9 give 35 before clamping.
            val next=position(safe,width,height,start.x+dx.toInt(),start.y+dy.toInt())
            val ok=runCatching{movedView(next)}.isSuccess
            if(!ok){retired=true;active=false;runCatching(rejected);return false}
            point=next
            // Authorization is read again after the move, so a revocation during movedView still
            // stops the drag.
            return permit()
        }
        fun finish(cancelled:Boolean):Boolean{
            // permit runs before active is cleared, so a refusal here also retires the controller.
            if(!active||!permit())return false
            active=false
            // A cancel restores the start position and never saves.
            if(cancelled){
                val ok=runCatching{movedView(start)}.isSuccess
                if(!ok){retired=true;runCatching(rejected)}
                return false
            }
            // A press that never passed slop saves nothing.
            if(!moved)return false
            if(!permit())return false
            if(!runCatching{saved(point)}.isSuccess){retired=true;runCatching(rejected);return false}
            return true
        }
        /** Moves by a step and saves the new position. */
        fun nudge(dx:Int,dy:Int):Boolean{
            // Refused while a drag is in progress.
            if(active||!permit())return false
            val old=current()
            val next=position(safe,width,height,old.x+dx,old.y+dy)
            // Example: at the right edge with a positive dx, clamping returns the same point and
            // nothing is written.
            if(next==old)return false
            if(!runCatching{movedView(next)}.isSuccess){retired=true;runCatching(rejected);return false}
            if(!permit())return false
            if(!runCatching{saved(next)}.isSuccess){retired=true;runCatching(rejected);return false}
            return true
        }
    }
    /** Clamps a top-left corner so the box stays inside the safe area. */
    fun position(safe:Box,width:Int,height:Int,x:Int,y:Int):Point{
        // Throws IllegalArgumentException for an empty box or one larger than the bounds;
        // fractions, fromFractions, the drag controller and quickPopupPosition inherit this.
        require(width>0&&height>0&&safe.width>=width&&safe.height>=height)
        // Example: bounds 0..100 and width 30 allow x 0..70, so x 90 becomes 70.
        return Point(x.coerceIn(safe.left,safe.right-width),y.coerceIn(safe.top,safe.bottom-height))
    }
    /**
     * Left and top are inclusive, right and bottom exclusive; NaN is never inside.
     */
    fun contains(box:Box,x:Float,y:Float)=x.isFinite()&&y.isFinite()&&x>=box.left&&x<box.right&&y>=box.top&&y<box.bottom
    fun mayAnimate(systemAnimations:Boolean,interactive:Boolean,powerSave:Boolean,reduceMotion:Boolean,visible:Boolean)=
        systemAnimations&&interactive&&!powerSave&&!reduceMotion&&visible
    /** A retained side is reused; otherwise the side with more room is chosen. */
    fun iconPopupPlacement(safe:Box,iconWidth:Int,iconHeight:Int,popupWidth:Int,popupHeight:Int,gap:Int,x:Int,y:Int,retainedSide:PopupSide?=null):IconPopupPlacement{
        // These requirements ensure icon, gap and popup fit side by side, so minIcon never exceeds
        // maxIcon.
        require(iconWidth>0&&iconHeight>0&&popupWidth>0&&popupHeight>0&&gap>=0&&iconWidth+gap+popupWidth<=safe.width&&maxOf(iconHeight,popupHeight)<=safe.height)
        // RIGHT wins ties. Example: bounds 0..1000 and a 100-wide icon at x 400 leave 500 on the
        // right against 400 on the left, so RIGHT.
        val side=retainedSide?:if(safe.right-x-iconWidth>=x-safe.left)PopupSide.RIGHT else PopupSide.LEFT
        val minIcon=if(side==PopupSide.RIGHT)safe.left else safe.left+popupWidth+gap
        val maxIcon=if(side==PopupSide.RIGHT)safe.right-gap-popupWidth-iconWidth else safe.right-iconWidth
        // The vertical range keeps the vertically centred popup inside too. Example: an icon 100
        // high with a popup 300 high gives offset -100, so y runs from top+100 to bottom-200.
        val icon=Point(x.coerceIn(minIcon,maxIcon),y.coerceIn(safe.top-minOf(0,(iconHeight-popupHeight)/2),safe.bottom-maxOf(iconHeight,(iconHeight-popupHeight)/2+popupHeight)))
        val popupX=if(side==PopupSide.RIGHT)icon.x+iconWidth+gap else icon.x-gap-popupWidth
        // The popup is centred on the icon, with integer division truncating toward zero.
        return IconPopupPlacement(icon,Point(popupX,icon.y+(iconHeight-popupHeight)/2),side)
    }
    class PressGesture(private val slop:Int,private val delayMillis:Int){
        init{require(slop>=0&&delayMillis>0)}
        private var active=false;private var start=0L;private var dragged=false;private var held=false
        /**
         * A negative timestamp leaves the gesture inactive, so move, remaining and finish do
         * nothing.
         */
        fun begin(at:Long){active=at>=0;start=at;dragged=false;held=false}
        fun move(dx:Float,dy:Float):Boolean{if(!active)return false;if(moved(dx,dy,slop))dragged=true;return dragged}
        /**
         * Null when inactive, dragged, already held or the clock went backwards; otherwise the
         * time left, floored at zero. Example: delay 250, begun at 1000, now 1100 gives 150.
         */
        fun remaining(now:Long)=if(active&&!dragged&&!held&&now>=start)(delayMillis-(now-start)).coerceAtLeast(0L)else null
        /**
         * Fires only once the delay has fully elapsed, and only once, because held then makes
         * remaining null.
         */
        fun takeLongPress(now:Long):Boolean=if(remaining(now)!=0L)false else{held=true;true}
        fun finish(cancelled:Boolean):PressRelease{
            if(!active)return PressRelease.NONE;active=false
            // A cancel reports NONE even after a drag; a long press turns the release into NONE.
            return when{cancelled->PressRelease.NONE;dragged->PressRelease.DRAG;shouldClick(dragged,held,false)->PressRelease.TAP;else->PressRelease.NONE}
        }
        fun cancel(){active=false}
    }
    enum class PressRelease{NONE,TAP,DRAG}
    /**
     * Clamps first, then maps the free range to 0..1; an axis with no free room maps to 0.
     * Example: bounds 1000 wide, box 200 and x 400 give 0.5.
     */
    fun fractions(safe:Box,width:Int,height:Int,point:Point):Fraction{
        val p=position(safe,width,height,point.x,point.y)
        return Fraction(if(safe.width==width)0f else (p.x-safe.left)/(safe.width-width).toFloat(),if(safe.height==height)0f else(p.y-safe.top)/(safe.height-height).toFloat())
    }
    /**
     * Non-finite fractions become 0 and others are clamped to 0..1 before rounding. Example: 0.5
     * on a free range of 800 gives 400, matching fractions.
     */
    fun fromFractions(safe:Box,width:Int,height:Int,fraction:Fraction)=
        position(
            safe,width,height,
            safe.left+((safe.width-width)*fraction.x.let{if(it.isFinite())it.coerceIn(0f,1f)else 0f}).roundToInt(),
            safe.top+((safe.height-height)*fraction.y.let{if(it.isFinite())it.coerceIn(0f,1f)else 0f}).roundToInt()
        )

    /** Uses the system delay when positive, capped at 250 ms outside touch exploration. */
    fun longPressDelay(systemMillis:Int,touchExploration:Boolean):Int{
        // A non-positive system value falls back to 500 with touch exploration and 250 without.
        val system=systemMillis.takeIf{it>0}?:if(touchExploration)500 else 250
        // Example without exploration: 400 gives 250, while 600 stays 600; with exploration the
        // value is kept.
        return if(!touchExploration&&system<=500)minOf(system,250)else system
    }
    /** Whether movement exceeds the touch slop on either axis. */
    fun moved(dx:Float,dy:Float,slop:Int)=abs(dx)>slop||abs(dy)>slop
    /**
     * Only a press that neither moved, long-pressed nor was cancelled clicks.
     */
    fun shouldClick(moved:Boolean,longPressed:Boolean,cancelled:Boolean)=!moved&&!longPressed&&!cancelled
    data class Fraction(val x:Float,val y:Float)
    /** Centers the intrinsic aspect ratio inside a square raster of the given side. */
    fun drawableRasterBounds(intrinsicWidth:Int,intrinsicHeight:Int,side:Int):Box{
        /**
         * Throws unless both sizes are positive and side is in 64..1024.
         */
        require(intrinsicWidth>0&&intrinsicHeight>0&&side in 64..1024)
        /**
         * The longer dimension fills the side. Example: 200x100 into 128 gives scale 0.64, a
         * 128x64 box with top 32.
         */
        val scale=side.toDouble()/maxOf(intrinsicWidth,intrinsicHeight)
        val width=(intrinsicWidth*scale).roundToInt().coerceIn(1,side)
        val height=(intrinsicHeight*scale).roundToInt().coerceIn(1,side)
        val left=(side-width)/2;val top=(side-height)/2;return Box(left,top,left+width,top+height)
    }
    /**
     * membership holds each row-major pixel's arc index 0..2, or -1; arcs holds their bounding
     * boxes from top to bottom.
     */
    data class ArcMask(val width:Int,val height:Int,val membership:IntArray,val arcs:List<Box>)
    /**
     * The palette order sets the arc index, and impulsoSignalMask requires entry 0 to be the top
     * arc.
     */
    private val impulsoSignalColors=intArrayOf(0xFFFFD84A.toInt(),0xFFFF8B30.toInt(),0xFFFF6053.toInt())
    private fun impulsoColorIndex(pixel:Int):Int{
        /**
         * Pixels with alpha below 32 never match.
         */
        if(pixel ushr 24<32)return -1
        val r=(pixel ushr 16)and 0xFF;val g=(pixel ushr 8)and 0xFF;val b=pixel and 0xFF
        var found=-1
        impulsoSignalColors.forEachIndexed{index,color->
            val dr=r-((color ushr 16)and 0xFF);val dg=g-((color ushr 8)and 0xFF);val db=b-(color and 0xFF)
            // A pixel within squared distance 576 of more than one entry is ambiguous and matches
            // none.
            if(dr*dr+dg*dg+db*db<=576){if(found>=0)return -1;found=index}
        }
        return found
    }
    /** Uses the palette detector when any pixel matches one of its colors. */
    fun drawableSignalMask(width:Int,height:Int,pixels:IntArray):ArcMask?=
        if(pixels.any{impulsoColorIndex(it)>=0}) impulsoSignalMask(width,height,pixels) else signalMask(width,height,pixels)
    /** Palette-based arc detection: color membership, then structural validation. */
    fun impulsoSignalMask(width:Int,height:Int,pixels:IntArray):ArcMask?{
        // Only square rasters of 64..1024 per side whose array length equals side squared.
        if(width !in 64..1024||height!=width||pixels.size!=width*height)return null
        val membership=IntArray(pixels.size){impulsoColorIndex(pixels[it])}
        val visited=BooleanArray(pixels.size);val queue=IntArray(pixels.size)
        val arcs=arrayOfNulls<Box>(3)
        // Queues a 4-connected neighbour only when it has the same palette index and is not yet
        // visited; returns the new tail.
        fun visit(arc:Int,tail:Int,candidate:Int):Int{
            var nextTail=tail
            if(!visited[candidate]&&membership[candidate]==arc){visited[candidate]=true;queue[nextTail++]=candidate}
            return nextTail
        }
        for(start in membership.indices){
            if(membership[start]<0||visited[start])continue
            // A second separate region of an already found colour rejects the image, so each
            // colour must form one connected region.
            val arc=membership[start];if(arcs[arc]!=null)return null
            var head=0;var tail=1;queue[head]=start;visited[start]=true
            var left=width;var top=height;var right=0;var bottom=0
            while(head<tail){
                val current=queue[head++];val x=current%width;val y=current/width
                left=minOf(left,x);top=minOf(top,y);right=maxOf(right,x);bottom=maxOf(bottom,y)
                if(x>0)tail=visit(arc,tail,current-1);if(x+1<width)tail=visit(arc,tail,current+1)
                if(y>0)tail=visit(arc,tail,current-width);if(y+1<height)tail=visit(arc,tail,current+width)
            }
            // tail equals the region's pixel count. Example: on a 320 raster, fewer than 204
            // pixels rejects.
            if(tail<width*height/500)return null
            arcs[arc]=Box(left,top,right+1,bottom+1)
        }
        // A palette colour with no region rejects.
        val detected=arcs.map{it?:return null}
        // Each arc must start higher and be wider than the next.
        if(detected.zipWithNext().any{(top,bottom)->!(top.top<bottom.top&&top.width>bottom.width)})return null
        // Each centre must lie within 5% of the width from the middle.
        if(detected.any{abs((it.left+it.right)/2f-width/2f)>width*0.05f})return null
        // Example: on a 256 raster the top arc's top must fall at about 36..71 pixels.
        val tops=listOf(0.14f..0.28f,0.30f..0.44f,0.46f..0.60f)
        val widths=listOf(0.54f..0.74f,0.36f..0.56f,0.18f..0.36f)
        detected.forEachIndexed{index,arc->
            if(arc.top.toFloat()/height !in tops[index]||arc.width.toFloat()/width !in widths[index])return null
        }
        return ArcMask(width,height,membership,detected)
    }
    /** Connected-component detector for three stacked green signal arcs. */
    fun signalMask(width:Int,height:Int,pixels:IntArray):ArcMask?{
        if(width !in 64..1024||height!=width||pixels.size!=width*height)return null
        fun isSignal(pixel:Int):Boolean{
            val alpha=pixel ushr 24;val r=(pixel ushr 16)and 0xFF;val g=(pixel ushr 8)and 0xFF;val b=pixel and 0xFF
            // Alpha must be at least 32 and green at least 100, beating red by 45 and blue by 25.
            return alpha>=32&&g>=100&&g>=r+45&&g>=b+25
        }
        // visited starts as the candidate set: signal pixels in rows above 67% of the height. The
        // flood fill clears entries as it queues them.
        val membership=IntArray(pixels.size){-1};val visited=BooleanArray(pixels.size){isSignal(pixels[it])&&it/width*100<height*67}
        class Component(val box:Box,val indices:IntArray)
        val components=ArrayList<Component>();val queue=IntArray(pixels.size)
        for(start in visited.indices){
            if(!visited[start])continue
            var head=0;var tail=1;queue[head]=start;visited[start]=false
            var left=width;var top=height;var right=0;var bottom=0
            while(head<tail){
                val current=queue[head++];val x=current%width;val y=current/width
                left=minOf(left,x);top=minOf(top,y);right=maxOf(right,x);bottom=maxOf(bottom,y)
                fun visit(candidate:Int){if(visited[candidate]){visited[candidate]=false;queue[tail++]=candidate}}
                if(x>0)visit(current-1);if(x+1<width)visit(current+1);if(y>0)visit(current-width);if(y+1<height)visit(current+width)
            }
            // A component under width*height/300 pixels rejects the whole image instead of being
            // ignored.
            if(tail<width*height/300)return null
            components+=Component(Box(left,top,right+1,bottom+1),queue.copyOf(tail))
            // More than three components stops the scan early.
            if(components.size>3)return null
        }
        if(components.size!=3)return null
        // Arc indices follow vertical order here, not colour.
        val ordered=components.sortedBy{it.box.top}
        val tops=listOf(0.10f..0.25f,0.28f..0.45f,0.45f..0.64f)
        val widths=listOf(0.60f..0.85f,0.40f..0.65f,0.20f..0.40f)
        if(ordered.zipWithNext().any{(upper,lower)->!(upper.box.top<lower.box.top&&upper.box.width>lower.box.width)})return null
        if(ordered.any{abs((it.box.left+it.box.right)/2f-width/2f)>width*0.05f})return null
        ordered.forEachIndexed{index,component->
            val relativeTop=component.box.top.toFloat()/height;val relativeWidth=component.box.width.toFloat()/width
            if(relativeTop !in tops[index]||relativeWidth !in widths[index])return null
            // Membership is written per component as each passes; any later failure still returns
            // null.
            component.indices.forEach{membership[it]=index}
        }
        return ArcMask(width,height,membership,ordered.map{it.box})
    }


    /** Prefixes an object-replacement character for an inline glyph. */
    fun inlineQuickLabel(label:String)="\uFFFC "+label
    /**
     * Identifies the foreground notification content; the reader is consulted
     * only outside shortcut-only mode.
     */
    fun foregroundPresentationKey(shortcutOnly:Boolean,language:String,postAllowed:Boolean=true,reader:()->String)=
        (if(shortcutOnly)"hub/$language" else"reader/$language/${reader()}")+"/post=$postAllowed"
    /** Cubic cosine pulse for one arc, each arc offset by a third of the cycle. */
    fun glowAlpha(phase:Float,arc:Int):Int{
        // A non-finite phase or an arc outside 0..2 gives 0.
        if(!phase.isFinite()||arc !in 0..2)return 0
        // Phase wraps into 0..1 even when negative. Arc 2 peaks at phase 0, arc 1 at one third and
        // arc 0 at two thirds.
        val distance=(((phase%1f)+1f)%1f)-(2-arc)/3.0
        val motion=(1.0+cos(distance*2.0*PI))/2.0
        // Cubing sharpens the peak. Example: a sixth of a cycle from the peak, motion is 0.75 and
        // its cube 0.42, giving 34 of 80.
        return (MAX_GLOW_ALPHA*motion*motion*motion).roundToInt().coerceIn(0,MAX_GLOW_ALPHA)
    }
    /** Blends a translucent color over a background into an opaque color. */
    fun compositeOpaque(foreground:Int,background:Int):Int{
        // The background's alpha is ignored and the result is always opaque. Example: white at
        // alpha 0x80 over black gives 128 per channel.
        val a=foreground ushr 24
        fun channel(shift:Int)=((foreground ushr shift)and 0xFF)*a+((background ushr shift)and 0xFF)*(255-a)
        return (0xFF shl 24)or((channel(16)+127)/255 shl 16)or((channel(8)+127)/255 shl 8)or((channel(0)+127)/255)
    }
    /** WCAG relative contrast uses linear sRGB, not raw 8-bit channels. */
    private fun luminance(color:Int):Double{
        fun channel(value:Int):Double{
            val linear=value/255.0
            return if(linear<=0.04045)linear/12.92 else Math.pow((linear+0.055)/1.055,2.4)
        }
        val red=channel((color ushr 16)and 0xFF);val green=channel((color ushr 8)and 0xFF);val blue=channel(color and 0xFF)
        return .2126*red+.7152*green+.0722*blue
    }
    fun contrast(first:Int,second:Int):Double{
        val one=luminance(first);val other=luminance(second)
        // Ranges from 1 for equal colours to 21 for black against white; alpha is ignored.
        return (maxOf(one,other)+.05)/(minOf(one,other)+.05)
    }
    /** Keeps the proposed ink at 4.5:1 contrast or better, otherwise black or white. */
    fun readableMenuInk(background:Int,proposed:Int):Int{
        // Alpha is forced to opaque, since contrast ignores it anyway.
        val text=proposed or 0xFF000000.toInt()
        if(contrast(background,text)>=4.5)return text
        val black=0xFF000000.toInt();val white=0xFFFFFFFF.toInt()
        // Black wins ties.
        return if(contrast(background,black)>=contrast(background,white))black else white
    }
    /** Popup width that fits beside the icon within the safe area. */
    fun iconPopupWidth(safe:Box,iconWidth:Int,preferred:Int,gap:Int):Int{
        require(iconWidth>0&&preferred>0&&gap>=0)
        // Never negative. Example: bounds 400 wide, icon 70, gap 8 and preferred 400 give 322.
        return minOf(preferred,(safe.width-iconWidth-gap).coerceAtLeast(0))
    }
    /**
     * Prefers the roomier side that fits the popup, then the other side, and
     * clamps the result into the safe area.
     */
    fun quickPopupPosition(safe:Box,anchor:Box,width:Int,height:Int,gap:Int):Point{
        // Free room on each side after the gap; it may be negative.
        val right=safe.right-anchor.right-gap;val left=anchor.left-safe.left-gap
        val x=when{
            // The right side wins when both fit and on ties. If neither fits, the popup starts at
            // the anchor's left edge and position clamps it.
            right>=width&&right>=left->anchor.right+gap
            left>=width->anchor.left-gap-width
            right>=width->anchor.right+gap
            else->anchor.left
        }
        // Centred vertically on the anchor before clamping; position throws if the popup exceeds
        // the bounds.
        return position(safe,width,height,x,anchor.top+(anchor.height-height)/2)
    }
    /**
     * Width for the quick popup. It uses the larger side beside the anchor only
     * when that side holds at least minimumSide; otherwise the full safe width.
     */
    fun quickPopupWidth(safe:Box,anchor:Box,preferred:Int,minimumSide:Int,gap:Int):Int{
        require(safe.width>0&&preferred>0&&minimumSide>0&&gap>=0)
        // Negative room counts as zero.
        val side=maxOf((safe.right-anchor.right-gap).coerceAtLeast(0),(anchor.left-safe.left-gap).coerceAtLeast(0))
        // Example: room 300 on the larger side, minimum 200 and preferred 400 give 300. With room
        // 150 the full width is used, capped at 400.
        return minOf(preferred,if(side>=minimumSide)minOf(side,safe.width)else safe.width)
    }
}
