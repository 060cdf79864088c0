/*
 * Parses odometer readings and moves a WorkdayRecord through its workday lifecycle as pure
 * functions with no shared state. start, beginOperation and continueOperation open an operation;
 * pause and resume switch between pausedAt and runningSince while adding up paused time; close
 * appends a WorkdayOperation and sets the final reading; correct and correctOperation edit past
 * values and keep a snapshot in revisions. Every transition returns a new copy, or null when the
 * change is refused, and most run their result through valid, so callers keep the old record on
 * null.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

object WorkdayRules {
    /**
     * Inclusive upper bound for every odometer reading checked here; zero is the lower bound.
     */
    private const val MAX_ODOMETER_KILOMETERS = 9_999_999.99

    /**
     * BigDecimal.valueOf uses the Double's shortest decimal form, so 100.3 minus 100.1 gives 0.2
     * instead of 0.19999…; the result is then rounded half-up to two places, e.g. 1234.56 minus
     * 1000.1 gives 234.46.
     */
    fun difference(start: Double, end: Double): Double = BigDecimal.valueOf(end).subtract(BigDecimal.valueOf(start))
        .setScale(2, RoundingMode.HALF_UP).toDouble()

    // Accepts "1.234,5" style input (dot as thousands separator) as well as plain "1234.5" or "1234,5".
    fun number(raw: String): Double? {
        val value = raw.trim()
        // A dot followed by exactly three digits is read as a thousands separator even without a
        // comma part, so "1.234" becomes 1234 rather than 1.234, while "1234.567" fails here
        // because the first group has four digits.
        val withoutThousands = if (value.matches(Regex("[0-9]{1,3}(?:\\.[0-9]{3})+(?:,[0-9]{1,2})?")))
            value.replace(".", "")
        else value
        // At most two decimal digits after either separator are accepted; signs, exponents and
        // spaces inside the number all return null.
        if (!withoutThousands.matches(Regex("[0-9]+(?:[.,][0-9]{1,2})?"))) return null
        val number = withoutThousands.replace(',', '.').toDoubleOrNull() ?: return null
        // Readings above the odometer bound return null instead of being clamped.
        return number.takeIf { it.isFinite() && it in 0.0..MAX_ODOMETER_KILOMETERS }
    }

    // Any failed requirement (or parse error) makes the record invalid.
    fun valid(record: WorkdayRecord): Boolean = runCatching {
        // The day must be an ISO yyyy-MM-dd date, since LocalDate.parse uses that format by
        // default.
        LocalDate.parse(record.day)
        require(record.initial.isFinite() && record.initial in 0.0..MAX_ODOMETER_KILOMETERS)
        record.final?.let { require(it.isFinite() && record.initial <= it && it in 0.0..MAX_ODOMETER_KILOMETERS) }
        require(record.elapsedMillis >= 0 && record.closings >= 0)
        require(listOfNotNull(record.startedAt, record.endedAt, record.runningSince, record.operationStartedAt,
            record.pausedAt).all { it >= 0 })
        // A record cannot be paused and running at the same time.
        require(record.operationPausedMillis >= 0 && !(record.paused && record.runningSince != null))
        require(!(record.hasOpenOperation && record.endedAt != null))
        // The open operation's window starts at operationStartedAt, or the day's start, and ends
        // at the pause, else the running start, else the day's end; paused time must fit inside
        // that window.
        val operationStart = record.operationStartedAt ?: record.startedAt
        val operationEnd = record.pausedAt ?: record.runningSince ?: record.endedAt
        require(operationStart == null || operationEnd == null || operationEnd >= operationStart)
        require(record.operationPausedMillis == 0L || operationStart != null && operationEnd != null &&
            record.operationPausedMillis <= operationEnd - operationStart)
        record.operationInitial?.let { require(it.isFinite() && it in 0.0..MAX_ODOMETER_KILOMETERS) }
        require(!(record.startedAt != null && record.endedAt != null && record.endedAt < record.startedAt))
        require(!(record.runningSince != null && record.endedAt != null))
        record.operations.forEach {
            require(it.initial.isFinite() && it.final.isFinite() && it.initial in 0.0..it.final &&
                it.final <= MAX_ODOMETER_KILOMETERS)
            it.costPerKmUsed?.let { value -> require(value.isFinite() && value >= 0.0) }
            require(it.elapsedMillis >= 0 && listOfNotNull(it.startedAt, it.endedAt).all { time -> time >= 0 })
            require(!(it.startedAt != null && it.endedAt != null && it.endedAt < it.startedAt))
            require(it.pausedMillis >= 0)
            require(it.pausedMillis == 0L || it.startedAt != null && it.endedAt != null &&
                it.pausedMillis <= it.endedAt - it.startedAt)
        }
        // Operations must be ordered: each begins at or after the previous final reading and does
        // not start before the previous one ended.
        record.operations.zipWithNext().forEach { (previous, next) ->
            require(next.initial >= previous.final && !(previous.endedAt != null &&
                next.startedAt != null && next.startedAt < previous.endedAt))
        }
        record.operationCostPerKm?.let { require(it.isFinite() && it >= 0.0) }
        if (record.hasOpenOperation) {
            record.operations.lastOrNull()?.endedAt?.let {
                // If operationStartedAt, runningSince and pausedAt are all null, the !! throws,
                // which runCatching turns into false.
                require(it <= (record.operationStartedAt ?: record.runningSince ?: record.pausedAt!!))
            }
        }
        // The record's totals must mirror its first and last operations, so editing an operation
        // means re-deriving them.
        if (record.operations.isNotEmpty()) {
            require(record.initial == record.operations.first().initial)
            require(record.final == record.operations.last().final)
            if (record.hasOpenOperation) require(record.operationInitial != null &&
                record.operationInitial >= record.operations.last().final)
        }
        true
    }.getOrDefault(false)

    fun start(day: String, initial: Double, previous: WorkdayRecord?, now: Long): WorkdayRecord? {
        if (!initial.isFinite() || initial !in 0.0..MAX_ODOMETER_KILOMETERS || now < 0) return null
        // A null previous makes the day test true, but hasOpenOperation is then not true, so only
        // a leftover open record from another day is refused.
        if (previous?.day != day && previous?.hasOpenOperation == true) return null
        val current = previous?.takeIf { it.day == day } ?: return WorkdayRecord(
            day = day,
            initial = initial,
            runningSince = now,
            startedAt = now,
            operationInitial = initial,
            operationStartedAt = now,
        )
        // On the same day a paused record resumes, a running one is returned unchanged, and a
        // closed one is reopened.
        return when {
            current.paused -> resume(current, now)
            current.runningSince != null -> current
            else -> {
                // Reopening at a time before the day's recorded end is refused.
                current.endedAt?.takeIf { now < it }?.let { return null }
                val previousOperations = closedOperations(current)
                // The new operation starts from the last final reading, not from the given
                // initial.
                val start = current.final ?: current.initial
                current.copy(
                    runningSince = now,
                    endedAt = null,
                    operationInitial = start,
                    operationStartedAt = now,
                    operations = previousOperations,
                    operationPausedMillis = 0L,
                )
            }
        }
    }

    /**
     * True when there is no record, or when nothing is open and the caller did not ask to
     * continue.
     */
    fun needsOpening(record: WorkdayRecord?, continueExisting: Boolean = false) =
        record == null || (!record.hasOpenOperation && !continueExisting)

    fun continueOperation(record: WorkdayRecord, now: Long, costPerKm: Double? = null): WorkdayRecord? {
        if (record.paused) return resume(record, now)
        if (now < 0 || record.endedAt?.let { now < it } == true) return null
        if (record.runningSince != null) return record
        // start checks and reopens; the copy then starts the operation at the last final reading
        // and replaces any earlier cost per km.
        return start(record.day, record.initial, record, now)
            ?.copy(operationInitial = record.final ?: record.operationInitial, operationCostPerKm = costPerKm)
            ?.takeIf(::valid)
    }

    fun beginOperation(day: String, initial: Double, previous: WorkdayRecord?, now: Long,
                       costPerKm: Double? = null): WorkdayRecord? {
        if (!initial.isFinite() || initial !in 0.0..MAX_ODOMETER_KILOMETERS || now < 0) return null
        // Unlike start, a paused record is refused here instead of resumed.
        if (previous?.day == day && previous.paused) return null
        if (previous?.day == day && previous.runningSince != null) return previous
        previous?.takeIf { it.day == day }?.let {
            // now::compareTo is negative when now is before the recorded end, so reopening in the
            // past is refused, as is an initial reading below the last one.
            if (initial < (it.final ?: it.initial) || it.endedAt?.let(now::compareTo)?.let { comparison -> comparison < 0 } == true) return null
        }
        // For a new day start already sets these fields; for a reopened day the caller's reading
        // and time replace the defaults.
        return start(day, initial, previous, now)
            ?.copy(operationInitial = initial, operationStartedAt = now, operationCostPerKm = costPerKm)
            ?.takeIf(::valid)
    }

    /**
     * Existing operations win; otherwise a record that only holds a closed span at record level is
     * wrapped into one operation.
     */
    private fun closedOperations(record: WorkdayRecord): List<WorkdayOperation> = when {
        record.operations.isNotEmpty() -> record.operations
        record.final != null -> listOf(WorkdayOperation(
            initial = record.initial,
            final = record.final,
            startedAt = record.startedAt,
            endedAt = record.endedAt,
            elapsedMillis = record.elapsedMillis,
        ))
        else -> emptyList()
    }

    fun pause(record: WorkdayRecord, now: Long): WorkdayRecord? {
        if (!valid(record) || now < 0 || !record.hasOpenOperation) return null
        // Pausing twice returns the same record, unless now is before the existing pause.
        if (record.paused) return record.takeIf { now >= record.pausedAt!! }
        if (now < record.runningSince!!) return null
        record.operationStartedAt?.let { if (now < it) return null }
        // When an earlier closed span lives only at record level and the open operation starts at
        // or past its final reading, that span becomes an operation so the pause does not lose it.
        val prior = if (record.operations.isEmpty() && record.final != null && record.operationInitial != null &&
            record.operationInitial >= record.final) closedOperations(record) else record.operations
        return record.copy(
            elapsedMillis = record.elapsed(now),
            runningSince = null,
            operationStartedAt = record.operationStartedAt ?: record.runningSince,
            operations = prior,
            pausedAt = now,
        ).takeIf(::valid)
    }

    fun resume(record: WorkdayRecord, now: Long): WorkdayRecord? {
        if (!valid(record) || now < 0 || !record.hasOpenOperation) return null
        if (!record.paused) return record.takeIf { now >= record.runningSince!! }
        val pausedAt = record.pausedAt!!
        if (now < pausedAt) return null
        // The gap since the pause is added to the total, e.g. 60_000 already paused, paused at
        // 1_000, resumed at 31_000 gives 90_000; overflow returns null.
        val paused = runCatching { Math.addExact(record.operationPausedMillis, now - pausedAt) }.getOrNull() ?: return null
        return record.copy(runningSince = now, pausedAt = null, operationPausedMillis = paused).takeIf(::valid)
    }

    fun close(record: WorkdayRecord, final: Double, now: Long): WorkdayRecord? {
        // The final reading may not be below any earlier reading, and now may not precede any
        // recorded start or pause.
        if (!final.isFinite() || record.initial > final || final !in 0.0..MAX_ODOMETER_KILOMETERS ||
            final < (record.final ?: record.initial) || final < (record.operationInitial ?: record.initial) ||
            now < 0 || record.startedAt?.let { now < it } == true ||
            record.runningSince?.let { now < it } == true || record.operationStartedAt?.let { now < it } == true ||
            !valid(record) || record.pausedAt?.let { now < it } == true) return null
        // Closing an already closed record with the same final reading returns it unchanged; a
        // different reading is refused.
        if (!record.hasOpenOperation && record.final == final) return record
        if (!record.hasOpenOperation) return null
        // Same wrapping as in pause, but with no end time, because the record-level span has none
        // of its own.
        val prior = if (record.operations.isEmpty() && record.final != null && record.operationInitial != null &&
            record.operationInitial >= record.final) {
            listOf(WorkdayOperation(
                initial = record.initial,
                final = record.final,
                startedAt = record.startedAt,
                endedAt = null,
                elapsedMillis = record.elapsedMillis,
            ))
        } else {
            record.operations
        }
        // A close while paused counts the time from the pause until now as paused.
        val operationPausedMillis = runCatching {
            Math.addExact(record.operationPausedMillis, record.pausedAt?.let { now - it } ?: 0L)
        }.getOrNull() ?: return null
        val operationStart = record.operationStartedAt ?: record.startedAt
        // Active time is the window minus pauses, e.g. start 0, now 3_600_000 and 600_000 paused
        // gives 3_000_000.
        val active = operationStart?.let { now - it - operationPausedMillis } ?: record.activeOperationMillis(now)
        val operation = WorkdayOperation(record.operationInitial ?: record.initial, final, operationStart, now,
            active, record.operationCostPerKm, operationPausedMillis)
        // The pause state is cleared and closings is incremented, so the record is ready for a
        // later reopen.
        val closed = record.copy(
            final = final,
            elapsedMillis = record.elapsed(now),
            runningSince = null,
            closings = record.closings + 1,
            endedAt = now,
            operations = prior + operation,
            pausedAt = null,
            operationPausedMillis = 0L,
        )
        return closed.takeIf(::valid)
    }

    fun correct(record: WorkdayRecord, initial: Double, final: Double?, startedAt: Long?, endedAt: Long?,
                now: Long): WorkdayRecord? {
        // Unchanged values return the same instance and add no revision.
        if (record.initial == initial && record.final == final && record.startedAt == startedAt &&
            record.endedAt == endedAt) return record
        // Only records with at most one operation can be corrected here; longer histories go
        // through correctOperation.
        if (record.operations.size > 1 || now < 0) return null
        // Times are locked once any paused time exists, because paused time is checked against the
        // start-to-end window.
        if ((record.paused || record.operationPausedMillis > 0 || record.operations.any { it.pausedMillis > 0 }) &&
            (startedAt != record.startedAt || endedAt != record.endedAt)) return null
        // A single closed operation is kept in step with the record so valid's first and last
        // checks still hold.
        val operations = if (record.operations.size == 1 && !record.hasOpenOperation && final != null) {
            listOf(record.operations.single().copy(initial = initial, final = final, startedAt = startedAt,
                endedAt = endedAt))
        } else {
            record.operations
        }
        val corrected = record.copy(
            initial = initial,
            final = final,
            startedAt = startedAt,
            endedAt = endedAt,
            operationInitial = if (record.hasOpenOperation && record.operations.isEmpty() && record.final == null) initial
            else record.operationInitial,
            operationStartedAt = if (record.hasOpenOperation && record.operations.isEmpty() && record.final == null) startedAt
            else record.operationStartedAt,
            operations = operations,
        )
        if (!valid(corrected)) return null
        // The snapshot is stored with empty revisions so that revision history does not nest.
        return if (corrected == record) record else corrected.copy(
            revisions = record.revisions + WorkdayRevision(now, record.copy(revisions = emptyList())))
    }

    fun correctOperation(record: WorkdayRecord, index: Int, initial: Double, final: Double, startedAt: Long?,
                         endedAt: Long?, now: Long): WorkdayRecord? {
        // An out-of-range index or a negative time returns null.
        if (index !in record.operations.indices || now < 0) return null
        val original = record.operations[index]
        if (original.pausedMillis > 0 && (original.startedAt != startedAt || original.endedAt != endedAt)) return null
        val operations = record.operations.toMutableList().apply {
            set(index, get(index).copy(initial = initial, final = final, startedAt = startedAt, endedAt = endedAt))
        }
        // The record's span is re-derived from the first and last operations after the edit.
        val updated = record.copy(
            initial = operations.first().initial,
            final = operations.last().final,
            startedAt = operations.first().startedAt,
            endedAt = if (record.hasOpenOperation) null else operations.last().endedAt,
            operations = operations,
        )
        if (!valid(updated)) return null
        return if (updated == record) record else updated.copy(
            revisions = record.revisions + WorkdayRevision(now, record.copy(revisions = emptyList())))
    }
}
