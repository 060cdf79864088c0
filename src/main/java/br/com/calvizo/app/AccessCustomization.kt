/*
 * Each method passes the saved value through DisplayPreferences or OverlayLook only when its
 * feature flag is on, and otherwise returns a fixed default; volume depends on copilot, and every
 * other setting depends on appearance.
 */
package br.com.calvizo.app

/**
 * Decides which saved display and copilot settings apply, falling back to fixed defaults when a
 * feature is not enabled.
 */
data class AccessCustomization(
        val appearance: Boolean,
        val copilot: Boolean,
) {
  val metricLimit: Int
    get() = if (appearance) 6 else 3

  /**
   * With appearance off, five saved metrics shrink to the first three.
   */
  fun metrics(saved: List<String>): List<String> = saved.take(metricLimit)

  fun fontSize(saved: Int): Int = if (appearance) DisplayPreferences.fontSizeSp(saved) else 16

  fun fontStyle(saved: String?): String = if (appearance) DisplayPreferences.fontStyle(saved) else "bold"

  fun cardColor(saved: String?): String = if (appearance) DisplayPreferences.cardColor(saved) else "charcoal"

  fun transparency(saved: Int): Int = if (appearance) DisplayPreferences.overlayTransparency(saved) else 0

  fun borderWidth(saved: Int): Int = if (appearance) OverlayLook.borderWidth(saved) else 4

  fun volume(saved: Int): Int = if (copilot) DisplayPreferences.jingleVolume(saved) else 55

  fun retention(saved: Int): Int = if (appearance) DisplayPreferences.retentionSeconds(saved) else 8
}
