/*
 * Saves cropped images of offer cards to device storage once the user has enabled capture, and
 * keeps a duplicate of the same offer or the same pixels from being written twice. offer() filters
 * each frame by Android version, provider rules, the consent flag, crop bounds, owner scope and
 * session, then computes a content identity. It builds one OfferCaptureQueue on first use, runs it
 * on a single daemon thread and reuses it for later offers. The queue's write step claims the
 * content identity and then the pixel identity, writes a JPEG only when neither is already saved,
 * and releases both claims if it fails before commit. Each outcome is stored as a status string in
 * preferences.
 */
package br.com.calvizo.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

object OfferCaptures {
    const val REVISION = "offer_capture_consent_revision"
    const val ENABLED = "offer_capture_enabled"
    const val STATUS = "offer_capture_status"
    const val RELATIVE_PATH = "Pictures/DriveMax/Capturas/"
    /**
     * One daemon thread runs the writes one at a time in submission order and does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "DriveMax-offer-capture").apply { isDaemon = true } }

    internal data class Capture(
        val token: Long, val bitmap: Bitmap, val provider: String,
        val observation: OfferCaptureObservation, val captureId: String
    )
    /**
     * Built on the first offer that passes every check, then reused; its callbacks keep the
     * application context and preferences from that call.
     */
    private var queue: OfferCaptureQueue<Capture>? = null

