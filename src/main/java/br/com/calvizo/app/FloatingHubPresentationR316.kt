/*
 * Supplies the overlay's look and menu logic as pure functions. nightAtHour picks the theme, and
 * palette builds every color from a few brand tones through mix and surface. Palette maps tones
 * and actions to colors, and summaryValueColor colors only result rows, which offerRowIsResult
 * marks by index in lastOfferRows. actions picks the ordered action list, workdayEnabled gates
 * each action by workday state, and label or menuLabel gives its text, in Portuguese unless
 * english is set.
 */
package br.com.calvizo.app

import android.graphics.Color

/**
 * Presentation-only rules for the floating popup and expanded summary:
 * labels, offer rows, action lists and the palette of the overlay surface.
 */
internal object FloatingHubPresentationR316 {
    /**
     * Hours outside 0..23 fail require with IllegalArgumentException. Night covers 0–5 and 18–23,
     * so 17 is day and 18 is night.
     */
    fun nightAtHour(hour: Int): Boolean {
        require(hour in 0..23)
        return hour !in 6..17
    }
    /**
     * All fields are ARGB ints. The derived members below treat a background whose RGB bits are
     * zero, as in the night palette, as the dark theme, ignoring alpha.
     */
    data class Palette(
        val background: Int,
        val plateTop: Int,
        val plateBottom: Int,
        val label: Int,
        val muted: Int,
        val positive: Int,
        val negative: Int,
        val accepted: Int,
        val quote: Int,
        val border: Int,
        val highlight: Int
    ) {
        /**
         * Contrasting ink: white on a black background, black on any other.
         */
        val summaryInk: Int
            get() = if ((background and 0x00FFFFFF) == 0) Color.WHITE else Color.BLACK

        /**
         * Only a result value with a non-muted tone takes its tone color; everything else falls
         * back to plain ink.
         */
        fun summaryValueColor(tone: FloatingBrandShortcutRules.PanelTone, result: Boolean): Int =
            if (result && tone != FloatingBrandShortcutRules.PanelTone.MUTED) this.tone(tone)
            else summaryInk

        /**
         * There is no else branch, so a new PanelTone value stops this from compiling until it
         * gets a color.
         */
        fun tone(tone: FloatingBrandShortcutRules.PanelTone): Int = when (tone) {
            FloatingBrandShortcutRules.PanelTone.NEUTRAL -> label
            FloatingBrandShortcutRules.PanelTone.MUTED -> muted
            FloatingBrandShortcutRules.PanelTone.POSITIVE -> positive
            FloatingBrandShortcutRules.PanelTone.NEGATIVE -> negative
            FloatingBrandShortcutRules.PanelTone.ACCEPTED_COUNT -> accepted
            FloatingBrandShortcutRules.PanelTone.OFFER_QUOTE -> quote
        }

        /**
         * Both video actions share the negative color, and every action not listed falls back to
         * positive.
         */
        fun glyph(action: FloatingBrandShortcutRules.Action): Int = when (action) {
            FloatingBrandShortcutRules.Action.RECORD_VIDEO,
            FloatingBrandShortcutRules.Action.STOP_AND_SAVE_VIDEO -> negative
            FloatingBrandShortcutRules.Action.END_WORKDAY -> quote
            FloatingBrandShortcutRules.Action.OPEN_APP -> accepted
            FloatingBrandShortcutRules.Action.SHOW_ACCEPTED_DESTINATION -> {
                // The dark theme lightens green to 55 percent over white; the light theme keeps 53
                // percent of a brighter green over black.
                if ((background and 0x00FFFFFF) == 0) {
                    mix(0xFF00855D.toInt(), Color.WHITE, 55)
                } else {
                    mix(0xFF00B879.toInt(), Color.BLACK, 53)
                }
            }
            else -> positive
        }

        /**
         * Faint card fill: 6 percent (dark) or 5 percent (light) of a tone color over the
         * background. For example, POSITIVE on the white day background at 5 percent blends to
         * 0xFFF2F9F7.
         */
        fun card(tone: FloatingBrandShortcutRules.PanelTone): Int {
            val source = when (tone) {
                FloatingBrandShortcutRules.PanelTone.POSITIVE -> 0xFF00855D.toInt()
                FloatingBrandShortcutRules.PanelTone.NEGATIVE -> 0xFFFF6053.toInt()
                FloatingBrandShortcutRules.PanelTone.ACCEPTED_COUNT -> 0xFFFF8B30.toInt()
                FloatingBrandShortcutRules.PanelTone.OFFER_QUOTE -> 0xFFFFD84A.toInt()
                else -> 0xFFE9F1DF.toInt()
            }
            val lift = if ((background and 0x00FFFFFF) == 0) 6 else 5
            return surface(mix(source, background, lift))
        }
    }

