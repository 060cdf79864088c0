/*
 * Fits a map frame around geographic rectangles in spherical Web Mercator metres, and picks a
 * round length for a scale bar. fit projects each area's south-west and north-east corners with
 * project, then pads the bounding box and widens it to the page's aspect ratio. It keeps the box
 * inside the world and builds a Frame whose edges are turned back into degrees with latitude.
 * Frame then maps coordinates to pixels and estimates ground scale at its centre latitude.
 * scaleBar works only from metres per pixel and uses none of the frame code.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.tan

object ZonesAutoScaleR363 {
    const val R = 6_378_137.0
    /**
     * Half the projected world width, about 20,037,508 m, so projected x and y lie in [-WORLD,
     * WORLD].
     */
    private const val WORLD = Math.PI * R

    data class Projected(val x: Double, val y: Double)

    data class Area(
        val id: String,
        val label: String,
        val south: Double,
        val west: Double,
        val north: Double,
        val east: Double,
    ) {
        /**
         * Latitudes stop at ±85 because project rejects anything beyond that. A single point,
         * where south equals north and west equals east, passes.
         */
        fun valid(): Boolean = id.isNotBlank() &&
            listOf(south, west, north, east).all { it.isFinite() } &&
            south in -85.0..85.0 && north in -85.0..85.0 && north >= south &&
            west in -180.0..180.0 && east in -180.0..180.0 && east >= west

        val latitude: Double get() = (south + north) / 2.0
        val longitude: Double get() = (west + east) / 2.0
    }

    data class Frame(
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double,
        val south: Double,
        val west: Double,
        val north: Double,
        val east: Double,
        val widthMm: Double,
        val heightMm: Double,
        val includedIds: Set<String>,
    ) {
        val centerLatitude: Double get() = latitude((minY + maxY) / 2.0)
        /**
         * Mercator stretches x by 1/cos(latitude), so multiplying by the cosine gives ground
         * width. At 60°, a projected span of 2,000 m is 1,000 m on the ground.
         */
        val groundWidthMeters: Double get() = (maxX - minX) * cos(Math.toRadians(centerLatitude))
        val groundHeightMeters: Double get() = Math.toRadians(north - south) * R
        val physicalScaleDenominator: Double get() = groundWidthMeters / (widthMm / 1000.0)
        val scaleIsApproximate: Boolean get() = true

        /**
         * The 1 mm tolerance absorbs rounding when frame edges go through degrees and back.
         */
        fun contains(area: Area): Boolean = area.valid() && project(area.south, area.west).let {
            it.x >= minX - .001 && it.y >= minY - .001
        } && project(area.north, area.east).let {
            it.x <= maxX + .001 && it.y <= maxY + .001
        }

        fun pixel(latitude: Double, longitude: Double, width: Double, height: Double): Pair<Double, Double> {
            val p = project(latitude, longitude)
            // Rows are flipped because pixel y grows downward while Mercator y grows north.
            return (p.x - minX) / (maxX - minX) * width to (maxY - p.y) / (maxY - minY) * height
        }
    }

    data class ScaleBar(val meters: Double, val pixels: Double, val label: String)

    fun project(latitude: Double, longitude: Double): Projected {
        require(latitude.isFinite() && longitude.isFinite() && latitude in -85.0..85.0 && longitude in -180.0..180.0)
        /**
         * This is the inverse of latitude(y). The equator maps to y = 0, and 85° maps to about
         * 19.97 million m.
         */
        return Projected(R * Math.toRadians(longitude), R * ln(tan(Math.PI / 4.0 + Math.toRadians(latitude) / 2.0)))
    }

    fun latitude(y: Double): Double = Math.toDegrees(2.0 * atan(exp(y / R)) - Math.PI / 2.0)

    /**
     * Cell indices step by 1,000 projected metres, so cell (2,3) spans x 2,000–3,000 and y
     * 3,000–4,000. Edges are clamped to the ranges that valid() accepts.
     */
    fun area(cell: ZonesRulesR346.Cell, label: String = "Zona ${cell.x}:${cell.y}"): Area {
        require(ZonesRulesR346.validCell(cell))
        return Area(
            "cell:${cell.x}:${cell.y}",
            label,
            latitude(cell.y * 1_000.0).coerceAtLeast(-85.0),
            Math.toDegrees(cell.x * 1_000.0 / R).coerceAtLeast(-180.0),
            latitude((cell.y + 1) * 1_000.0).coerceAtMost(85.0),
            Math.toDegrees((cell.x + 1) * 1_000.0 / R).coerceAtMost(180.0),
        )
    }

    fun point(
        id: String,
        label: String,
        latitude: Double,
        longitude: Double,
    ) = Area(id, label, latitude, longitude, latitude, longitude)

    fun fit(
        areas: List<Area>,
        widthMm: Double = 180.0,
        heightMm: Double = 120.0,
        margin: Double = .10,
        minimumGroundMeters: Double = 250.0,
    ): Frame? {
        require(widthMm.isFinite() && heightMm.isFinite() && widthMm > 0 && heightMm > 0)
        require(margin.isFinite() && margin in 0.0..1.0 && minimumGroundMeters.isFinite() && minimumGroundMeters > 0)
        // An empty list gives null instead of a frame.
        if (areas.isEmpty()) return null
        require(areas.all { it.valid() })
        val points = areas.flatMap { listOf(project(it.south, it.west), project(it.north, it.east)) }
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val centerLatitude = latitude((minY + maxY) / 2.0)
        val cos = cos(Math.toRadians(centerLatitude)).coerceAtLeast(.01)
        // Dividing by the cosine turns ground metres into projected metres, so 250 m at 60° needs
        // 500. The margin pads both sides, and 0.10 multiplies the span by 1.2.
        var spanX = max(maxX - minX, minimumGroundMeters / cos) * (1.0 + 2.0 * margin)
        var spanY = max(maxY - minY, minimumGroundMeters / cos) * (1.0 + 2.0 * margin)
        val targetRatio = widthMm / heightMm
        // Only the short side grows. With the default 180 by 120 mm page, the ratio is 1.5, so
        // spans of 1,200 by 1,200 become 1,800 by 1,200.
        if (spanX / spanY < targetRatio) spanX = spanY * targetRatio else spanY = spanX / targetRatio
        spanX = spanX.coerceAtMost(2.0 * WORLD)
        spanY = spanY.coerceAtMost(2.0 * WORLD)
        val centerX = fitEdges((minX + maxX) / 2.0, spanX)
        val centerY = fitEdges((minY + maxY) / 2.0, spanY)
        val result = Frame(
            centerX.first,
            centerY.first,
            centerX.second,
            centerY.second,
            latitude(centerY.first),
            Math.toDegrees(centerX.first / R),
            latitude(centerY.second),
            Math.toDegrees(centerX.second / R),
            widthMm,
            heightMm,
            areas.map { it.id }.toSet(),
        )
        // Throws IllegalStateException if the 2·WORLD cap or the edge shift left an area outside
        // the frame.
        check(areas.all { result.contains(it) }) { "Selected area was clipped" }
        return result
    }

    private fun fitEdges(center: Double, span: Double): Pair<Double, Double> {
        // The window is shifted, not shrunk. With a centre of 19,900,000 and a span of 400,000,
        // start is clamped to 19,637,508. The span cap keeps the upper bound at or above -WORLD.
        val start = (center - span / 2.0).coerceIn(-WORLD, WORLD - span)
        return start to start + span
    }

    fun scaleBar(metersPerPixel: Double, availablePixels: Double): ScaleBar? {
        if (!metersPerPixel.isFinite() || metersPerPixel <= 0 || !availablePixels.isFinite() || availablePixels <= 0) return null
        val target = metersPerPixel * availablePixels
        // For example, 0.8 m/px over 300 px gives a target of 240 and a power of 100. The
        // candidates are 100, 200 and 500, so the bar is 200 m drawn over 250 px.
        val power = 10.0.pow(floor(log10(target)))
        val meters = listOf(1.0, 2.0, 5.0).map { it * power }.filter { it <= target }.maxOrNull() ?: power / 2.0
        // stripTrailingZeros turns 2,000 m into "2 km" rather than "2.0 km".
        val label = if (meters >= 1_000) "${plain(meters / 1_000)} km" else "${plain(meters)} m"
        return ScaleBar(meters, meters / metersPerPixel, label)
    }

    private fun plain(n: Double) = BigDecimal.valueOf(n).stripTrailingZeros().toPlainString()
}
