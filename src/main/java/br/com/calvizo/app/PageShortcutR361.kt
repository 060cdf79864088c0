/*
 * Shows a floating or inline brand icon that opens a popup menu of page actions, and runs the
 * chosen action. PageShortcutR361 checks the action list, keeps the shared state (open flag,
 * requested offset, viewport, inline bounds and a lease) and measures titles to size the panel. It
 * passes that state to the icon content and to the icon and menu position providers. Menu clicks
 * go through dispatchShortcut, which checks the lease, the open flag and window focus again before
 * running the current action for the clicked id. menuSize fits the panel to the viewport, and
 * placeShortcut hands that size to PageShortcutLayoutR361.place.
 */
package br.com.calvizo.app

import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Composes the shortcut icon and, while the menu is open and the window has focus, a second popup
 * with the action buttons; all remembered state sits inside the key block, so it resets together.
 */
@Composable
fun PageShortcutR361(
    actions: List<PageShortcutActionR361>,
    label: String,
    modifier: Modifier = Modifier,
    scopeKey: String = label,
    visible: Boolean = true,
    floatingWindow: Boolean = true,
    recording: Boolean = false,
) {
    // This returns before anything is remembered, so hiding the shortcut drops its open flag,
    // offset and listeners, and showing it again starts from fresh state.
    if (!visible || actions.isEmpty()) return
    // Clicks are looked up by id with singleOrNull, so a duplicate id would make the lookup fail;
    // ids ["a","a"] give one distinct id for two actions and throw IllegalArgumentException.
    require(actions.map { it.id }.distinct().size == actions.size && actions.all { it.id.isNotBlank() }) {
        "Shortcut action IDs must be unique and stable"
    }
    key(scopeKey, LocalMenuOwner.current, LocalAppLanguage.current) { // A new scope, menu owner or language starts a fresh shortcut state.
    CaptureCatalogueHubPresence()
    val open = rememberCollapsedMenu("page-shortcut-r361")
    // Null means no offset has been asked for; the inline box then uses a zero offset.
    val requested = remember { mutableStateOf<IntOffset?>(null) }
    val dragging = remember { mutableStateOf(false) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    val inlineBoundsState = remember { mutableStateOf(IntRect.Zero) }
    val inlinePanelSize = remember { mutableStateOf(IntSize.Zero) }
    // Clicks read the newest actions list through this state rather than the list captured when
    // the row was composed.
    val latestActions = rememberUpdatedState(actions)
    // The lease is cleared on dispose, so back presses and clicks still queued after the shortcut
    // leaves composition do nothing.
    val lease = remember { PageShortcutLeaseR361() }
    DisposableEffect(lease) { onDispose { lease.active = false } }
    val en = LocalAppLanguage.current == "en"
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val baseLabelStyle = MaterialTheme.typography.labelLarge
    val rowTextStyle = baseLabelStyle.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 18.sp,
    )
    // maxOf throws on an empty list, which the early return above rules out.
    val measuredTextWidth = actions.maxOf { measurer.measure(it.title, rowTextStyle, softWrap = false, maxLines = 1).size.width }
    val singleSpaceWidth = measurer.measure(" ", rowTextStyle, softWrap = false, maxLines = 1).size.width.coerceAtLeast(1)
    val minimumPanelWidth = 180.dp
    val panelWidth = maxOf(minimumPanelWidth, with(density) { (measuredTextWidth + singleSpaceWidth).toDp() } + 20.dp + 24.dp) // Widest title plus one space and fixed padding, never below the minimum width.
    // A one-element array is a mutable holder handed to the position providers; writing to it does
    // not trigger recomposition.
    val lastPosition = remember { arrayOf(IntOffset.Zero) }
    val appView = LocalView.current.rootView
    val windowFocused = remember(appView) { mutableStateOf(appView.hasWindowFocus()) }
    DisposableEffect(appView) { // Close the menu whenever the app window loses focus.
        val observer = appView.viewTreeObserver
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
            windowFocused.value = focused
            if (!focused) open.value = false
        }
        observer.addOnWindowFocusChangeListener(listener)
        // Focus is read again after registering, in case it changed before the listener was in
        // place.
        windowFocused.value = appView.hasWindowFocus()
        if (!windowFocused.value) open.value = false
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException, hence the isAlive check.
        onDispose { if (observer.isAlive) observer.removeOnWindowFocusChangeListener(listener) }
    }
    val iconSize = with(density) { 70.dp.roundToPx() }
    val margin = with(density) { 16.dp.roundToPx() }
    val gap = with(density) { 6.dp.roundToPx() }
    val topSafeNavigationInset = with(density) { 76.dp.roundToPx() }
    val bottomSafeNavigationInset = with(density) { 96.dp.roundToPx() }
    val defaultY = with(density) { 240.dp.roundToPx() }
    // Example at density 2: a widest title of 300px plus a 10px space is 155dp, plus 44dp gives
    // 199dp, which beats 180dp, so panelWidthPx is 398.
    val panelWidthPx = with(density) { panelWidth.roundToPx() }
    // Example: three actions give 3×48 + 2×6 = 156dp.
    val panelHeightPx = with(density) { (actions.size * 48f + (actions.size - 1) * 6f).dp.roundToPx() } // 48dp rows separated by 6dp gaps.
    val nativeBackRegistry = LocalNativeBackRegistry.current // The host's back registry takes priority; BackHandler is only a fallback without one.
    DisposableEffect(nativeBackRegistry, lease) {
        // The callback reports the back press as handled only when the lease is active and the
        // menu is open, and closes the menu in that case; an inactive lease leaves the open flag
        // untouched.
        val nativeBackRegistration = nativeBackRegistry?.register { lease.active && open.value.also { if (it) open.value = false } }
        onDispose { nativeBackRegistration?.invoke() }
    }
    // The fallback runs only without a registry, so one back press is never handled twice.
    BackHandler(enabled = nativeBackRegistry == null && open.value) { open.value = false }

    val content: @Composable () -> Unit = {
        PageShortcutContentR361Logo(
            lease, windowFocused, appView, open, label, en, iconSize, margin, topSafeNavigationInset, bottomSafeNavigationInset,
            panelWidthPx, panelHeightPx, floatingWindow, lastPosition, gap, defaultY, density, dragging,
            requested, viewport, inlinePanelSize, recording,
        )()
    }
    // Floating mode leaves no inline footprint; the bubble lives in a window-space Popup.
    Box(
        modifier.fillMaxWidth().height(if (floatingWindow) 0.dp else 78.dp).onSizeChanged { inlinePanelSize.value = it }, contentAlignment = Alignment.TopStart,
    ) {
        if (floatingWindow) {
            // The icon popup exists only while the window has focus; it is not focusable and
            // ignores outside taps, so touches elsewhere still reach the page.
            if (windowFocused.value) Popup(popupPositionProvider = IconPopupPositionProvider(
                viewport, iconSize, margin, gap, topSafeNavigationInset, bottomSafeNavigationInset, defaultY,
                panelWidthPx, panelHeightPx, requested, open, lastPosition,
            ), properties = PopupProperties(
                focusable = false,
                dismissOnClickOutside = false,
            )) { content() }
        } else {
            // The inline box records its window bounds for the menu provider and takes the
            // viewport from the root view's size.
            Box(Modifier.align(Alignment.BottomEnd).offset { requested.value ?: IntOffset.Zero }.onGloballyPositioned { coordinates -> val bounds = coordinates.boundsInWindow(); inlineBoundsState.value = IntRect(bounds.left.roundToInt(), bounds.top.roundToInt(), bounds.right.roundToInt(), bounds.bottom.roundToInt()); viewport.value = IntSize(appView.width, appView.height) }, contentAlignment = Alignment.TopStart) {
                content()
            }
        }
        if (open.value && windowFocused.value) {
            Popup(
                popupPositionProvider = MenuPopupPositionProvider(
                    floatingWindow, margin, gap, bottomSafeNavigationInset, iconSize, topSafeNavigationInset, viewport, defaultY, panelWidthPx, panelHeightPx, requested, open, inlineBoundsState,
                ), onDismissRequest = { open.value = false },
                properties = PopupProperties(
                    focusable = false,
                    dismissOnClickOutside = false,
                ),
            ) {
                // With an unknown viewport of zero, menuSize gives 1px in each dimension, which is
                // why the two lines below check for a positive viewport first.
                val menuBounds = menuSize(panelWidthPx, iconSize, gap, margin, panelHeightPx, topSafeNavigationInset, bottomSafeNavigationInset, viewport.value)
                // Until the viewport is known, fall back to the wanted width and a fixed height.
                val currentPanelWidth = if (viewport.value.width > 0) with(density) { menuBounds.width.toDp() } else panelWidth
                val currentPanelHeight = if (viewport.value.height > 0) with(density) { menuBounds.height.toDp() } else 500.dp
                val singleSpace = with(density) { singleSpaceWidth.toDp() }
                // Every button click goes through dispatchShortcut, which repeats the lease, open
                // and focus checks.
                PageShortcutButtonsR361(actions, currentPanelWidth, currentPanelHeight, rowTextStyle, singleSpace) { id -> dispatchShortcut(lease, appView, open, windowFocused, latestActions, id) }
            }
        }
    }
    }
}

