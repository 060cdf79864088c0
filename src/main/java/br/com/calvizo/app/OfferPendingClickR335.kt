/*
 * Pairs a captured offer with a later click on the same scope, so a caller gets the click only
 * while both still match. begin registers an Input (at most four are kept, and the oldest is
 * dropped together with its pending clicks), and complete attaches the extracted offer. enqueue
 * files at most one Ready per input from filtered click labels, and ready returns it once the
 * published offer equals the stored one. acknowledge or abandon removes the pair, and prune
 * expires entries by time and by guard; a guard that throws counts as false everywhere.
 */
package br.com.calvizo.app

import java.util.ArrayDeque

internal class OfferPendingClickR335 {
    data class Scope(
        val owner: String,
        val pkg: String,
        val window: Int,
        val generation: Long,
    )

    class Input(
        val scope: Scope,
        val capturedAt: Long,
        val capturedEpoch: Long,
        internal val guard: () -> Boolean,
    ) {
        internal var offer: ExtractedOffer? = null
    }

    data class Ready(
        val input: Input,
        val labels: List<String>,
        val eventAt: Long,
        val receivedAt: Long,
        val receivedEpoch: Long,
    )

    private val inputs = ArrayDeque<Input>()
    private val pending = ArrayDeque<Ready>()

    /**
     * A guard exception counts as stale, so a failing guard drops the input instead of propagating
     * the error.
     */
    private fun current(input: Input): Boolean = runCatching {
        input.guard()
    }.getOrDefault(false)

    fun begin(
        scope: Scope,
        capturedAt: Long,
        capturedEpoch: Long,
        guard: () -> Boolean,
    ): Input? {
        if (
            scope.owner.isBlank() ||
            scope.window < 0 ||
            capturedAt < 0L ||
            capturedEpoch <= 0L
        ) return null
        val input = Input(scope, capturedAt, capturedEpoch, guard)
        if (!current(input)) return null
        inputs.addLast(input)
        // When a fifth input arrives, the oldest is evicted and its Ready entries are removed, so
        // pending never refers to an untracked input.
        while (inputs.size > 4) {
            val old = inputs.removeFirst()
            pending.removeIf { it.input === old }
        }
        return input
    }

    fun complete(input: Input?, offer: ExtractedOffer) {
        // Evicted or stale inputs silently ignore the offer.
        if (input != null && input in inputs && current(input)) input.offer = offer
    }

    /**
     * Keeps only the first 24 values, trimmed and at most 64 characters. Each must pass the alias
     * lookup, yield accepted, rejected or selected from the decision rules, or match the price
     * pattern, as "Aceitar por R$ 12,50" does. Duplicates collapse.
     */
    private fun labels(values: List<String>, pkg: String): List<String> = values
        .take(24)
        .mapNotNull { value ->
            val clean = value.trim()
            clean.takeIf {
                it.length <= 64 && (
                    OfferValidatedLearningR335.safeAlias(it) != null ||
                        OfferDecisionRules.fromOfferClick(it, pkg, Double.NaN) in
                        setOf("accepted", "rejected", "selected") ||
                        Regex(
                            "aceitar(?: por)? r\\$ [0-9]{1,6}(?:[.,][0-9]{2})?",
                            RegexOption.IGNORE_CASE,
                        ).matches(it)
                    )
            }
        }
        .distinct()

    fun enqueue(
        scope: Scope,
        eventAt: Long,
        receivedAt: Long,
        receivedEpoch: Long,
        values: List<String>,
    ): Boolean {
        // Pruning first keeps expired inputs from being matched below.
        prune(receivedAt)
        // For example, eventAt 1000 with receivedAt 3100 is refused, because the delay of 2100
        // exceeds 2000 ms.
        if (
            eventAt < 0L ||
            receivedAt < eventAt ||
            receivedAt - eventAt > 2_000L ||
            receivedEpoch <= 0L
        ) return false
        val safe = labels(values, scope.pkg)
        if (safe.isEmpty()) return false
        // Takes the newest input of the same scope captured no later than the event and under 12 s
        // before it. With capturedAt 5000, events from 5000 to 16999 match.
        val input = inputs.lastOrNull {
            it.scope == scope &&
                it.capturedAt <= eventAt &&
                eventAt - it.capturedAt < 12_000L &&
                current(it)
        } ?: return false
        // A repeated click for the same input reports success but keeps the first labels.
        if (pending.any { it.input === input }) return true
        pending.addLast(Ready(input, safe, eventAt, receivedAt, receivedEpoch))
        return true
    }

    fun ready(
        input: Input?,
        scope: Scope,
        published: ExtractedOffer,
        now: Long,
    ): Ready? {
        prune(now)
        if (input == null || input.scope != scope || !current(input)) return null
        // Without an offer from complete there is nothing to compare.
        val original = input.offer ?: return null
        // Offers are compared with their sixth field cleared.
        if (
            original.copy(
                original.component1(),
                original.component2(),
                original.component3(),
                original.component4(),
                original.component5(),
                null,
            ) != published.copy(
                published.component1(),
                published.component2(),
                published.component3(),
                published.component4(),
                published.component5(),
                null,
            )
        ) return null
        // For example, now 7000 with eventAt 1500 is rejected, because 5500 exceeds MAX_WAIT_MS.
        return pending.filter {
            it.input === input &&
                it.eventAt >= input.capturedAt &&
                now >= it.receivedAt &&
                now - it.eventAt <= MAX_WAIT_MS
        }.singleOrNull()
    }

    fun acknowledge(value: Ready) {
        pending.remove(value)
        // Dropping the input as well means later clicks find no match for it.
        inputs.remove(value.input)
    }

    fun abandon(input: Input?) {
        if (input != null) {
            pending.removeIf { it.input === input }
            inputs.remove(input)
        }
    }

    fun prune(now: Long) {
        pending.removeIf {
            // A now earlier than receivedAt also discards the entry.
            now < it.receivedAt ||
                now - it.eventAt > MAX_WAIT_MS ||
                !current(it.input)
        }
        inputs.removeIf {
            !(
                now >= it.capturedAt &&
                    now - it.capturedAt < 12_000L &&
                    current(it)
                )
        }
    }

    fun clear() {
        pending.clear()
        inputs.clear()
    }

    companion object {
        const val MAX_WAIT_MS = 5_000L
    }
}
