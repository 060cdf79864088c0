/*
 * Decides whether screen text from the two driver apps in packages holds a live ride offer, and
 * turns it into an OfferParseResult. parse rejects providers it does not allow, oversized text and
 * ambiguous fares, then strips accents and unifies leg formats: metres become km, 99's bracketed
 * rows are reshaped, and a letter l read in place of the digit 1 is handled. It labels the legs as
 * pickup and dropoff, removes side amounts and hands the text to OfferTextParser.
 * incompleteCandidate and shouldRetryHighResolution are cheaper checks on partial text. Action
 * detection runs line by line through hasLiveAction and isLiveActionLine, on legs normalized by
 * normalizeKnownLegs.
 */
package br.com.calvizo.app

import java.text.Normalizer

object AutomaticOfferRules {
    /**
     * The provider packages treated as real offer sources; several checks below only apply their
     * extra normalization to these two.
     */
    val packages = setOf("com.ubercab.driver", "com.app99.driver")
    const val MAX_AGE_MS = 4_000L

    /**
     * && binds tighter than ||, so the test package passes only when debugFixture is true, and a
     * null pkg is never allowed.
     */
    fun allowed(pkg: String?, debugFixture: Boolean = false) =
        pkg in packages || debugFixture && pkg == "br.com.calvizo.app.test"

    /**
     * The capture time must be positive, not in the future, and strictly younger than MAX_AGE_MS;
     * for example seen=1000 gives true at now=4999 and false at now=5000.
     */
    fun fresh(seen: Long, now: Long) = seen > 0 && now >= seen && now - seen < MAX_AGE_MS