    /**
     * Night darkens the surfaces and lightens the accents with white; day does the reverse.
     */
    fun palette(night: Boolean): Palette = if (night) {
        Palette(
            background = surface(Color.BLACK),
            plateTop = surface(mix(0xFF006C50.toInt(), Color.BLACK, 12)),
            plateBottom = surface(Color.BLACK),
            label = 0xFFE9F1DF.toInt(),
            muted = mix(0xFFE9F1DF.toInt(), Color.BLACK, 65),
            positive = mix(0xFF00B879.toInt(), Color.WHITE, 65),
            negative = mix(0xFFFF6053.toInt(), Color.WHITE, 65),
            accepted = mix(0xFFFF8B30.toInt(), Color.WHITE, 65),
            quote = mix(0xFFFFD84A.toInt(), Color.WHITE, 75),
            border = mix(0xFF00855D.toInt(), Color.WHITE, 70),
            highlight = 0x20000000
        )
    } else {
        // highlight skips surface, so it keeps its translucent alpha, 0x20 at night and 0x70 by
        // day.
        Palette(
            background = surface(Color.WHITE),
            plateTop = surface(Color.WHITE),
            plateBottom = surface(mix(0xFFE9F1DF.toInt(), Color.WHITE, 32)),
            label = mix(0xFF006C50.toInt(), Color.BLACK, 25),
            muted = mix(0xFFE9F1DF.toInt(), Color.BLACK, 40),
            positive = 0xFF006C50.toInt(),
            negative = mix(0xFFFF6053.toInt(), Color.BLACK, 50),
            accepted = mix(0xFFFF8B30.toInt(), Color.BLACK, 35),
            quote = mix(0xFFFFD84A.toInt(), Color.BLACK, 35),
            border = mix(0xFF00855D.toInt(), Color.WHITE, 45),
            highlight = 0x70FFFFFF
        )
    }

    /**
     * A null offer or any state other than EXPIRED gets the plain title.
     */
    fun lastOfferTitle(offer: FloatingBrandShortcutRules.LastOffer?, english: Boolean): String =
        if (offer?.state == FloatingBrandShortcutRules.OfferState.EXPIRED) {
            if (english) "Last offer · expired" else "Última oferta · expirada"
        } else if (english) {
            "Last offer"
        } else {
            "Última oferta"
        }

    /**
     * index is zero-based but shown one-based, so index 0 of 3 reads Signal 1. An index outside
     * the range, or no models, gives null.
     */
    fun signalStyleLabel(index: Int, modelCount: Int, english: Boolean): String? =
        if (modelCount > 0 && index in 0 until modelCount) {
            (if (english) "Signal " else "Semáforo ") + (index + 1).toString()
        } else {
            null
        }

    /** Rows 1 and 2 of [lastOfferRows] (offered fare and fare per km) are result values. */
    fun offerRowIsResult(index: Int): Boolean = index == 1 || index == 2

    /**
     * Four rows come in a fixed order, and offerRowIsResult relies on fare and fare per km staying
     * at indexes 1 and 2. A null offer gives an empty list. A missing amount or time, or a time
     * formatter returning null, shows a dash.
     */
    fun lastOfferRows(
        offer: FloatingBrandShortcutRules.LastOffer?,
        english: Boolean,
        money: (Long) -> String,
        time: (Long) -> String?
    ): List<Pair<String, String>> = offer?.let { registered ->
        listOf(
            (if (english) "App" else "Aplicativo") to when (registered.provider) {
                // Any provider other than null or UBER is shown as 99.
                null -> "—"
                FloatingBrandShortcutRules.Provider.UBER -> "Uber"
                else -> "99"
            },
            (if (english) "Offered fare" else "Valor oferecido") to
                (registered.fareCents?.let(money) ?: "—"),
            (if (english) "Fare per km" else "Valor por km") to
                (registered.perKmCents?.let { "${money(it)}/km" } ?: "—"),
            (if (english) "Time" else "Horário") to
                (registered.observedAt?.let(time) ?: "—")
        )
    }.orEmpty()

