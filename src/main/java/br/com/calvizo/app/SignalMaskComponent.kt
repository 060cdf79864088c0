/*
 * Pairs a bounding box with an array of indices.
 */
package br.com.calvizo.app

data class SignalMaskComponent(
    val bounds: FloatingBrandShortcutRules.Box,
    val indices: IntArray,
)
