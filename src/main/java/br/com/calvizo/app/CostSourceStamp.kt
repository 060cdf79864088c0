/*
 * Records a rate's source, its draft fingerprint and its Float bits.
 */
package br.com.calvizo.app

data class CostSourceStamp(
    val source: CostSource,
    val fingerprint: String,
    val rateBits: Int,
)
