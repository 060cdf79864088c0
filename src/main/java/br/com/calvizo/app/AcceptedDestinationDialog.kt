/*
 * Shows an overlay dialog on the main thread with the destination of the owner's last accepted
 * offer, or an unavailable notice. show reads a snapshot from the data source and keeps its
 * stillCurrent check as authorized. It then starts guardPoll, which calls revalidate every 250 ms,
 * and revalidate closes the dialog once that check fails or throws. close and the dismiss listener
 * blank the text and clear the shared fields, and each public method checks that it runs on the
 * main looper.
 */
package br.com.calvizo.app

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class AcceptedDestinationDialog(
    private val context: Context,
    private val source: AcceptedDestinationDataSource
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * dialog and authorized are set together in show and cleared together by close or the dismiss
     * listener.
     */
    private var dialog: AlertDialog? = null
    private var authorized: (() -> Boolean)? = null

    /**
     * Display needs an interactive device and a true guard, and an exception counts as false.
     */
    private fun mayDisplay(guard: () -> Boolean): Boolean = runCatching {
        context.getSystemService(PowerManager::class.java)?.isInteractive == true && guard()
    }.getOrDefault(false)

    // Re-checks authorization periodically while the dialog is open.
    private val guardPoll = object : Runnable {
        override fun run() {
            // Rescheduling stops once revalidate has closed the dialog, because dialog is then
            // null.
            revalidate(); if (dialog != null) handler.postDelayed(this, 250L)
        }
    }

    fun show(owner: String?, english: Boolean, guard: () -> Boolean) {
        // Any open dialog is closed first, so at most one is shown at a time.
        check(Looper.myLooper() == Looper.getMainLooper()); close(); if (owner.isNullOrBlank() || !mayDisplay(guard)) return
        // The source gets the same interactive-and-guard check, so stillCurrent also fails when
        // the screen turns off.
        val snapshot = source.readSnapshot(owner, { mayDisplay(guard) }) ?: return
        val destination = snapshot.destination
        if (!runCatching { snapshot.stillCurrent() }.getOrDefault(false)) return
        val title = if (english) "Destination of the last accepted offer" else "Destino da última oferta aceita"
        val message = destination?.let {
            // Any provider other than com.ubercab.driver is labelled 99.
            val provider = if (it.provider == "com.ubercab.driver") "Uber" else "99"
            val acceptedAt = DateTimeFormatter.ofPattern(if (english) "yyyy-MM-dd HH:mm" else "dd/MM/yyyy HH:mm")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it.acceptedAt))
            "$provider · $acceptedAt\n\n${it.destination}"
        } ?: if (english) "Destination unavailable. No original destination linked to this account’s latest confirmed acceptance."
             else "Destino indisponível. Sem destino original vinculado ao último aceite confirmado desta conta."
        val created = AlertDialog.Builder(ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert))
            .setTitle(title).setMessage(message).setPositiveButton(if (english) "Close" else "Fechar", null).create()
        // Shown as an overlay; FLAG_SECURE keeps the destination out of screenshots.
        created.window?.apply { setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY); addFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        authorized = snapshot.stillCurrent; dialog = created
        created.setOnDismissListener {
            runCatching { created.findViewById<TextView>(android.R.id.message)?.text = "" }
            runCatching { created.setMessage("") }; runCatching { created.setTitle("") }
            // The identity check keeps a late dismissal of an older dialog from clearing state
            // that belongs to a newer one.
            if (dialog === created) { dialog = null; authorized = null; handler.removeCallbacks(guardPoll) }
        }
        try {
            // This is checked once more just before display, and on failure close dismisses the
            // dialog before it is shown.
            if (!runCatching { snapshot.stillCurrent() }.getOrDefault(false)) { close(); return }
            created.show()
            created.findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(false)
            // Width is 90% of the screen capped at 360 dp, e.g. 1080 px at density 2.625 gives
            // min(972, 945) = 945 px.
            created.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.90f).toInt()
                .coerceAtMost((360f * context.resources.displayMetrics.density).toInt()), WindowManager.LayoutParams.WRAP_CONTENT)
            // An immediate revalidate catches a check that fails during showing, before polling
            // starts.
            revalidate(); if (dialog != null) handler.postDelayed(guardPoll, 250L)
        } catch (_: Exception) {
            close()
        }
    }

    fun revalidate() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // A null authorized or a thrown check counts as failure.
        if (dialog != null && runCatching { authorized?.invoke() == true }.getOrDefault(false).not()) close()
    }

    fun close() {
        check(Looper.myLooper() == Looper.getMainLooper())
        handler.removeCallbacks(guardPoll)
        val doomed = dialog
        // The fields are cleared before dismiss, so the dismiss listener sees a different dialog
        // and leaves state alone.
        dialog = null
        authorized = null
        runCatching { doomed?.findViewById<TextView>(android.R.id.message)?.text = "" }
        runCatching { doomed?.setMessage("") }
        runCatching { doomed?.setTitle("") }
        runCatching { doomed?.dismiss() }
    }
}
