/*
 * Stateless yes-or-no and timing rules for the camera shortcut.
 */
package br.com.calvizo.app

internal object CameraShortcutPolicy {
    fun visible(access: AccessPolicy, now: Long, recordingActive: Boolean): Boolean =
        recordingActive || access.allows("camera", now)

    fun renderSignal(shortcutOnly: Boolean, readerEnabled: Boolean): Boolean =
        !shortcutOnly || readerEnabled

    fun stopService(
        shortcutOnly: Boolean,
        readerEnabled: Boolean,
        shortcutVisible: Boolean
    ): Boolean = shortcutOnly && !readerEnabled && !shortcutVisible

    fun refreshDelay(readerEnabled: Boolean): Long =
        if (readerEnabled) 1_000L else 60_000L
}
