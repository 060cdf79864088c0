/*
 * Moves an overlay panel with the finger, then on release either dismisses it, saves where it
 * ended up, or treats the touch as a click. ACTION_DOWN records the overlay's current screen
 * position and the finger's raw point. ACTION_MOVE offsets that anchor by how far the finger has
 * travelled. ACTION_UP and ACTION_CANCEL ask OverlayDismissGesture.dismiss whether to close the
 * panel. owner.dragging is true from DOWN until release, and a pending owner.renderAfterDrag is
 * replayed by posting showOverlay once the drag ends.
 */
package br.com.calvizo.app

import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

internal class DragTouchListener(
    private val owner: OfferOverlayService,
    private val preset: String
) : View.OnTouchListener {
    var startX = 0
    var startY = 0
    var touchX = 0f
    var touchY = 0f
    var moved = false
    var gestureStartedAt = 0L
    val slop = ViewConfiguration.get(owner).scaledTouchSlop

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // With no overlay view there is nothing to drag, so the event is left unconsumed.
        val host = owner.overlay ?: return false
        if (BuildConfig.DEBUG) Log.d(
            "DriveMaxDrag",
            "action=${event.actionMasked} preset=$preset x=${event.rawX} y=${event.rawY}"
        )
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                owner.dragging = true
                moved = false
                gestureStartedAt = event.eventTime
                // Stops parent views from intercepting the gesture, so MOVE and UP keep reaching
                // this listener.
                v.parent?.requestDisallowInterceptTouchEvent(true)
                // Parte da posição da sobreposição na tela, no mesmo sistema de `params.x/y`.
                val location = IntArray(2)
                host.getLocationOnScreen(location)
                startX = location[0]
                startY = location[1]
                touchX = event.rawX
                touchY = event.rawY
                owner.params?.let {
                    // TOP|LEFT gravity makes params.x/y absolute screen offsets, matching the
                    // location just read, so later moves and the saved position share one
                    // coordinate system.
                    it.gravity = Gravity.TOP or Gravity.LEFT
                    it.x = startX
                    it.y = startY
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - touchX
                val dy = event.rawY - touchY
                // Once the slop is exceeded, moved stays true for the rest of the gesture.
                // Example: anchor (100, 300) and finger travel (40.6, -10) give movePanel(140,
                // 290), because toInt truncates.
                if (abs(dx) > slop || abs(dy) > slop) moved = true
                if (moved) owner.movePanel(startX + dx.toInt(), startY + dy.toInt())
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.parent?.requestDisallowInterceptTouchEvent(false)
                // Net displacement, elapsed event time, screen density and the cancel flag decide
                // dismissal. A dismissed panel skips saving its position and skips the deferred
                // render.
                val shouldDismiss = OverlayDismissGesture.dismiss(
                    event.rawX - touchX,
                    event.rawY - touchY,
                    event.eventTime - gestureStartedAt,
                    owner.resources.displayMetrics.density,
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                )
                if (shouldDismiss) {
                    owner.dragging = false
                    owner.renderAfterDrag = false
                    owner.closePanelToDynamic()
                    return true
                }
                // Persiste a posição final da barra junto com o preset.
                if (moved) {
                    // Only a real drag saves its position, storing whatever params.x/y hold now
                    // together with this preset.
                    owner.params?.let {
                        owner.prefs.edit()
                            .putString("overlay_drag_preset", preset)
                            .putInt("overlay_drag_x", it.x)
                            .putInt("overlay_drag_y", it.y)
                            .apply()
                    }
                }
                owner.dragging = false
                if (owner.renderAfterDrag) {
                    owner.renderAfterDrag = false
                    owner.handler.post { owner.showOverlay() }
                }
                // A touch that never passed the slop becomes a click, but only on UP. A cancelled
                // gesture never clicks.
                if (!moved && event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                return true
            }
        }
        // Any other action, such as a secondary pointer, is not consumed.
        return false
    }
}
