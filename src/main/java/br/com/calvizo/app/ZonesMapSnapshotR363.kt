/*
 * Renders an off-screen MapLibre snapshot of a report's map area, draws the report overlay onto a
 * mutable copy of it, and passes at most one Result to a callback. render works out a millimetre
 * frame with ZonesAutoScaleR363.fit and does its snapshot work on the main looper. The snapshot,
 * error and 30-second timeout paths race to report first. A shared AtomicBoolean lets only the
 * first of them reach onResult. The function it returns cancels the work, and distance turns one
 * pixel at the image centre into metres to give the physical scale.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter

object ZonesMapSnapshotR363 {
    /**
     * code names the outcome, such as "rendered", "map_timeout" or "location_missing". Only
     * "rendered" carries a bitmap and a scale denominator.
     */
    data class Result(
        val code: String,
        val bitmap: Bitmap? = null,
        val frame: ZonesAutoScaleR363.Frame? = null,
        val widthMm: Double = 180.0,
        val heightMm: Double = 120.0,
        val physicalScaleDenominator: Double? = null,
        val attribution: String = "OpenFreeMap · © OpenMapTiles · © OpenStreetMap",
    )

    fun render(
        context: Context,
        report: ZonesReportR363.Report,
        widthPx: Int = 900,
        heightPx: Int = 600,
        dark: Boolean = false,
        onResult: (Result) -> Unit,
    ): () -> Unit {
        /**
         * An out-of-range size throws IllegalArgumentException on the calling thread before any
         * work is posted.
         */
        require(widthPx in 200..2400 && heightPx in 200..2400)
        val handler = Handler(Looper.getMainLooper())
        val finished = AtomicBoolean(false)
        var snapshotter: MapSnapshotter? = null
        val widthMm = report.viewport?.widthMm ?: 180.0
        /**
         * Height follows the pixel aspect ratio. For example, 180 mm wide at 900×600 px gives 120
         * mm.
         */
        val heightMm = widthMm * heightPx / widthPx
        val frame = ZonesAutoScaleR363.fit(report.mapAreas, widthMm, heightMm)
        val timeout = Runnable {
            if (!finished.get()) {
                snapshotter?.cancel()
                finish(finished, onResult, Result("map_timeout", frame = frame, widthMm = widthMm, heightMm = heightMm))
            }
        }
        handler.post {
            // The cancel function may already have set finished before this posted block runs.
            if (finished.get()) return@post
            if (frame == null) {
                finish(finished, onResult, Result("location_missing"))
                return@post
            }
            runCatching {
                MapLibre.getInstance(context.applicationContext)
                val options = MapSnapshotter.Options(widthPx, heightPx)
                    .withPixelRatio(1f)
                    .withLogo(false)
                    .withRegion(LatLngBounds.from(frame.north, frame.east, frame.south, frame.west))
                    .withStyle(
                        if (dark) "https://tiles.openfreemap.org/styles/dark"
                        else "https://tiles.openfreemap.org/styles/liberty",
                    )
                val nextSnapshotter = MapSnapshotter(context.applicationContext, options)
                nextSnapshotter.start(object : MapSnapshotter.SnapshotReadyCallback {
                    override fun onSnapshotReady(snapshot: MapSnapshot) {
                        if (finished.get()) return
                        runCatching {
                            // The copy is mutable because the overlay draws straight onto it.
                            val bitmap = snapshot.bitmap?.copy(Bitmap.Config.ARGB_8888, true)
                                ?: error("Bitmap unavailable")
                            // Ground metres spanned by one horizontal pixel at the image centre,
                            // used both for overlay sizing and for the printed scale.
                            val baseline = distance(
                                snapshot.latLngForPixel(PointF(widthPx / 2f, heightPx / 2f)),
                                snapshot.latLngForPixel(PointF(widthPx / 2f + 1f, heightPx / 2f)),
                            )
                            require(baseline.isFinite() && baseline > 0.0)
                            val typeface = runCatching {
                                ResourcesCompat.getFont(context, R.font.inter_variable)
                            }.getOrNull() ?: Typeface.DEFAULT
                            ZonesMapOverlayR363.draw(
                                Canvas(bitmap),
                                report,
                                dark,
                                { lat: Double, lng: Double -> snapshot.pixelForLatLng(LatLng(lat, lng)) },
                                baseline,
                                widthPx / 500f,
                                typeface,
                            )
                            handler.removeCallbacks(timeout)
                            // The denominator is the ground width in metres divided by the printed
                            // width in metres. For example, 900 px at 2 m/px over 180 mm gives
                            // 1800 / 0.18 = 10000, i.e. 1:10000.
                            finish(
                                finished,
                                onResult,
                                Result(
                                    code = "rendered",
                                    bitmap = bitmap,
                                    frame = frame,
                                    widthMm = widthMm,
                                    heightMm = heightMm,
                                    physicalScaleDenominator = widthPx * baseline / (widthMm / 1000.0),
                                ),
                            )
                        }.onFailure {
                            // Any failure while copying, measuring or drawing ends the render as
                            // map_render_failed, and the timeout is cleared.
                            handler.removeCallbacks(timeout)
                            finish(finished, onResult, Result("map_render_failed", frame = frame, widthMm = widthMm, heightMm = heightMm))
                        }
                    }
                }, object : MapSnapshotter.ErrorHandler {
                    override fun onError(error: String) {
                        handler.removeCallbacks(timeout)
                        finish(finished, onResult, Result("map_unavailable", frame = frame, widthMm = widthMm, heightMm = heightMm))
                    }
                })
                // The snapshotter is stored only after start succeeds, so the timeout and the
                // cancel function can reach it.
                snapshotter = nextSnapshotter
                handler.postDelayed(timeout, 30_000L)
            }.onFailure {
                // Failures while setting up MapLibre or the snapshotter are reported as
                // map_unavailable, and no timeout is scheduled.
                finish(finished, onResult, Result("map_unavailable", frame = frame, widthMm = widthMm, heightMm = heightMm))
            }
        }
        return {
            // Claiming finished first means no later callback can deliver a result. The cleanup is
            // posted so it runs on the main thread, where the snapshotter lives.
            if (finished.compareAndSet(false, true)) {
                handler.post {
                    handler.removeCallbacks(timeout)
                    snapshotter?.cancel()
                }
            }
        }
    }

    private fun finish(finished: AtomicBoolean, onResult: (Result) -> Unit, result: Result) {
        // Only the first caller to flip the flag delivers its result, and later outcomes are
        // dropped silently.
        if (finished.compareAndSet(false, true)) onResult(result)
    }

    /** Haversine distance in meters using the WGS84 equatorial radius. */
    fun distance(a: LatLng, b: LatLng): Double {
        val radius = 6_378_137.0
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val part = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) *
            cos(Math.toRadians(b.latitude)) *
            sin(dLng / 2).pow(2)
        // Clamping keeps floating-point rounding from pushing part above 1, which would make asin
        // return NaN.
        return 2 * radius * asin(sqrt(part.coerceIn(0.0, 1.0)))
    }
}
