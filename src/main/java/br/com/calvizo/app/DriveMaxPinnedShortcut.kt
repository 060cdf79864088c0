/*
 * Manages one homescreen shortcut under the fixed ID, either by refreshing the icon of an existing
 * pin or by asking the launcher to pin a new one. Both entry points must be called on the main
 * thread with a live activity, then do their ShortcutManager work on a single daemon worker
 * thread, so the two operations never run at the same time. request rejects overlapping calls
 * through the busy flag and reports its outcome back on the main thread.
 * refreshExistingFromVisibleActivity instead uses a latch that is set only once per process.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Creates only DriveMax's own homescreen launcher shortcut through the ShortcutManager API. */
object DriveMaxPinnedShortcut {
  /**
   * Stable pinned-shortcut identifier. Android uses the identifier, not the user-visible label,
   * to reconnect launcher entries.
   */
  const val ID = "drivemax-open-app-v1"

  enum class Result {
    REQUESTED,
    ALREADY_PINNED,
    UNSUPPORTED,
    NOT_FOREGROUND,
    IN_PROGRESS,
    FAILED
  }

  /**
   * Handler used to deliver request results back on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Set when request accepts a call and cleared only inside the main-thread post, so exactly one
   * request is in flight at a time.
   */
  private val busy = AtomicBoolean(false)
  /**
   * A single thread runs queued work in submission order, and the daemon flag keeps it from
   * holding the process open.
   */
  private val worker =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DriveMax-pin-shortcut").apply { isDaemon = true }
      }

  // The automatic icon refresh runs at most once per process. Keeping this latch separate from
  // the explicit request operation lets both run independently.
  private val iconRefreshAttempted = AtomicBoolean(false)

  /**
   * Re-associates the mutable pinned DriveMax shortcut with the given icon. Returns `false` when
   * no such pin exists, otherwise the result of the update. Immutable pins are ignored because
   * they cannot be updated.
   */
  private fun updateOwnPinnedIcon(manager: ShortcutManager, app: Context, resource: Int): Boolean {
    // Only a pin carrying this ID that is still pinned and mutable counts, so an immutable or
    // unpinned entry makes the method return false without calling update.
    val hasVisibleMutablePin =
        manager.pinnedShortcuts.any { pinned -> pinned.id == ID && pinned.isPinned && !pinned.isImmutable }
    if (!hasVisibleMutablePin) return false
    // The update sets only the ID and icon, so only the icon of the existing shortcut is replaced.
    val brandedShortcut =
        ShortcutInfo.Builder(app, ID)
            .setIcon(Icon.createWithResource(app, resource))
            .build()
    return manager.updateShortcuts(listOf(brandedShortcut))
  }

  /**
   * Refreshes the icon of an existing pinned shortcut without opening Android's pin
   * confirmation. The operation runs only from a resumed activity, only once per process and off
   * the main thread.
   */
  fun refreshExistingFromVisibleActivity(activity: Activity, resource: Int) {
    // check throws IllegalStateException when called off the main thread.
    check(Looper.myLooper() == Looper.getMainLooper())
    val resumed = (activity as? LifecycleOwner)
        ?.lifecycle
        ?.currentState
        ?.isAtLeast(Lifecycle.State.RESUMED) == true
    if (!resumed || activity.isFinishing || activity.isDestroyed) return
    // compareAndSet lets only the first caller through, and later resumes return here even if that
    // first attempt failed.
    if (!iconRefreshAttempted.compareAndSet(false, true)) return

    // Only the application context is captured by the worker task, so the activity is not held on
    // the worker thread.
    val app = activity.applicationContext
    worker.execute {
      // Failures are ignored; the latch stays set so later resumes do not retry.
      runCatching {
        val manager = app.getSystemService(ShortcutManager::class.java) ?: return@runCatching
        updateOwnPinnedIcon(manager, app, resource)
      }
    }
  }

  /** Must be called from a user action in a resumed, focused [activity]. */
  fun request(
      activity: Activity,
      originalBrandResourceId: Int,
      confirmation: IntentSender? = null,
      onResult: (Result) -> Unit
  ) {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Request shortcut from a visible UI action" }
    // Window focus is required in addition to not finishing or destroyed, which fits a call made
    // from a user tap.
    val foreground = !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus()
    if (!foreground) {
      onResult(Result.NOT_FOREGROUND)
      return
    }
    // A second tap while the worker is still busy gets IN_PROGRESS immediately, and the worker is
    // not touched.
    if (!busy.compareAndSet(false, true)) {
      onResult(Result.IN_PROGRESS)
      return
    }

    val app = activity.applicationContext
    // A missing preference defaults to "pt", so only a stored value of exactly "en" selects the
    // English long label.
    val english =
        app.getSharedPreferences("drivemax", Context.MODE_PRIVATE).getString("ui_language", "pt") ==
            "en"
    worker.execute {
      val result: Result =
          try {
            val manager = app.getSystemService(ShortcutManager::class.java)
            when {
              manager == null -> Result.UNSUPPORTED
              // An existing pin is refreshed instead of requesting a duplicate one.
              manager.pinnedShortcuts.any { it.id == ID } ->
                  if (updateOwnPinnedIcon(manager, app, originalBrandResourceId)) Result.ALREADY_PINNED
                  else Result.FAILED
              !manager.isRequestPinShortcutSupported -> Result.UNSUPPORTED
              else -> {
                // The intent explicitly names MainActivity in this package, so the shortcut opens
                // only this app's launcher activity.
                val launch = Intent(Intent.ACTION_MAIN).apply {
                  component = ComponentName(app.packageName, "br.com.calvizo.app.MainActivity")
                  addCategory(Intent.CATEGORY_LAUNCHER)
                  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                val shortcut =
                    ShortcutInfo.Builder(app, ID)
                        .setShortLabel("DriveMax")
                        .setLongLabel(if (english) "Open DriveMax" else "Abrir DriveMax")
                        .setIcon(Icon.createWithResource(app, originalBrandResourceId))
                        .setIntent(launch)
                        .build()
                // The optional confirmation sender is passed through to the pin request, and a
                // false return is reported as UNSUPPORTED.
                if (manager.requestPinShortcut(shortcut, confirmation)) Result.REQUESTED
                else Result.UNSUPPORTED
              }
            }
          } catch (error: RuntimeException) {
            Result.FAILED
          }
      // busy is cleared before the callback, so onResult may start a new request. It is cleared
      // even when the activity is destroyed and the callback is skipped.
      main.post {
        busy.set(false)
        if (!activity.isDestroyed) onResult(result)
      }
    }
  }
}