    @JvmOverloads
    fun offer(context: Context, token: Long, provider: String?, image: Bitmap, observation: OfferCaptureObservation? = null) {
        // Returns silently below Android 14, for a provider the rules reject, or when the frame
        // bitmap is already recycled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            !AutomaticOfferRules.allowed(provider, BuildConfig.DEBUG) ||
            image.isRecycled
        ) return
        if (observation == null) return
        val observedOwner = observation.owner ?: return
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        // Consent defaults to false, so nothing is captured until the flag is set.
        if (!preferences.getBoolean(ENABLED, false)) return
        val crop = observation.crop
        // The crop must match this image's exact size and its box must lie inside it; otherwise
        // only a status message is recorded.
        if (crop == null || crop.width != image.width || crop.height != image.height ||
            !crop.box.inside(image.width, image.height)
        ) {
            val message = "Cartão não salvo: limites não identificados com segurança. A análise continua ativa."
            // The status is written only when it changes, so repeated rejected frames do not
            // rewrite preferences.
            if (preferences.getString(STATUS, null) != message) {
                preferences.edit().putString(STATUS, message).apply()
            }
            return
        }
        val ownerScope = OfferCaptureGroupingRules.ownerScope(observedOwner) ?: return
        val offer = observation.offer
        val content = OfferCaptureContent(
            offer.fare, offer.pickupKm, offer.pickupMin, offer.rideKm, offer.rideMin,
            offer.pickupAddress, offer.destinationAddress, offer.paymentMethod,
            offer.passengerRating, offer.passengerTrips, offer.stops
        )
        // A null identity means the offer cannot be identified, and the frame is dropped.
        val captureId =
            OfferCaptureDedup.identity(ownerScope, provider.orEmpty(), content, crop.contentText)
                ?: return
        val currentSession = EffectiveAccessRuntime.currentSessionOwnerGuard(observedOwner) {
            !EffectiveAccessRuntime.current().blocked
        }
        // An exception in either guard counts as false, so the frame is dropped.
        if (!runCatching { currentSession() && observation.sessionCurrent() }.getOrDefault(false)) return
        // Authorization and revision are read when each callback runs, so a consent change after
        // submit is still seen. The last accepted token is stored and reloaded as initialToken
        // when the queue is rebuilt.
        val worker = queue ?: OfferCaptureQueue<Capture>(
            executor,
            authorized = { preferences.getBoolean(ENABLED, false) },
            consentRevision = { preferences.getLong(REVISION, 0L) },
            initialToken = preferences.getLong("offer_capture_attempt_token", 0L),
            accepted = { preferences.edit().putLong("offer_capture_attempt_token", it).apply() },
            write = { capture, allowed ->
                val dedup = OfferCaptureDedup(File(appContext.filesDir, "offer_capture_dedup"))
                check(allowed())
                // A capture is claimed first by its content identity, then by its pixel identity.
                val captured = dedup.claim(capture.captureId)
                if (captured == OfferCaptureDedup.State.UNCERTAIN) throw IOException("Capture recovery required")
                if (captured == OfferCaptureDedup.State.SAVED) {
                    // The content identity was already saved, so the stored image is only checked
                    // for readability. A missing index entry or unreadable file throws, and the
                    // queue reports failure.
                    val eventualUri = dedup.uri(capture.captureId)
                        ?: throw IOException("Capture index incomplete")
                    checkImageAvailable(appContext, eventualUri)
                } else {
                    // Set once an image exists in storage for this capture; after that, the claims
                    // are kept even if a later step throws.
                    var committed = false
                    var visualIdentity: String? = null
                    var claimedVisualIdentity = false
                    try {
                        val ownerScope = OfferCaptureGroupingRules.ownerScope(capture.observation.owner)
                            ?: error("No capture owner")
                        // Hashes the cropped bitmap row by row: for each y, the callback fills the
                        // array with that one row of pixels.
                        val identity = OfferCaptureDedup.pixels(
                            ownerScope, capture.provider, capture.bitmap.width,
                            capture.bitmap.height
                        ) { y, pixels ->
                            capture.bitmap.getPixels(pixels, 0, pixels.size, 0, y, pixels.size, 1)
                        }
                        visualIdentity = identity
                        // Authorization is checked again before each claim, because consent may be
                        // revoked while the work runs.
                        check(allowed())
                        val visual = dedup.claim(identity)
                        if (visual == OfferCaptureDedup.State.UNCERTAIN) {
                            throw IOException("Capture recovery required")
                        }
                        // The same pixels were saved under another content identity, so this
                        // identity is mapped to the existing image and no new file is written.
                        if (visual == OfferCaptureDedup.State.SAVED) {
                            val eventualUri = dedup.uri(identity)
                                ?: throw IOException("Capture index incomplete")
                            checkImageAvailable(appContext, eventualUri)
                            committed = true
                            dedup.saved(capture.captureId, eventualUri)
                        } else {
                            claimedVisualIdentity = true
                            // The callback runs only after the image is published; it records both
                            // identities and then the catalogue entry, and throws if recording
                            // returns false.
                            save(appContext, capture.token, capture.bitmap, allowed) { uri ->
                                committed = true
                                dedup.saved(identity, uri)
                                dedup.saved(capture.captureId, uri)
                                check(
                                    OfferCaptureCatalogueStore.record(
                                        appContext, capture.observation, capture.token,
                                        capture.provider, uri, allowed, capture.captureId
                                    )
                                )
                            }
                        }
                    } catch (save: Exception) {
                        // Release the claims so a later attempt can retry.
                        if (!committed) {
                            // The content claim is always released; the pixel claim is released
                            // only if this attempt made it.
                            dedup.failedBeforeCommit(capture.captureId)
                            if (claimedVisualIdentity && visualIdentity != null) {
                                dedup.failedBeforeCommit(visualIdentity)
                            }
                        }
                        // The exception is rethrown so the queue reports FAILED.
                        throw save
                    }
                }
            },
            dispose = { it.bitmap.recycle() },
            completed = { outcome ->
                preferences.edit().putString(STATUS, when (outcome) {
                    OfferCaptureQueue.Outcome.SAVED ->
                        "Cartão disponível no celular."
                    OfferCaptureQueue.Outcome.FAILED ->
                        "Cartão não salvo ou registro pendente de recuperação. Confira o armazenamento; não será criada cópia duplicada. A análise continua ativa."
                    OfferCaptureQueue.Outcome.CANCELLED ->
                        "Salvamento cancelado após mudar a autorização ou a conta."
                }).apply()
            }
        ).also { queue = it }
        // Checked by the queue, this guard also requires that DriverHistoryStore still sees the
        // same owner.
        val ownerGuard = {
            runCatching {
                DriverHistoryStore.ownerUnchanged(observedOwner) && currentSession() &&
                    observation.sessionCurrent()
            }.getOrDefault(false)
        }
        // The crop is cut inside the factory from the box, and dispose recycles that copy.
        worker.submit(token, ownerGuard) {
            val box = crop.box
            val bitmap = Bitmap.createBitmap(image, box.left, box.top, box.width, box.height)
            Capture(token, bitmap, provider.orEmpty(), observation, captureId)
        }
    }

    /**
     * Opens the Uri for reading and closes it at once; a null descriptor throws.
     */
    private fun checkImageAvailable(context: Context, eventualUri: String) {
        context.contentResolver.openFileDescriptor(Uri.parse(eventualUri), "r")
            ?.use { }
            ?: throw IOException("Saved image unavailable")
    }

    /**
     * Same write, with no callback after publishing.
     */
    internal fun save(
        context: Context,
        token: Long,
        image: Bitmap,
        allowed: () -> Boolean
    ) = save(context, token, image, allowed) { }

    private fun save(
        context: Context,
        token: Long,
        image: Bitmap,
        allowed: () -> Boolean,
        remember: (String) -> Unit
    ) {
        check(allowed())
        // For example, token 42 gives DriveMax_Oferta_42.jpg.
        val fileName = "DriveMax_Oferta_$token.jpg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            // The entry stays pending until the image is fully written and still allowed.
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "Pictures/DriveMax/Capturas/"
                )
                // While pending, the entry stays hidden until it is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Media store unavailable")
            var committed = false
            try {
                resolver.openOutputStream(uri, "w")?.use { stream ->
                    check(image.compress(Bitmap.CompressFormat.JPEG, 90, stream))
                } ?: throw IOException("Output unavailable")
                check(allowed())
                val publish = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                // The publishing update must change exactly one row.
                check(resolver.update(uri, publish, null, null) == 1)
                committed = true
                remember(uri.toString())
            } finally {
                // On any failure before commit, the pending entry is deleted, and a delete error
                // does not replace the original exception.
                if (!committed) runCatching {
                    resolver.delete(uri, null, null)
                }
            }
            return
        }
        // Below Android 10, the app-specific pictures directory is used, falling back to internal
        // files storage.
        val root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val directory = File(root, "DriveMax/Capturas")
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, fileName)
        // If a file with this token already exists, the check throws before the try block, so the
        // existing file is not deleted.
        check(target.createNewFile())
        var committed = false
        try {
            FileOutputStream(target).use { stream ->
                check(image.compress(Bitmap.CompressFormat.JPEG, 90, stream))
            }
            check(allowed())
            committed = true
            remember(target.absolutePath)
        } finally {
            // Removes the partly written or no longer allowed file.
            if (!committed) target.delete()
        }
    }
}
