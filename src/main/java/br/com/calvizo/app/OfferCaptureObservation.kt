/*
 * Carries one capture's owner, session, timing, extracted offer and optional crop proof;
 * sessionCurrent defaults to false.
 */
package br.com.calvizo.app

data class OfferCaptureObservation(
    val owner: String?,
    val session: String,
    val generation: Long,
    val window: Int,
    val capturedAt: Long,
    val elapsed: Long,
    val offer: ExtractedOffer,
    val crop: OfferCaptureCropRules.Proof? = null,
    val decisionId: String? = null,
    val sessionCurrent: () -> Boolean = { false }
)
