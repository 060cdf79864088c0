package br.com.calvizo.app

/**
 * Decisão única (com prioridade) para o aviso de destino de uma oferta:
 *  1. destino NÃO desejado (lista de precaução casa) -> "Destino Indesejado"
 *  2. destino DESEJADO (casa) -> "Destino Desejado"
 *  3. nenhum -> null.
 */
object DestinationAlertRules {
    enum class Kind { DESIRED, UNDESIRED }

    fun assess(destination: String?, desired: List<String>, undesired: List<String>): Kind? = when {
        // Undesired is checked first, so a destination on both lists is reported as UNDESIRED.
        DesiredDestinationRules.matches(destination, undesired) -> Kind.UNDESIRED
        DesiredDestinationRules.matches(destination, desired) -> Kind.DESIRED
        else -> null
    }

    /**
     * Without the english flag, title and message return the Portuguese text.
     */
    fun title(kind: Kind, english: Boolean = false): String = when (kind) {
        Kind.DESIRED -> if (english) "Desired destination" else "Destino Desejado"
        Kind.UNDESIRED -> if (english) "Undesired destination" else "Destino Indesejado"
    }

    fun message(kind: Kind, english: Boolean = false): String = when (kind) {
        Kind.DESIRED -> if (english) "Heads to your desired destination." else "Vai Para seu Destino"
        Kind.UNDESIRED -> if (english) "Destination on your caution list; assess it." else "Destino Perigoso, avalie"
    }
}