    /**
     * PANEL mode shows no actions. Every other mode gets the same five in order: recording toggle,
     * workday slot, end workday, open app and accepted destination.
     */
    fun actions(
        mode: FloatingBrandShortcutRules.PopupMode,
        recording: Boolean,
        state: FloatingBrandShortcutRules.WorkdayState
    ): List<FloatingBrandShortcutRules.Action> = when (mode) {
        FloatingBrandShortcutRules.PopupMode.PANEL -> emptyList()
        else -> listOf(
            if (recording) {
                FloatingBrandShortcutRules.Action.STOP_AND_SAVE_VIDEO
            } else {
                FloatingBrandShortcutRules.Action.RECORD_VIDEO
            },
            when (state) {
                FloatingBrandShortcutRules.WorkdayState.ACTIVE ->
                    FloatingBrandShortcutRules.Action.CYCLE_SIGNAL_STYLE
                FloatingBrandShortcutRules.WorkdayState.PAUSED ->
                    FloatingBrandShortcutRules.Action.RESUME_WORKDAY
                else -> FloatingBrandShortcutRules.Action.START_WORKDAY
            },
            FloatingBrandShortcutRules.Action.END_WORKDAY,
            FloatingBrandShortcutRules.Action.OPEN_APP,
            FloatingBrandShortcutRules.Action.SHOW_ACCEPTED_DESTINATION
        )
    }

    /**
     * Start is enabled only for NONE, so an UNKNOWN workday shows a disabled start. Actions
     * without a workday rule are always enabled.
     */
    fun workdayEnabled(
        action: FloatingBrandShortcutRules.Action,
        state: FloatingBrandShortcutRules.WorkdayState
    ): Boolean = when (action) {
        FloatingBrandShortcutRules.Action.START_WORKDAY ->
            state == FloatingBrandShortcutRules.WorkdayState.NONE
        FloatingBrandShortcutRules.Action.END_WORKDAY ->
            state in setOf(
                FloatingBrandShortcutRules.WorkdayState.ACTIVE,
                FloatingBrandShortcutRules.WorkdayState.PAUSED
            )
        FloatingBrandShortcutRules.Action.RESUME_WORKDAY ->
            state == FloatingBrandShortcutRules.WorkdayState.PAUSED
        FloatingBrandShortcutRules.Action.CYCLE_SIGNAL_STYLE ->
            state == FloatingBrandShortcutRules.WorkdayState.ACTIVE
        else -> true
    }

    /**
     * Overrides only the START_WORKDAY text for ACTIVE and UNKNOWN; all else uses the shared
     * label.
     */
    fun label(
        action: FloatingBrandShortcutRules.Action,
        state: FloatingBrandShortcutRules.WorkdayState,
        english: Boolean
    ): String = if (action == FloatingBrandShortcutRules.Action.START_WORKDAY &&
        state == FloatingBrandShortcutRules.WorkdayState.ACTIVE
    ) {
        if (english) "Workday in progress" else "Turno em andamento"
    } else if (action == FloatingBrandShortcutRules.Action.START_WORKDAY &&
        state == FloatingBrandShortcutRules.WorkdayState.UNKNOWN
    ) {
        if (english) "Workday not loaded" else "Turno não consultado"
    } else {
        FloatingBrandShortcutRules.label(action, english)
    }

    /**
     * Shorter labels for the quick popup menu; other modes use [label].
     */
    fun menuLabel(
        mode: FloatingBrandShortcutRules.PopupMode,
        action: FloatingBrandShortcutRules.Action,
        state: FloatingBrandShortcutRules.WorkdayState,
        english: Boolean
    ): String {
        if (mode != FloatingBrandShortcutRules.PopupMode.QUICK) {
            return label(action, state, english)
        }
        return when {
            action == FloatingBrandShortcutRules.Action.STOP_AND_SAVE_VIDEO ->
                if (english) "Save video" else "Salvar vídeo"
            action == FloatingBrandShortcutRules.Action.START_WORKDAY &&
                state == FloatingBrandShortcutRules.WorkdayState.UNKNOWN ->
                if (english) "Workday —" else "Turno —"
            else -> label(action, state, english)
        }
    }

    /**
     * Keeps the RGB bits and forces full alpha.
     */
    private fun surface(color: Int): Int = (color and 0x00FFFFFF) or 0xFF000000.toInt()

    // Opaque per-channel blend; firstPercent is the weight of first.
    private fun mix(first: Int, second: Int, firstPercent: Int): Int {
        // Adding 50 before dividing rounds to nearest: 0 at 5 percent with 255 at 95 gives (0 +
        // 24225 + 50) / 100 = 242.
        fun channel(shift: Int): Int {
            val a = first ushr shift and 0xFF
            val b = second ushr shift and 0xFF
            return ((a * firstPercent) + (b * (100 - firstPercent)) + 50) / 100
        }
        // The inputs' alpha is dropped, so the result is always opaque.
        return -0x1000000 or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
