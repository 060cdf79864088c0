package br.com.calvizo.app

/**
 * Intervalo entre start e end, com zona e tipo opcionais.
 * Por padrão, activeMillis é a duração total do intervalo.
 */
data class ZonesWorkIntervalR363(
    val id: String,
    val start: Long,
    val end: Long,
    val zoneId: String? = null,
    val kind: ZonesIntervalKindR363 = ZonesIntervalKindR363.WORK,
    val activeMillis: Long = end - start
)