    /**
     * The word boundaries stop "senha" from matching inside longer words, and the accent classes
     * accept "codigo de verificacao" written with or without accents.
     */
    fun sensitiveScreen(text: String, passwordNode: Boolean) =
        passwordNode || Regex("\\b(senha|password|c[oó]digo de verifica[cç][aã]o)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)

    /**
     * Returns true when the text has an action word and either a fare plus a km or min figure, or
     * at least two "km" words and two "N min" figures. For example "Aceitar R$ 12,50 5 min (2 km)"
     * gives true. A null provider skips the allowed check.
     */
    fun incompleteCandidate(text: String, provider: String? = null): Boolean {
        // The provider test is one whole operand of the ||, so long text or a password-like word
        // rejects the text even when no provider is given.
        if (provider != null && !allowed(provider, debugFixture = true) || text.length > 30_000 || sensitiveScreen(text, false)) return false
        if (!hasLiveAction(text, provider) && !chooseAction.containsMatchIn(text)) return false
        val completeFare = Regex("r\\$\\s*[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val completeTiming = Regex("[0-9]+(?:[.,][0-9]+)?\\s*(km|min)", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val distances = Regex("\\bkm\\b", RegexOption.IGNORE_CASE).findAll(text).count()
        val minutes = Regex("[0-9]+\\s*min", RegexOption.IGNORE_CASE).findAll(text).count()
        return completeFare && completeTiming || distances >= 2 && minutes >= 2
    }

    fun shouldRetryHighResolution(text: String, provider: String? = null): Boolean {
        if (text.length > 30_000 || sensitiveScreen(text, false)) return false
        val partiallyRecognizable = incompleteCandidate(text, provider) &&
            Regex("[0-9]+\\s*min", RegexOption.IGNORE_CASE).containsMatchIn(text)
        // A fare together with at least one "km" word and two "N min" figures is enough, even when
        // no action word is present.
        val sameLineTrips = Regex("r\\$\\s*[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            Regex("\\bkm\\b", RegexOption.IGNORE_CASE).findAll(text).count() >= 1 &&
            Regex("[0-9]+\\s*min", RegexOption.IGNORE_CASE).findAll(text).count() >= 2
        // Fallback path: it still needs a fare, a passenger action or an Uber label line, and at
        // least two numeric km distances.
        if (!partiallyRecognizable && !sameLineTrips) {
            if (!Regex("r\\$\\s*[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(text)) return false
            val passengerRequest = activeAction.containsMatchIn(text) || chooseAction.containsMatchIn(text)
            // An Uber card whose only action line is its trip/interest label.
            val uberThemeMayHideButton = provider == "com.ubercab.driver" &&
                !unavailableOffer(text) &&
                text.lineSequence().any {
                    uberCardAction.matches(OfferTextSpacing.normalize(it).trim())
                }
            if (!passengerRequest && !uberThemeMayHideButton) return false
            if (Regex("[0-9]+(?:[.,][0-9]+)?\\s*km\\b", RegexOption.IGNORE_CASE).findAll(text).count() < 2) return false
        }
        return true
    }

    fun parse(text: String, provider: String? = null): OfferParseResult {
        if (provider != null && !allowed(provider, debugFixture = true)) {
            return OfferParseResult.Review("Plataforma não habilitada.")
        }
        if (text.length > 30_000) return OfferParseResult.Review("Card excessivo; leitura ignorada.")
        // Checked on the raw text before any digit repair, so a fare is never guessed from misread
        // separators.
        if (OfferTextSpacing.ambiguousFare(text)) {
            return OfferParseResult.Review("Preço com separação numérica ambígua; repetir leitura sem inferir valor.")
        }
        // NFD plus removing combining marks drops accents, and lowercasing lets the case-sensitive
        // patterns below match words such as "ate" and "distancia".
        val plain = Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()
        var normalized = normalizeKnownLegs(plain, provider)
        if (!hasLiveAction(normalized, provider)) return OfferParseResult.Review("Nenhuma oferta ativa reconhecida.")
        // Without a provider, Uber is still recognised from category words such as "uberx" or
        // "black".
        val uber = provider == "com.ubercab.driver" ||
            Regex("\\b(comfort|uberx|uber\\s*x|black|prioridade)\\b").containsMatchIn(normalized)
        val ninetyNine = provider == "com.app99.driver"
        if (ninetyNine) {
            // Every bracketed row shaped like a leg must also match the strict numeric form. "(5
            // min 1,2 km)" counts in both, but a row with an unreadable distance counts only as
            // present, which sends the text to Review.
            val recognized = ninetyNineEnclosedLeg.findAll(normalized).count()
            val present = ninetyNineEnclosedLegRow.findAll(normalized).count()
            if (present != recognized) {
                return OfferParseResult.Review("Trecho da 99 incompleto ou ambíguo; repetir leitura.")
            }
            normalized = normalizeNinetyNineLegs(normalized)
        }
        if (provider == "com.ubercab.driver" || provider == "com.app99.driver") {
            // Repairs the misread "mninutos" so the leg patterns match it.
            normalized = normalized.replace(Regex("\\bmninutos?\\b"), "minutos")
            // Drops a trailing l, i or | read after a fare on its own line, so "r$ 12,50l" becomes
            // "r$ 12,50".
            normalized = normalized.replace(Regex("(?m)^[ \\t]*r\\$[ \\t]*([0-9]{1,6}[.,][0-9]{2})[li|][ \\t]*$")) { match ->
                "r$ " + match.groupValues[1]
            }
            // Like the normal leg pattern, but allows the letter l among digits; the lookbehind
            // keeps a match from starting inside a word or number.
            val glyphLeg = Regex(
                "(?<![\\p{L}0-9.,])([0-9l]+(?:[.,][0-9l]+)?)\\s*min(?:utos?)?\\s*\\(\\s*([0-9l]+(?:[.,][0-9l]+)?)\\s*km\\s*\\)"
            )
            val glyphLegs = glyphLeg.findAll(normalized).toList()
            // With other than two legs, a leg containing l cannot be repaired with confidence;
            // without any l the text continues unchanged.
            if (glyphLegs.size != 2) {
                val ambiguous = glyphLegs.any { match ->
                    match.groupValues[1].contains('l') ||
                        match.groupValues[2].contains('l')
                }
                if (ambiguous) {
                    return OfferParseResult.Review("Quantidade de trechos ambígua; leitura não utilizada.")
                }
            }
            // The text is ambiguous when the minutes contain l and a separator, or the kilometres
            // contain l and their part after the last separator is not exactly one character. For
            // example "1l,25" is rejected, while "l,2" is accepted.
            val glyphDistanceSeparatorAmbiguous = glyphLegs.any { match ->
                val minutes = match.groupValues[1]
                val kilometres = match.groupValues[2]
                (minutes.contains('l') && (minutes.contains('.') || minutes.contains(','))) ||
                    (kilometres.contains('l') && (
                        (kilometres.contains('.') || kilometres.contains(',')) &&
                            kilometres.substringAfterLast('.', kilometres.substringAfterLast(',', " ")).length != 1
                    ))
            }
            if (glyphDistanceSeparatorAmbiguous) {
                return OfferParseResult.Review("Glifo numérico ambíguo; repetir leitura sem acrescentar dígitos.")
            }
            // Only with exactly two legs is l turned into 1, so "l2 min (3,l km)" becomes "12 min
            // (3,1 km)".
            if (glyphLegs.size == 2) {
                normalized = glyphLeg.replace(normalized) { match ->
                    val minutes = match.groupValues[1].replace('l', '1')
                    val kilometres = match.groupValues[2].replace('l', '1')
                    "$minutes min ($kilometres km)"
                }
            }
        }
        // A leg followed by "de distancia" or "ate o embarque" is rewritten as its pickup leg.
        fun withBoth(value: String) = value.replace(
            Regex("(\\d+(?:[.,]\\d+)?)\\s*min(?:utos?)?\\s*\\(\\s*(\\d+(?:[.,]\\d+)?)\\s*km\\s*\\)\\s*(?:de distancia|ate o embarque)"),
            "$1 min e $2 km para o embarque")

        // A leg after "viagem" or "trajeto" becomes the dropoff leg, after the pickup rewrite.
        val dropoff = Regex("(?:viagem|trajeto)\\s*(?:de)?\\s*(\\d+(?:[.,]\\d+)?)\\s*min(?:utos?)?\\s*\\(\\s*(\\d+(?:[.,]\\d+)?)\\s*km\\s*\\)")
            .replace(withBoth(normalized), "$1 min e $2 km para o desembarque")
        // Side amounts are removed only after the legs are labelled.
        normalized = withoutAuxiliaryAmounts(dropoff, provider)
        val fullLegPattern = Regex(
            "([0-9]+(?:[.,][0-9]+)?)\\s*min(?:utos?)?\\s*\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*km\\s*\\)"
        )
        if (provider in packages) {
            // Counts every bracketed min group ending in km or m. If there are more than complete
            // numeric legs, some leg is partial or still in metres.
            val totalLegs = Regex("min(?:utos?)?\\s*\\([^)]*(?:km|m)\\s*\\)").findAll(normalized).count()
            if (totalLegs > fullLegPattern.findAll(normalized).count()) {
                return OfferParseResult.Review("Trecho incompleto ou unidade ambígua; repetir leitura.")
            }
        }
        // Exactly two unlabelled bracketed legs with no label after them are taken as pickup first
        // and then dropoff.
        if ((uber || ninetyNine) && fullLegPattern.findAll(normalized).count() == 2 &&
            !Regex("\\)\\s*(?:para|ate)\\s*(?:o|a)?\\s*(?:embarque|desembarque)\\b").containsMatchIn(normalized)
        ) {
            // The counter is captured by the lambda; replace visits matches in text order, so the
            // first match becomes embarque.
            var legIndex = 0
            normalized = fullLegPattern.replace(normalized) { match ->
                val target = if (legIndex++ == 0) "embarque" else "desembarque"
                "${match.groupValues[1]} min e ${match.groupValues[2]} km para o $target"
            }
        }
        return OfferTextParser.parse(normalized).let { parsed ->
            if (parsed is OfferParseResult.Ready && provider in packages) {
                // Rider and address details are read from the original text, not from the
                // normalized copy.
                val details = OfferHeaderDetails.read(text)
                val locations = OfferLocationParser.read(text)
                // Attach rider and location details to an already ready offer.
                OfferParseResult.Ready(parsed.offer.copy(
                    passengerRating = details.rating,
                    paymentMethod = details.payment,
                    passengerTrips = details.trips,
                    pickupAddress = locations.pickup,
                    destinationAddress = locations.destination,
                    stops = locations.stops
                ))
            } else parsed
        }
    }

    /**
     * Any of these words on a line marks a live offer for either provider.
     */
    private val activeAction = Regex("\\b(aceitar|selecionar|negociar|oferecer|contraoferta)\\b", RegexOption.IGNORE_CASE)
    /**
     * isLiveActionLine accepts this word only for 99, but incompleteCandidate and
     * shouldRetryHighResolution accept it for any text.
     */
    private val chooseAction = Regex("\\bescolher\\b", RegexOption.IGNORE_CASE)
    /**
     * Used with matches, so the whole trimmed line must be this label; "i?" also accepts
     * "iinteresse".
     */
    private val uberCardAction = Regex("(?:viagem|tenho\\s+i?interesse)", RegexOption.IGNORE_CASE)
    /**
     * A line that holds only "dinheiro", with surrounding spaces allowed.
     */
    private val ninetyNineCashHeader = Regex(
        "^[ \\t]*dinheiro[ \\t]*$", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    private val completeLeg = Regex(
        "[0-9]+(?:[.,][0-9]+)?\\s*min(?:utos?)?\\s*\\(\\s*[0-9]+(?:[.,][0-9]+)?\\s*km\\s*\\)",
        RegexOption.IGNORE_CASE
    )
    /**
     * A complete leg in which the letter l may stand among the digits.
     */
    internal val observedLegCandidate = Regex(
        "[0-9l]+(?:[.,][0-9l]+)?\\s*min(?:utos?)?\\s*\\(\\s*[0-9l]+(?:[.,][0-9l]+)?\\s*km\\s*\\)",
        RegexOption.IGNORE_CASE
    )
    internal val ninetyNineCardMarker = Regex(
        "perfil\\s+(?:premium|essencial)|cart[aã]o\\s+verif|pop\\s+expresso|" +
            "[0-9]+\\s*corridas|pgto\\.?\\s*no\\s*app|priorit[aá]rio|" +
            "por\\s+(?:espera\\s+longa|deslocamento|corrida\\s+longa)|afeta\\s+a\\s+ta\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Captures the minutes, the distance and its unit from rows such as "(5 min 1,2 km)" or "(7
     * min 850 m)".
     */
    internal val ninetyNineEnclosedLeg = Regex(
        "\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*min(?:utos?)?\\s+([0-9]+(?:[.,][0-9]+)?)\\s*(km|m)\\s*\\)",
        RegexOption.IGNORE_CASE
    )
    /**
     * A looser shape used to count how many rows look like legs, whatever their content.
     */
    internal val ninetyNineEnclosedLegRow = Regex(
        "\\([^()\\n]*\\bmin(?:utos?)?\\s+[^()\\n]*(?:km|m)\\s*\\)",
        RegexOption.IGNORE_CASE
    )

    /**
     * All conditions must hold together: two legs, a profile marker, a trip count, a 99 badge or
     * cash line, and a fare.
     */
    internal fun hasImplicitNinetyNineOffer(text: String, provider: String?): Boolean {
        if (provider != "com.app99.driver") return false
        val legs = normalizeKnownLegs(text, provider)
        // A 99 card without an action word counts only with two legs, its
        // profile markers and an explicit fare.
        return observedLegCandidate.findAll(legs).count() == 2 &&
            Regex("perfil\\s+(?:premium|essencial)|cart[aã]o\\s+verif", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            Regex("[0-9]+\\s*corridas", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            (
                Regex(
                    "pgto\\.?\\s*no\\s*app|priorit[aá]rio|pop\\s+expresso|" +
                        "por\\s+(?:espera\\s+longa|deslocamento|corrida\\s+longa)|" +
                        "afeta\\s+a\\s+ta\\b",
                    RegexOption.IGNORE_CASE
                ).containsMatchIn(text) ||
                    ninetyNineCashHeader.containsMatchIn(text)
            ) &&
            Regex("r\\$\\s*[0-9]+[.,][0-9]{2}(?![0-9.,]|\\s*/)", RegexOption.IGNORE_CASE)
                .containsMatchIn(withoutAuxiliaryAmounts(text, provider))
    }

    // Checks one line for an action label; the whole context supplies the
    // fare and leg facts that some labels need.
    internal fun isLiveActionLine(line: String, context: String, provider: String?): Boolean {
        // Both inputs get spacing normalization before any pattern runs.
        val normalizedLine = OfferTextSpacing.normalize(line)
        val normalizedContext = OfferTextSpacing.normalize(context)
        if (activeAction.containsMatchIn(normalizedLine)) return true
        if (provider == "com.app99.driver" && chooseAction.containsMatchIn(normalizedLine)) return true
        // A 99 marker or cash line counts only when the whole context passes the implicit-offer
        // test.
        if (provider == "com.app99.driver" &&
            (ninetyNineCardMarker.containsMatchIn(normalizedLine) || ninetyNineCashHeader.matches(normalizedLine)) &&
            hasImplicitNinetyNineOffer(normalizedContext, provider)) return true
        // An Uber card label counts once its fare and two legs are present.
        return provider == "com.ubercab.driver" &&
            uberCardAction.matches(normalizedLine.trim()) &&
            !unavailableOffer(normalizedContext) &&
            observedLegCandidate.findAll(normalizeKnownLegs(normalizedContext, provider)).count() == 2 &&
            (
                Regex("r\\$\\s*[0-9]+[.,][0-9]{2}(?![0-9.,]|\\s*/)", RegexOption.IGNORE_CASE).containsMatchIn(normalizedContext) ||
                    Regex("(?m)^\\s*r\\$\\s*[0-9]{1,6}\\s*$", RegexOption.IGNORE_CASE).containsMatchIn(normalizedContext)
            )
    }

    internal fun hasLiveAction(text: String, provider: String?): Boolean {
        // A terminated offer stops the line scan before any action word is checked.
        if (unavailableOffer(text)) return false
        return text.lineSequence().any { isLiveActionLine(it, text, provider) }
    }

    /**
     * Any non-null termination result marks the offer as ended.
     */
    private fun unavailableOffer(text: String) =
        OfferDecisionRules.termination(text) != null

    // Rewrites 99's "(N min D km)" or "(N min D m)" rows as "N min (D km)".
    internal fun normalizeNinetyNineLegs(text: String) = ninetyNineEnclosedLeg.replace(text) { match ->
        val distance = if (match.groupValues[3].equals("m", true)) {
            (match.groupValues[2].replace(',', '.').toDouble() / 1_000.0).toString()
        } else match.groupValues[2]
        "${match.groupValues[1]} min ($distance km)"
    }

    internal fun normalizeKnownLegs(text: String, provider: String?): String {
        // Any other provider, including null, gets the text back without spacing normalization.
        if (provider !in packages) return text
        val spaced = OfferTextSpacing.normalize(text)
        // The 99 rows are reshaped first, so their metre legs reach the conversion below.
        val ninetyNine = if (provider == "com.app99.driver") normalizeNinetyNineLegs(spaced) else spaced
        // Converts "N min (D m)" legs from metres to kilometres; km legs stay as they are.
        return Regex("([0-9]+(?:[.,][0-9]+)?)\\s*min(?:utos?)?\\s*\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*m\\s*\\)", RegexOption.IGNORE_CASE)
            .replace(ninetyNine) { match ->
                val meters = match.groupValues[2].replace(',', '.').toDouble()
                "${match.groupValues[1]} min (${meters / 1_000.0} km)"
            }
    }

    internal fun withoutAuxiliaryAmounts(text: String, provider: String?): String {
        // Removes amounts shown beside the offer that are not its total fare.
        var value = OfferTextSpacing.normalize(text)
        // Replaced with a space, not removed, so the text on either side does not run together.
        value = value.replace(
            // Per-km, per-minute and per-hour rates, written with "r$" or "rs".
            Regex("r(?:\\$|s)\\s*[0-9]+(?:[.,][0-9]+)?\\s*/\\s*(?:km|min|h)\\b(?:\\s*aprox\\.?)?", RegexOption.IGNORE_CASE),
            " "
        )
        // Uber is recognised here from category words in the original text as well as from the
        // provider; "+ R$ 5,00 incluído" is removed.
        if (provider == "com.ubercab.driver" ||
            Regex("\\b(comfort|uberx|uber\\s*x|black|prioridade)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
        ) {
            value = value.replace(
                Regex("(?:\\+\\s*)?r\\$\\s*[0-9]+(?:[.,][0-9]{1,2})?\\s*inclu[ií]d[oa]\\b", RegexOption.IGNORE_CASE),
                " "
            )
        }
        if (provider == "com.app99.driver") {
            // Base, included and extra fees listed beside the 99 total.
            value = value.replace(Regex("r\\$\\s*[0-9]+(?:[.,][0-9]{1,2})?\\s*tarifa\\s+base\\b", RegexOption.IGNORE_CASE), " ")
            value = value.replace(Regex("r\\$\\s*[0-9]+(?:[.,][0-9]{1,2})?\\s*tarifa\\s+expresso\\s+incl", RegexOption.IGNORE_CASE), " ")
            // Also matches the label cut short to "dista" followed by dots or an ellipsis.
            value = value.replace(Regex("r\\$\\s*[0-9]+(?:[.,][0-9]{1,2})?\\s+por\\s+embarque\\s+dista(?:nte|[.…]{1,3})", RegexOption.IGNORE_CASE), " ")
            value = value.replace(Regex("(?:\\+\\s*)?r\\$\\s*[0-9]+(?:[.,][0-9]{1,2})?\\s+por\\s+corrida\\s+longa\\s+incl(?:u[ií]d[oa])?\\b\\.?", RegexOption.IGNORE_CASE), " ")
            value = value.replace(Regex("(?:\\+\\s*)?r\\$\\s*[0-9]+(?:[.,][0-9]{1,2})?\\s+por\\s+(?:espera\\s+longa|deslocamento)\\s+(?:incl(?:u[ií]d[oa])?\\b\\.?|i[.…]{1,3})", RegexOption.IGNORE_CASE), " ")
        }
        return value
    }
}