/**
 * Lays out one 48dp row per action in a column of fixed width whose height is capped and scrolls
 * when the clamped panel is shorter than its rows.
 */
@Composable
private fun PageShortcutButtonsR361(
    actions: List<PageShortcutActionR361>,
    currentPanelWidth: Dp,
    currentPanelHeight: Dp,
    rowTextStyle: TextStyle,
    singleSpace: Dp,
    onAction: (String) -> Unit,
) {
    // A background luminance below 0.3 selects the dark palette.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.3f
    val p = FloatingHubPresentationR316.palette(dark)
    Column(
        Modifier.width(currentPanelWidth).heightIn(max = currentPanelHeight).verticalScroll(rememberScrollState()).testTag("page-shortcut-r361-menu"),
        Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End,
    ) {
        actions.forEach { action ->
            val text = remember(action.id) { MutableInteractionSource() }
            Box(
                // A 48dp hit frame around a smaller painted plate.
                Modifier.fillMaxWidth().height(48.dp).testTag("page-shortcut-r361-action-${action.id}").clickable(
                    interactionSource = text, indication = ripple(
                        color = Color(p.highlight),
                    ), enabled = action.enabled, role = Role.Button, onClick = { onAction(action.id) },
                ),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth().height(40.5.dp).testTag("page-shortcut-r361-plate-${action.id}"),
                    shape = RoundedCornerShape(15.dp), color = Color(p.background),
                    border = BorderStroke(1.dp, Color(p.border)), shadowElevation = 2.dp,
                ) {
                    // A disabled action is muted even if it is marked danger; otherwise danger
                    // takes the negative tone ahead of the action's own tone.
                    val foreground = Color(
                        if (!action.enabled) p.muted else if (action.danger) p.tone(FloatingBrandShortcutRules.PanelTone.NEGATIVE) else p.tone(action.tone),
                    )
                    PageShortcutItemContent(p, action, foreground, singleSpace, rowTextStyle)
                }
            }
        }
    }
}

