/*
 * Orders File items newest first by swapping the operands when comparing last-modified times.
 */
package br.com.calvizo.app

import java.io.File

class TripRecordingFilesRecordingsComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((b as File).lastModified(), (a as File).lastModified())
    }
}
