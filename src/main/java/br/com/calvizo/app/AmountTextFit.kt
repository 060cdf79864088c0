/*
 * Finds the largest font size, up to the preferred one, whose measured width fits the available
 * space.
 */
package br.com.calvizo.app

object AmountTextFit {
    fun size(preferred: Float, available: Float, measure: (Float) -> Float): Float {
        if (
            preferred <= 0f || !preferred.isFinite() ||
            available <= 0f || !available.isFinite()
        ) {
            return preferred
        }

        if (measure(preferred) <= available) return preferred

        // Bisects between 0.1 and preferred for 16 rounds, keeping the last fitting size; returns
        // 0.1 if nothing fits.
        var low = 0.1f
        var high = preferred
        repeat(16) {
            val middle = (low + high) / 2f
            if (measure(middle) <= available) {
                low = middle
            } else {
                high = middle
            }
        }
        return low
    }
}