// Non-interactive brand mark whose motion follows the lifecycle.
@Composable
fun PageShortcutBrandR361(recording: Boolean) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The native view is recreated only when the context or lifecycle changes; the recording state
    // set here is also refreshed in update on later recompositions.
    val brandView = remember(context, lifecycle) {
        DriveMaxFloatingBrandView(context, R.drawable.drivemax_impulso_symbol).apply {
            isClickable = false
            isLongClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            recordingState(recording)
        }
    }
    DisposableEffect(brandView, lifecycle) {
        val dynamics = LifecycleEventObserver { _, _ ->
            brandView.motionAllowed(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) // Animate only while at least RESUMED.
        }
        lifecycle.addObserver(dynamics)
        // The current state is applied at once as well as on each lifecycle event.
        brandView.motionAllowed(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycle.removeObserver(dynamics)
            // Motion stops when the effect leaves, so a removed view does not keep animating.
            brandView.motionAllowed(false)
        }
    }
    AndroidView(
        factory = { brandView },
        modifier = Modifier.fillMaxSize(),
        update = { it.recordingState(recording) },
    )
}

/**
 * Limits the wanted panel size to the viewport: width to what remains beside the icon, gap and two
 * margins, height to what remains between the two insets, never below 1px. Example at density 2 on
 * 1080×2000: the width bound is 1080−140−12−64 = 864, so a 398px panel stays 398; the height bound
 * is 2000−152−192 = 1656, so a 312px panel stays 312.
 */
private fun menuSize(
    panelWidthPx: Int,
    iconSize: Int,
    gap: Int,
    margin: Int,
    panelHeightPx: Int,
    topSafeNavigationInset: Int,
    bottomSafeNavigationInset: Int,
    viewport: IntSize,
): IntSize = IntSize(
    minOf(panelWidthPx, maxOf(viewport.width - iconSize - gap - margin * 2, 1)),
    min(
        panelHeightPx, maxOf(
            viewport.height - topSafeNavigationInset - bottomSafeNavigationInset, 1,
        )
    ),
)

/**
 * Reads the requested offset and open flag as they are at call time, fits the menu with menuSize
 * and hands both to PageShortcutLayoutR361.place.
 */
internal fun placeShortcut(
    iconSize: Int,
    margin: Int,
    gap: Int,
    topSafeNavigationInset: Int,
    bottomSafeNavigationInset: Int,
    defaultY: Int,
    panelWidthPx: Int,
    panelHeightPx: Int,
    requested: MutableState<IntOffset?>,
    open: MutableState<Boolean>,
    viewport: IntSize,
): PageShortcutLayoutR361.Placement {
    val menuBounds = menuSize(panelWidthPx, iconSize, gap, margin, panelHeightPx, topSafeNavigationInset, bottomSafeNavigationInset, viewport)
    return PageShortcutLayoutR361.place(
        viewport,
        iconSize,
        menuBounds,
        requested.value,
        open.value,
        margin,
        gap,
        topSafeNavigationInset,
        bottomSafeNavigationInset,
        defaultY,
    )
}

/**
 * Runs the clicked action only if the shortcut is still composed, the menu is open and the window
 * has focus, looking the action up by id in the newest list.
 */
internal fun dispatchShortcut(
    lease: PageShortcutLeaseR361,
    appView: View,
    open: MutableState<Boolean>,
    windowFocused: MutableState<Boolean>,
    latestActions: State<List<PageShortcutActionR361>>,
    id: String,
) {
    // Both the tracked focus flag and the view's live focus are checked, since the state can lag
    // behind the window.
    if (!lease.active || !open.value || !windowFocused.value || !appView.hasWindowFocus()) return
    // An id that is no longer in the newest list gives null, and the click is dropped.
    val action = latestActions.value.singleOrNull { it.id == id }
        ?: return
    if (!action.enabled) return
    // The menu closes before onClick runs, unless the action asks to stay open.
    if (!action.keepOpen) open.value = false
    action.onClick()
}
