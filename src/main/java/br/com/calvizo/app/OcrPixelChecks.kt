/*
 * Compares or hashes a width×height pixel area by having the caller's read callback fill one
 * reused buffer of at most MAX_BUFFER_PIXELS pixels per chunk. Chunks cover bands of rows from top
 * to bottom and, within each band, strips from left to right. Non-positive or oversized
 * dimensions, a mismatch, OutOfMemoryError or any exception from read make the result false or
 * null.
 */
package br.com.calvizo.app

/** Lê pixels ARGB em blocos de tamanho limitado, convertendo OutOfMemory em leitura rejeitada. */
object OcrPixelChecks {
    const val MAX_BUFFER_PIXELS = 16 * 1024

    private fun size(width: Int, height: Int): Long = width.toLong() * height

    private fun chunks(
        width: Int,
        height: Int,
        consume: (left: Int, top: Int, chunkWidth: Int, chunkHeight: Int, pixels: IntArray) -> Boolean,
    ): Boolean {
        val total = size(width, height)
        if (width <= 0 || height <= 0 || total > Int.MAX_VALUE) return false
        val pixels = IntArray(minOf(total, MAX_BUFFER_PIXELS.toLong()).toInt())
        // Rows per band are chosen so that a band fits the buffer. For example, width 5000 gives 3
        // rows (15000 pixels), while a width above 16384 gives 1 row, which the inner loop splits
        // into strips.
        val chunkRows = (MAX_BUFFER_PIXELS / width).coerceAtLeast(1)
        var top = 0
        while (top < height) {
            val chunkHeight = minOf(chunkRows, height - top)
            var left = 0
            while (left < width) {
                val chunkWidth = minOf(MAX_BUFFER_PIXELS, width - left)
                if (!consume(left, top, chunkWidth, chunkHeight, pixels)) return false
                left += chunkWidth
            }
            top += chunkHeight
        }
        return true
    }

    fun matches(
        expected: IntArray,
        width: Int,
        height: Int,
        read: (Int, Int, Int, Int, IntArray) -> Unit,
    ): Boolean {
        if (width <= 0 || height <= 0 || size(width, height) != expected.size.toLong()) return false
        return try {
            chunks(width, height) { left, top, chunkWidth, chunkHeight, pixels ->
                read(left, top, chunkWidth, chunkHeight, pixels)
                var same = true
                var index = 0
                for (row in 0 until chunkHeight) {
                    for (column in 0 until chunkWidth) {
                        val expectedIndex = (top + row) * width + left + column
                        // The buffer is packed row-major with stride chunkWidth, while expected
                        // uses the full width as its stride. Returning false after the chunk stops
                        // the walk at the first mismatching chunk.
                        if (same && pixels[index++] != expected[expectedIndex]) same = false
                    }
                }
                same
            }
        } catch (_: OutOfMemoryError) {
            false
        } catch (_: Exception) {
            false
        }
    }

    fun hash(width: Int, height: Int, read: (Int, Int, Int, Int, IntArray) -> Unit): Long? {
        // FNV-1a de 64 bits sobre os pixels
        var result = 0xcbf29ce484222325uL.toLong()
        var success = false
        try {
            success = chunks(width, height) { left, top, chunkWidth, chunkHeight, pixels ->
                read(left, top, chunkWidth, chunkHeight, pixels)
                for (index in 0 until chunkWidth * chunkHeight) {
                    // Only the first chunkWidth*chunkHeight entries are folded in, so stale values
                    // left past them in the reused buffer never enter the hash.
                    result = (result xor pixels[index].toLong()) * 0x100000001b3L
                }
                true
            }
        } catch (_: OutOfMemoryError) {
            success = false
        } catch (_: Exception) {
            success = false
        }
        return if (success) result else null
    }
}
