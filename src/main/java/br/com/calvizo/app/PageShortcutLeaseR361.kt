package br.com.calvizo.app

/**
 * Created active; any holder of the instance can clear the flag.
 */
private class PageShortcutLeaseR361 {
    var active = true
}
