/*
 * Pulls pickup and destination addresses and a stop count out of free offer text: read splits the
 * text at travel legs or, failing that, at street-type or plot words, and clean trims and checks
 * each piece.
 */
package br.com.calvizo.app

object OfferLocationParser {
    /**
     * One travel leg, a duration then a distance such as "5 min (2,3 km)"; I, l and L may stand
     * where digits belong.
     */
    private val leg = Regex(
        "[0-9IlL]+(?:[.,][0-9IlL]+)?\\s*(?:min(?:utos?|utes?)?|mins?|mln|mninutos?)\\.?" +
            "\\s*(?:e\\s*)?\\(?\\s*[0-9IlL]+(?:[.,][0-9IlL]+)?\\s*(?:km|krn|m)\\s*\\)?",
        RegexOption.IGNORE_CASE
    )
    private val marker = Regex(
        "^[\\s·|:：)↑↓○●◦◉⌖□▢▣■▫▪º°\\p{Co}]+"
    )
    // Street-type words that mark the start of an address.
    private val road = Regex(
        "(?<![\\p{L}\\d])(?:Rua|R\\.|Avenida|Av\\.?|Alameda|Al\\.|Rodovia|Rod\\.?|Estrada|Estr\\.|Via|Travessa|Trav\\.?|Praça" +
            "|Praca|Pç\\.|Largo|Servidão|Servidao)\\s+(?!pix\\b|cart[aã]o\\b)(?=[\\p{L}\\d])",
        RegexOption.IGNORE_CASE
    )
    private val plot = Regex(
        "(?<![\\p{L}\\d])(?:Loteamento|Lote|Lt\\.|Quadra|Qd\\.)\\s+(?=[\\p{L}\\d])",
        RegexOption.IGNORE_CASE
    )
    /**
     * Button, badge and price words; clean cuts the text at the first one it finds.
     */
    private val terminal = Regex(
        "(?:^|[\\s·|])(?:Aceitar|Tenho interesse|Selecionar|Recusar|Escolher|Accept|Match" +
            "|Confirmar|Verificado|Exclusivo|Cartão verif\\.?|Perfil Premium|Viagem longa" +
            "|Radar de Viagens|Est\\. de R\\$|R\\$)(?=\\s|$|[0-9])",
        RegexOption.IGNORE_CASE
    )
    private val labels = Regex(
        "^(?:(?:Endereço de\\s+|para [oa]\\s+|até [oa]\\s+)?(?:Embarque|Destino|Desembarque" +
            "|Origem|Pickup|Destination))\\b\\s*[:：-]?\\s*", RegexOption.IGNORE_CASE
    )
    private val stops = Regex("\\b([0-9]{1,2})\\s*paradas?\\b", RegexOption.IGNORE_CASE)

    private fun clean(raw: String): String? {
        val end = terminal.find(raw)?.range?.first ?: raw.length
        // Each line loses leading symbols and labels, lines without letters or digits drop out,
        // and reading stops at a bare "Viagem" or "Interesse" line.
        val value = raw.take(end).lines()
            .map { it.trim().trimEnd(',').replace(marker, "").replace(labels, "").replace(marker, "") }
            .filter { line -> line.any(Char::isLetterOrDigit) }
            .takeWhile { !it.equals("Viagem", true) && !it.equals("Interesse", true) }
            .joinToString(", ").trim().trimEnd(',', '|', '·').trim()
        // Keeps results of 4 to 360 chars that contain a letter and no "R$" or "N corridas" text;
        // anything else becomes null.
        return value.takeIf {
            it.length in 4..360 && it.any(Char::isLetter) &&
                !Regex("R\\$|\\b[0-9]+\\s*corridas\\b", RegexOption.IGNORE_CASE).containsMatchIn(it)
        }
    }

    fun read(raw: String): OfferLocations {
        if (raw.length > 30_000 || raw.isBlank()) return OfferLocations()
        // Non-breaking spaces become plain spaces so the \s patterns match them.
        val text = raw.replace('\u00A0', ' ')
        val stopsAt = stops.find(text)?.groupValues?.get(1)?.toIntOrNull()
        val legs = leg.findAll(text).toList()
        // E.g. "3 min (1 km) Rua A 12 9 min (4 km) Av. B 40" gives "Rua A 12" and "Av. B 40".
        if (legs.size == 2) {
            return OfferLocations(
                clean(text.substring(legs[0].range.last + 1, legs[1].range.first)),
                clean(text.substring(legs[1].range.last + 1)),
                stopsAt
            )
        }
        if (legs.size > 2) {
            return OfferLocations(stops = stopsAt)
        }
        val roads = road.findAll(text).toList()
        // Road matches already come in text order, so only the list merged with plot matches is
        // sorted.
        val markers = if (roads.size >= 2) roads else (roads + plot.findAll(text).toList())
            .sortedBy { it.range.first }
        if (markers.size != 2) return OfferLocations(stops = stopsAt)
        // Leg text inside each slice becomes a line break, which clean then drops.
        val pickup = clean(leg.replace(
            text.substring(markers[0].range.first, markers[1].range.first), "\n"
        ))
        val destination = clean(leg.replace(text.substring(markers[1].range.first), "\n"))
        return if (pickup != null && destination != null) {
            OfferLocations(pickup, destination, stopsAt)
        } else OfferLocations(stops = stopsAt)
    }
}
