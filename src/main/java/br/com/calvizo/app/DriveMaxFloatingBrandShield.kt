/*
 * A full-window frame that owns the touch and key stream for an open popup menu and decides, event
 * by event, whether to swallow it, dismiss the menu, drive the show-menu icon gesture or hand it
 * to child views. Each motion event is mapped to a Touch value and fed in turn to the ownership
 * tracker, the icon stream router and, for non-icon events, the modal gesture router. It reads and
 * changes the overlay's menu, popup bounds and pending gesture state, and it acts only while the
 * overlay still holds this shield as its menu. Back and Escape close the menu.
 */
package br.com.calvizo.app

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.widget.FrameLayout

class DriveMaxFloatingBrandShield(
    private val touchOwnership: FloatingBrandShortcutRules.PopupTouchOwnership,
    private val owner: DriveMaxFloatingBrandOverlay,
    private val iconStream: FloatingBrandShortcutRules.PopupIconStream,
    private val retainedPopupGuard: () -> Boolean,
    private val gesture: FloatingBrandShortcutRules.ModalMenuGesture,
    context: Context
) : FrameLayout(context) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val touch = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> FloatingBrandShortcutRules.Touch.DOWN
            MotionEvent.ACTION_MOVE -> FloatingBrandShortcutRules.Touch.MOVE
            MotionEvent.ACTION_UP -> FloatingBrandShortcutRules.Touch.UP
            MotionEvent.ACTION_CANCEL -> FloatingBrandShortcutRules.Touch.CANCEL
            else -> FloatingBrandShortcutRules.Touch.OTHER
        }
        // Ownership sees every event first; while it is closing, all events are swallowed, and the
        // menu is dismissed only once ownership is no longer active and this shield is still the
        // menu.
        touchOwnership.observe(touch)
        if (touchOwnership.closing) {
            if (!touchOwnership.active && owner.menu === this) owner.dismissMenu()
            return true
        }
        // With no popup frame, the event is swallowed so nothing beneath receives it.
        if (owner.popupWindowFrame == null) return true
        // The popup counts as authorized only when every visibility, preference, guard, data and
        // bounds check holds; any exception counts as not authorized.
        val popupAuthorized = runCatching {
            (if (owner.menu === this && !FloatingHubOwnAppVisibilityR325.visible &&
                owner.visible &&
                owner.prefs.getBoolean("enabled", false) &&
                owner.mayShow() &&
                retainedPopupGuard()
            ) owner.guardCurrent() &&
                    owner.displayedDataAllowed == owner.panelDataAllowed() &&
                    owner.popupSafeBounds() == owner.popupViewport else false)
        }.getOrDefault(false)
        // An icon gesture can start only on DOWN inside the show-menu icon, in raw screen
        // coordinates; null bounds or a failure mean no start.
        val start = touch == FloatingBrandShortcutRules.Touch.DOWN && runCatching {
            owner.showMenuIconBounds()?.let { b ->
                FloatingBrandShortcutRules.contains(b, event.rawX, event.rawY)
            } ?: false
        }.getOrDefault(false)
        // The last argument is true only for a single-pointer event that is not a second finger
        // going down.
        when (iconStream.route(touch, start, popupAuthorized, event.pointerCount == 1 && event.actionMasked != MotionEvent.ACTION_POINTER_DOWN)) {
            FloatingBrandShortcutRules.IconStreamRoute.CONSUME -> {
                owner.cancelIconGestures()
                owner.dismissMenu()
                return true
            }
            FloatingBrandShortcutRules.IconStreamRoute.ICON -> {
                owner.handleIconTouch(event, retainedPopupGuard)
                if (touch == FloatingBrandShortcutRules.Touch.UP || touch == FloatingBrandShortcutRules.Touch.CANCEL) {
                    // The pending action is taken on both UP and CANCEL, so a cancel clears it
                    // without delivering anything.
                    val action = owner.pendingSummary.take(touch)
                    if (touch == FloatingBrandShortcutRules.Touch.UP && action != null &&
                        owner.menu === this && owner.guardCurrent()
                    ) {
                        owner.dismissMenu()
                        // The gesture is delivered only if dismissing really cleared the menu.
                        if (owner.menu == null) owner.deliverIconGesture(action)
                    }
                }
                return true
            }
            FloatingBrandShortcutRules.IconStreamRoute.OTHER -> {
                // Hit-testing uses the popup panel in raw coordinates; a missing panel counts as
                // outside.
                val inside = owner.popupPanel?.let { b ->
                    FloatingBrandShortcutRules.contains(b, event.rawX, event.rawY)
                } ?: false
                return when (gesture.route(touch, inside)) {
                    FloatingBrandShortcutRules.TouchRoute.CONSUME -> true
                    FloatingBrandShortcutRules.TouchRoute.CONSUME_AND_DISMISS -> {
                        owner.dismissMenu()
                        true
                    }
                    FloatingBrandShortcutRules.TouchRoute.CHILDREN -> {
                        // Children get the event, but their result is ignored and the event is
                        // always reported as consumed.
                        super.dispatchTouchEvent(event)
                        true
                    }
                }
            }
        }
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val result = super.onApplyWindowInsets(insets)
        // Posting runs the check after the insets are applied; the menu is dismissed when the safe
        // bounds no longer match the viewport or cannot be computed.
        owner.main.post {
            if (owner.menu === this && owner.popupViewport != null &&
                runCatching { owner.popupSafeBounds() != owner.popupViewport }.getOrDefault(true)
            ) owner.dismissMenu()
        }
        return result
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return super.dispatchKeyEvent(event)
        }
        // Both key down and key up are consumed, but only the up dismisses, so one press closes
        // the menu once.
        if (event.action == KeyEvent.ACTION_UP) owner.dismissMenu()
        return true
    }
}
