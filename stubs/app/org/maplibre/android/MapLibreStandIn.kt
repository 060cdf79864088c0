// Stand-in for MapLibre's Android map (org.maplibre.android), whose native renderer can't run here: a plain view with
// no tiles, the members the app calls, and a Web Mercator projection, so the app's own zone layers, markers and
// report overlays are placed and drawn over an empty background. A style "loads" at once, with nothing to draw.
package org.maplibre.android

import android.content.Context

object MapLibre {
    @JvmStatic
    fun getInstance(context: Context): MapLibre = this
}
