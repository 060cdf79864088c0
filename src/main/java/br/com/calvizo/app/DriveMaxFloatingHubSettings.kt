/*
 * Keeps an on/off flag for the floating hub in private shared preferences and derives the hub's
 * mode by passing the current access snapshot, the elapsed-realtime clock, session-owner matching
 * and trip camera and recording state to FloatingHubAccessPolicy. mayShow and actionAllowed
 * recompute that mode on every call, so they reflect state at that moment. showFromVisibleActivity
 * first refreshes an existing pinned shortcut's icon, then asks the policy whether the overlay
 * service may start.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Persists the floating hub preference and resolves the current overlay mode from the access
 * runtime snapshot. Persisting the preference never starts the overlay; switched off, the running
 * overlay service ends unless reading or the camera shortcut holds it (OfferOverlayService).
 */
object DriveMaxFloatingHubSettings {
  fun preferences(context: Context): SharedPreferences =
      context.getSharedPreferences("drivemax_floating_brand", Context.MODE_PRIVATE)

  /**
   * Reads false until setEnabled has stored a value.
   */
  fun enabled(context: Context): Boolean = preferences(context).getBoolean("enabled", false)

  /**
   * commit writes synchronously and returns whether the write succeeded, and that result is what
   * the caller receives.
   */
  fun setEnabled(context: Context, enabled: Boolean): Boolean =
      preferences(context).edit().putBoolean("enabled", enabled).commit()

  /**
   * The mode is not cached, so every caller sees the access and trip state at the moment of the
   * call.
   */
  fun mode(): FloatingHubAccessPolicy.Mode {
    val access = EffectiveAccessRuntime.current()
    return FloatingHubAccessPolicy.mode(
        access,
        SystemClock.elapsedRealtime(),
        EffectiveAccessRuntime.matchesCurrentSessionOwner(access.userId),
        TripCameraRuntime.recording,
        TripCameraRuntime.active,
        TripRecordingService.currentRecordingOwner())
  }

  fun mayShow(): Boolean = mode() != FloatingHubAccessPolicy.Mode.HIDDEN

  fun actionAllowed(action: FloatingBrandShortcutRules.Action): Boolean =
      FloatingHubAccessPolicy.actionAllowed(mode(), action, TripCameraRuntime.recording)

  /**
   * From a resumed, visible Activity, refreshes the icon of an already pinned shortcut and, when
   * the access policy allows it, starts the overlay service.
   */
  fun showFromVisibleActivity(activity: Activity) {
    // Evaluates to false when the activity is not a LifecycleOwner, because the safe-call chain
    // yields null and null == true is false.
    val lifecycleReady =
        (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ==
            true

    // Re-associate any already pinned copy while foreground, then let the policy decide whether
    // starting the overlay service is allowed.
    if (lifecycleReady && !activity.isFinishing && !activity.isDestroyed) {
      DriveMaxPinnedShortcut.refreshExistingFromVisibleActivity(activity, R.drawable.drivemax_impulso_symbol)
    }

    if (!FloatingHubAccessPolicy.mayStartFromActivity(
        mode = mode(),
        enabled = enabled(activity),
        resumed = lifecycleReady,
        finishing = activity.isFinishing,
        destroyed = activity.isDestroyed,
        overlayAllowed = Settings.canDrawOverlays(activity))) {
      return
    }
    // Any exception thrown while starting the foreground service is swallowed, so callers never
    // see a failed start.
    runCatching {
      ContextCompat.startForegroundService(
          activity,
          Intent(activity, OfferOverlayService::class.java)
              .setAction("br.com.calvizo.app.FLOATING_HUB"))
    }
  }
}
