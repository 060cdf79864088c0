/*
 * Derives worked duration from a corrected start and end, subtracting paused time, and returns
 * null for invalid or negative results.
 */
package br.com.calvizo.app

object WorkdayTimePresentation {
    fun correctionMillis(record: WorkdayRecord, start: Long?, end: Long?): Long? {
        if (start == null || end == null || start < 0 || end < start || record.operationPausedMillis < 0) return null
        // Paused records reject any start or end that differs from the stored ones.
        if ((record.paused || record.operationPausedMillis > 0) && (start != record.startedAt || end != record.endedAt)) return null
        return (end - start - record.operationPausedMillis).takeIf { it >= 0 }
    }
}
