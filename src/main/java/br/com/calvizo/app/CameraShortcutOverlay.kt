/*
 * Shows a small floating row of four buttons over other apps, runs the injected open-camera and
 * stop-recording actions from them, and keeps the row's look in step with the camera state. show
 * builds the row and adds it through WindowManager, position clamps every move into the safe
 * screen area, and refresh recolours the row whenever the recording observer fires. The enabled
 * flag and the drag position live in the shared preferences, so turning the shortcut off persists.
 * Only close drops the recording observer; hide leaves it registered.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import kotlin.math.abs

/**
 * colors supplies the background and ink pair read on each refresh; hidden is called after the
 * user turns the shortcut off.
 */
internal class CameraShortcutOverlay(
    private val context: Context,
    private val colors: () -> Pair<Int, Int>,
    private val hidden: () -> Unit,
    private val openCamera: () -> Unit = { context.startActivity(Intent(context, CameraActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)) },
    private val stopRecording: () -> Unit = { context.startService(Intent(context, TripRecordingService::class.java).setAction("br.com.calvizo.camera.STOP")) }
) : AutoCloseable {
    companion object {
        const val DESCRIPTION = "Atalho da câmera DriveMax"
        const val ENABLED = "camera_shortcut_enabled"

        /**
         * An active or recording camera keeps the shortcut allowed even when the access policy
         * would deny the camera feature now.
         */
        private fun accessAllowed() = CameraShortcutPolicy.visible(
            access = EffectiveAccessRuntime.current(),
            now = SystemClock.elapsedRealtime(),
            recordingActive = TripCameraRuntime.active || TripCameraRuntime.recording
        )

        /**
         * Draws nothing itself: it starts OfferOverlayService as a foreground service with the
         * shortcut action, and a failed start is silently dropped.
         */
        fun showFromVisibleActivity(activity: Activity) {
            if (activity.isFinishing || !Settings.canDrawOverlays(activity) || !accessAllowed()) return
            val p = activity.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
            if (!p.getBoolean(ENABLED, true)) return
            runCatching {
                ContextCompat.startForegroundService(
                    activity,
                    Intent(activity, OfferOverlayService::class.java)
                        .setAction("br.com.calvizo.app.CAMERA_SHORTCUT")
                )
            }
        }
    }
    private val prefs = context.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var root: LinearLayout? = null
    private var params: WindowManager.LayoutParams? = null
    private var camera: Button? = null
    private var stop: Button? = null
    // Registered once at construction; refresh does nothing while no row exists, and close calls
    // the returned remover.
    private val removeObserver: () -> Unit = TripCameraRuntime.observeRecording { refresh() }
    val visible get() = root?.isAttachedToWindow == true
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
    // On API 30+ the safe area is the maximum window minus system bars and cutout, whether or not
    // they are currently shown; older devices use the full display with a fixed 24dp margin top
    // and bottom.
    private fun bounds(): Rect {
        if (Build.VERSION.SDK_INT >= 30) {
            val m = manager.maximumWindowMetrics
            val i = m.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            return Rect(i.left, i.top, m.bounds.width() - i.right, m.bounds.height() - i.bottom)
        }
        return Rect(0, dp(24), context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels - dp(24))
    }

    private fun button(label: String, description: String, action: () -> Unit) = Button(context).apply {
        text = label
        // The untranslated description is kept in tag so refresh can pass it through uiText again.
        tag = description
        contentDescription = uiText(context, description)
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
        includeFontPadding = false
        textSize = 16f
        background = ColorDrawable(Color.TRANSPARENT)
        setOnClickListener {
            // A throwing action shows a toast instead of crashing the click.
            runCatching { action() }.onFailure {
                Toast.makeText(context, uiText(context, "Abra Câmera da viagem no DriveMax."), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun show() {
        if (!prefs.getBoolean(ENABLED, true) || !Settings.canDrawOverlays(context) || !accessAllowed()) {
            hide()
            return
        }
        if (root != null) { refresh(); return }
        val row = LinearLayout(context).apply {
            contentDescription = uiText(context, DESCRIPTION)
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(3), dp(2), dp(3), dp(2))
        }
        val handle = button("▣", "Abrir câmera da viagem", openCamera).also {
            camera = it
            row.addView(it, LinearLayout.LayoutParams(dp(36), dp(36)))
        }
        row.addView(button("▶", "Ver vídeos gravados", openCamera), LinearLayout.LayoutParams(dp(36), dp(36)))
        stop = button("■", "Parar e salvar gravação", stopRecording).also {
            row.addView(it, LinearLayout.LayoutParams(dp(36), dp(36)))
        }
        // Writing the flag false makes show and refresh keep the overlay away until the flag is
        // set again.
        row.addView(button("×", "Ocultar atalho da câmera") {
            prefs.edit().putBoolean(ENABLED, false).apply()
            hide(); hidden()
        }, LinearLayout.LayoutParams(dp(32), dp(36)))
        val safe = bounds()
        val p = WindowManager.LayoutParams(
            dp(146), dp(40), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.LEFT or Gravity.TOP
            // The default spot is 8dp in from the right edge, halfway down; at density 2 on a
            // 1080px-wide safe area, x = 1080 - 292 - 16 = 772. A saved position is used as is and
            // clamped later by position.
            x = prefs.getInt("camera_shortcut_x", safe.right - width - dp(8))
            y = prefs.getInt("camera_shortcut_y", safe.top + safe.height() / 2)
            if (Build.VERSION.SDK_INT >= 30) fitInsetsTypes = 0
        }
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        var downAt = 0L
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        // The camera button doubles as the drag handle for the whole overlay.
        handle.setOnTouchListener { v, e -> when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = p.x; startY = p.y; moved = false; downAt = e.eventTime; true }
            // Once movement exceeds touch slop it counts as a drag for the rest of the gesture,
            // and the overlay follows the finger from its start position; smaller jitter still
            // counts as a tap.
            MotionEvent.ACTION_MOVE -> { val dx=e.rawX-downX; val dy=e.rawY-downY; if (abs(dx)>slop || abs(dy)>slop) moved=true; if (moved) position(startX + dx.toInt(), startY + dy.toInt()); true }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val canceled = e.actionMasked == MotionEvent.ACTION_CANCEL
                // If the dismiss rule accepts the gesture, judged from total travel, duration,
                // density and cancellation, the shortcut is turned off just like the × button.
                if (OverlayDismissGesture.dismiss(
                        e.rawX - downX, e.rawY - downY, e.eventTime - downAt,
                        context.resources.displayMetrics.density, canceled
                    )
                ) {
                    prefs.edit().putBoolean(ENABLED, false).apply()
                    hide()
                    hidden()
                    return@setOnTouchListener true
                }
                // Only a real drag saves the position, and the values were already clamped by
                // position.
                if (moved) prefs.edit().putInt("camera_shortcut_x", p.x).putInt("camera_shortcut_y", p.y).apply()
                // Because this listener consumes every event, the button's own click handling
                // never runs, so a tap is forwarded with performClick.
                if (!moved && e.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                true
            }
            else -> false } }
        // The row counts as shown only after addView succeeds; position then clamps a saved spot
        // that may lie off the current screen.
        try {
            manager.addView(row, p)
            root = row
            params = p
            position(p.x, p.y)
            refresh()
        } catch (e: Exception) {
            // camera and stop were set while building the row, so they are cleared too and the
            // next show starts fresh.
            root = null; params = null; camera = null; stop = null
        }
    }

    private fun position(x: Int, y: Int) {
        val v = root ?: return
        val p = params ?: return
        val safe = bounds()
        // coerceAtLeast keeps the upper bound from dropping below the lower one when the window is
        // wider than the safe area, which would make coerceIn throw. Example: safe 0..1080, width
        // 292, request 900 gives x = 788.
        p.x = x.coerceIn(safe.left, (safe.right - p.width).coerceAtLeast(safe.left))
        p.y = y.coerceIn(safe.top, (safe.bottom - p.height).coerceAtLeast(safe.top))
        runCatching { manager.updateViewLayout(v, p) }
    }

    fun refresh() {
        val row = root ?: return
        // The flag, overlay permission and access policy are rechecked on every refresh, so losing
        // any of them removes the row.
        if (!prefs.getBoolean(ENABLED, true) || !Settings.canDrawOverlays(context) || !accessAllowed()) {
            hide()
            return
        }
        row.contentDescription = uiText(context, DESCRIPTION)
        val (background, ink) = colors()
        row.background = GradientDrawable().apply {
            setColor(background); cornerRadius = dp(10).toFloat(); setStroke(dp(2), ink)
        }
        for (i in 0 until row.childCount) (row.getChildAt(i) as? Button)?.also {
            it.setTextColor(ink)
            (it.tag as? String)?.let { description -> it.contentDescription = uiText(it.context, description) }
        }
        camera?.apply {
            text = if (TripCameraRuntime.recording) "●" else "▣"
            contentDescription = uiText(context, if (TripCameraRuntime.recording) "Câmera gravando · abrir controles"
                else "Abrir câmera da viagem")
            // The red is set after the loop so it wins over ink; once recording stops, the next
            // refresh's loop restores ink.
            if (TripCameraRuntime.recording) setTextColor(Color.rgb(255, 75, 75))
        }
        // The stop button is disabled and dimmed whenever the camera is not active.
        stop?.apply { isEnabled = TripCameraRuntime.active; alpha = if (isEnabled) 1f else 0.35f }
    }

    // A failed removeView is ignored and the fields are cleared anyway, so visible turns false and
    // a later show builds a new row.
    fun hide() { root?.let { runCatching { manager.removeView(it) } }; root = null; params = null; camera = null; stop = null }
    override fun close() { removeObserver(); hide() }
}
