package br.com.calvizo.app

/** Mantém a posição inicial única de uma apresentação. */
class OfferArrivalPosition {
    private var offer: Long? = null
    private var active = false
    private var preset: String? = null
    private var position: Pair<Int, Int>? = null

    fun resolve(token: Long?, windowPreset: String, top: Pair<Int, Int>): Pair<Int, Int>? {
        // A null token deactivates, so moved is ignored until a token arrives.
        active = token != null
        if (token == null) return null
        // Only a new token or preset resets the position to top. Otherwise the stored, possibly
        // moved, position is kept.
        if (token != offer || windowPreset != preset) {
            offer = token
            preset = windowPreset
            position = top
        }
        return position
    }

    /** Atualiza a posição apenas enquanto há uma apresentação ativa. */
    fun moved(position: Pair<Int, Int>) {
        if (active) this.position = position
    }
}
