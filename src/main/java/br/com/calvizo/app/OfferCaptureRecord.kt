package br.com.calvizo.app

/** Local capture record. */
data class OfferCaptureRecord(
    val token: Long,
    val ownerScope: String,
    val pkg: String,
    val session: String,
    val generation: Long,
    val window: Int,
    val capturedAt: Long,
    val elapsed: Long,
    val semanticKey: String?,
    val uri: String,
    val content: OfferCaptureContent? = null,
    val captureId: String? = null,
    val decisionId: String? = null
)
