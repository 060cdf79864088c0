/*
 * Holds one mutable active flag, which starts true.
 */
package br.com.calvizo.app

internal class PageShortcutLeaseR361 {
    var active = true
}
