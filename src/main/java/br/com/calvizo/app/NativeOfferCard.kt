/*
 * Builds a native Android view tree for one trip-offer card from an Options snapshot, except for
 * the "trio" model, which is handed to NativeTrioCard. build() assembles a header with identity
 * chips and optional controls, a totals row, a set of signal lamps, metric rows, optional notes
 * and a bottom accent band, then returns the key views in Built. The model string selects radii,
 * paddings, lamp orientation and the overall arrangement, and the language selects Portuguese or
 * English text through phrase. Colours, the viewport width and number sizes are derived once at
 * construction and shared by every helper. Value texts shrink after layout through
 * fitValuesInExistingCells, and the minimise, close and reopen controls rebuild the card from a
 * copied Options into the old root's slot.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * One instance builds one card. Every field below is derived from options at construction, so a
 * changed Options needs a new instance, which is what the control handlers do with options.copy.
 */
class NativeOfferCard(
    private val context: Context,
    private val options: Options,
) {
    /**
     * Input for one card. gap is clamped to 4..9 and borderWidth to 2..8 where they are used, and
     * numberSize is clamped to 22..30. A viewportWidthDp of 0 or less means the width is derived
     * from the model or the screen. A null result leaves every formatted value as a dash.
     */
    data class Options(
        val model: String,
        val result: TripResult?,
        val criteria: DriverCriteria,
        val ids: List<String>,
        val ink: Int,
        val background: Int,
        val font: String,
        val fontStyle: String,
        val fontSize: Int,
        val provider: String?,
        val rating: Float?,
        val trips: Int?,
        val payment: String?,
        val recording: Boolean,
        val incomplete: Boolean,
        val compact: Boolean,
        val message: String?,
        val reason: String?,
        val language: String,
        val lateral: Boolean = false,
        val numberSize: Int = 26,
        val gap: Int = 5,
        val borderWidth: Int = 4,
        val borderColor: Int = 0xFF718279.toInt(),
        val transparency: Int = 0,
        val showControls: Boolean = false,
        val viewportWidthDp: Int = 0,
        val fuelLitres: Double? = null,
    )

    /**
     * Views handed back to the caller: root is the whole card, lights the lamp container, active
     * the last lamp left lit or purple (null if none), band the bottom strip, handle the identity
     * WrapRow and controls the header control row. This class's own build path leaves pulseBars at
     * its empty default.
     */
    data class Built(
        val root: LinearLayout,
        val lights: LinearLayout,
        val active: SignalLampView?,
        val band: View,
        val handle: ViewGroup,
        val controls: LinearLayout,
        val pulseBars: List<View> = emptyList(),
    )

    /**
     * Any language other than exactly "en" falls back to Portuguese text and the pt-BR locale. The
     * locale also sets the decimal separator that String.format uses for every figure.
     */
    private val en = options.language == "en"
    private val locale = if (en) Locale.US else Locale.forLanguageTag("pt-BR")

    private fun phrase(pt: String, eng: String) = if (en) eng else pt

    /**
     * Maps the three known grade strings to display words. Null or any other string becomes the
     * no-data phrase, so a raw grade key is never shown here.
     */
    private fun gradeDescription(grade: String?) = when (grade) {
        "BOA" -> phrase("BOA", "GOOD")
        "RUIM" -> phrase("RUIM", "POOR")
        "ATENÇÃO" -> phrase("ATENÇÃO", "CAUTION")
        else -> phrase("sem dados", "no data")
    }
    private val ink = options.ink
    /**
     * muted and line each have two values, chosen by whether ink is exactly opaque white. Any
     * other ink, even a near-white one, gets the second value.
     */
    private val muted = if (ink == 0xFFFFFFFF.toInt()) 0xFFD4DFD8.toInt() else 0xFF22382E.toInt()
    private val line = if (ink == 0xFFFFFFFF.toInt()) 0x30FFFFFF.toInt() else 0x400B241D.toInt()
    /**
     * Precedence: incomplete wins first. White ink then takes the shared signalColor palette, and
     * any other ink takes its own set. With no grade or an unknown grade, the non-white branch
     * falls back to ink itself, while the white branch gets signalColor's default.
     */
    private val accent = when {
        options.incomplete -> 0xFFC570FF.toInt()
        ink == 0xFFFFFFFF.toInt() -> signalColor(options.result?.grade)
        else -> when (options.result?.grade) {
            "BOA" -> 0xFF006C3D.toInt()
            "ATENÇÃO" -> 0xFF805500.toInt()
            "RUIM" -> 0xFFB40F2A.toInt()
            else -> ink
        }
    }
    /**
     * The column model and lateral placement share the narrow layout: smaller totals text, metrics
     * two per row with an inline last one, stacked lamps and a 0.85 factor on number size.
     */
    private val narrow = options.model == "column" || options.lateral
    private val gap = options.gap.coerceIn(4, 9)
    /**
     * Width in dp, used to size lamps and numbers. Example: a 1080 px screen at density 2.75 is
     * about 392.7 dp, and .97 of that truncates to 380, under the 398 cap. A 1440 px screen at
     * density 3.0 gives 480 * .97 = 465, so the cap of 398 applies.
     */
    private val viewport = when {
        options.viewportWidthDp > 0 -> options.viewportWidthDp
        narrow -> 242
        else -> minOf(
            398,
            (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density * .97).toInt(),
        )
    }

    /**
     * Converts dp to px and rounds half up by adding .5 before truncation. For example, 5 dp at
     * density 2.75 is 13.75 + .5 = 14.25, which becomes 14 px.
     */
    fun dp(v: Int) = (v * context.resources.displayMetrics.density + .5f).toInt()

    private fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * radius is in dp. A radius of 0 gives square corners, which the strip edge layer and the
     * technical cell stripe use.
     */
    private fun bg(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Shared TextView factory. Font padding and padding are zeroed so the view's width matches the
     * drawn glyphs, which fitValuesInExistingCells relies on when it compares width with
     * measureText. size is in sp, and bold only switches the typeface weight between 700 and 400.
     */
    private fun label(value: String, size: Float = 11f, bold: Boolean = false, color: Int = ink) = TextView(context).apply {
        text = value
        setTextColor(color)
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        ellipsize = null
        typeface = OverlayFonts.face(context, options.font, if (bold) 700 else 400)
        textSize = size
        setLineSpacing(0f, 1.15f)
    }

    /**
     * Returns null when there is no result. It also returns null for the two cost-based ids while
     * cost isn't configured, so those cells show a dash instead of a figure built on unset
     * settings. Every other id goes to OfferPresentation.value.
     */
    private fun amount(id: String): Double? {
        val item = options.result ?: return null
        if (!item.costConfigured && id in setOf("estimatedCost", "estimatedBalance")) return null
        return OfferPresentation.value(item, id)
    }
    /**
     * Example: a totalKm of 12.0 formats as "12,0" in pt-BR, the ",0" suffix is dropped and the
     * text is "12Km", while 12.4 gives "12,4Km". totalMin shows whole minutes and every other id
     * shows two decimals. A null amount shows an em dash.
     */
    private fun formatted(id: String) = amount(id)?.let {
        if (id == "totalKm") String.format(locale, "%.1f", it)
            .removeSuffix(if (en) ".0" else ",0") + "Km"
        else if (id == "totalMin") String.format(locale, "%.0f min", it)
        else String.format(locale, "%.2f", it)
    } ?: "—"

    /**
     * Any id not listed, including estimatedBalance, is labelled as the net result.
     */
    private fun name(id: String) = when (id) {
        "totalKm" -> phrase("KM total", "Total KM")
        "perKm" -> "R$/KM"
        "totalMin" -> phrase("Tempo total", "Total time")
        "perHour" -> phrase("R$/hora", "BRL/hour")
        "perMin" -> "R$/min"
        "fare" -> phrase("Total bruto", "Gross fare")
        "estimatedCost" -> phrase("Custo", "Cost")
        else -> phrase("Líquido", "Net result")
    }

    /**
     * Decides when the CA badge appears. The gross fare never gets it, and no value gets it while
     * the reading is incomplete or the value is missing.
     */
    private fun automatic(id: String) =
        id != "fare" && amount(id) != null && !options.incomplete

    /**
     * The two letters are drawn directly on a fixed 14 dp square rather than in a TextView. Their
     * size is 7 sp but capped at 8 dp, so a large system font scale can't push them past the
     * badge.
     */
    private fun automaticBadge() = object : View(context) {
        private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = (resources.displayMetrics.scaledDensity * 7f).coerceAtMost(dp(8).toFloat())
            typeface = OverlayFonts.face(context, options.font, 700)
        }

        override fun onDraw(canvas: Canvas) {
            val metrics = letters.fontMetrics
            // Ascent is negative and descent positive, so subtracting their mean from half the
            // height places the glyphs' visual middle at the centre of the badge.
            val baseline = height / 2f - (metrics.ascent + metrics.descent) / 2f
            canvas.drawText("CA", width / 2f, baseline, letters)
        }
    }.apply {
        background = bg(0xFF1565C0.toInt(), 7)
        contentDescription = phrase("Indicador CA · cálculo automático", "CA indicator · automatic calculation")
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        setPadding(0, 0, 0, 0)
    }

    /**
     * The caption takes all spare width with weight 1 and auto-sizes from 11 down to 8 sp, ending
     * in an ellipsis, which leaves the badge room on its right.
     */
    private fun caption(id: String) = row().apply {
        addView(
            label(name(id), 11f, color = muted).apply {
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        if (automatic(id)) addView(
            automaticBadge(),
            LinearLayout.LayoutParams(dp(14), dp(14)).apply { leftMargin = dp(3) },
        )
    }
    /**
     * Callers give it a height of 1 dp through its layout params.
     */
    private fun divider() = View(context).apply { setBackgroundColor(line) }

    /**
     * Order of assembly: header, totals and divider go into content first, and lamps and metrics
     * are built on their own. The model then decides whether content sits beside a lamp column
     * (tower_v2) or above a body row. Notes and the band are appended to root last, so they always
     * close the card.
     */
    fun build(): Built {
        // The trio model is built entirely by NativeTrioCard, so none of the settings below apply
        // to it.
        if (options.model == "trio") return NativeTrioCard(context, options).build()
        // Example: borderWidth 4 with the strip model gives px 10, py 9 and radius 10. The left
        // padding is then 10 + 4 + 2 = 16 dp, the right 14 dp and the top and bottom 13 dp.
        val border = options.borderWidth.coerceIn(2, 8)
        val px = if (options.model == "original" || options.model == "tower_v2") 8 else 10
        val py = if (options.model == "original") 7 else if (options.model == "tower_v2") 8 else 9
        val radius = when (options.model) {
            "technical" -> 9
            "strip" -> 10
            "original" -> 21
            else -> 15
        }
        // Only the alpha comes from the transparency setting, through
        // DisplayPreferences.panelAlpha. The background colour's own alpha is discarded.
        val bgColor = Color.argb(
            DisplayPreferences.panelAlpha(options.transparency),
            Color.red(options.background),
            Color.green(options.background),
            Color.blue(options.background),
        )
        val frame = bg(bgColor, radius).apply { setStroke(dp(border), options.borderColor) }
        val root = column().apply {
            contentDescription = phrase(
                "Modelo ${Appearance.models[options.model]} compacto",
                "Compact model ${UiStrings.translate(Appearance.models[options.model].orEmpty(), "en")}",
            )
            // For strip, a second layer paints a left bar in the border colour, border + 2 dp
            // wide. It is inset by the radius at the top and bottom so it stays inside the rounded
            // corners, and the extra 2 dp of left padding keeps content clear of it.
            background = if (options.model == "strip") LayerDrawable(
                arrayOf(frame, bg(options.borderColor, 0))
            ).apply {
                setLayerWidth(1, dp(border + 2))
                setLayerGravity(1, Gravity.FILL_VERTICAL or Gravity.LEFT)
                setLayerInsetTop(1, dp(radius))
                setLayerInsetBottom(1, dp(radius))
            } else frame
            setPadding(
                dp(px + border + if (options.model == "strip") 2 else 0),
                dp(py + border), dp(px + border), dp(py + border),
            )
        }
        val content = column()
        val head = row().apply {
            contentDescription = phrase("Resumo fixo da oferta", "Fixed offer summary")
            minimumHeight = dp(22)
        }
        // A WrapRow lets the provider, rating, trip count and payment chips flow onto another line
        // instead of being clipped when the header is narrow.
        val identity = WrapRow(context, horizontalGap = dp(if (options.model in setOf("column", "tower_v2")) 4 else 5))
        options.provider?.let {
            identity.addView(label(it, 11f, true, 0xFF10231B.toInt()).apply {
                background = bg(0xFFF5FFF8.toInt(), 4)
                setPadding(dp(5), dp(3), dp(5), dp(3))
            })
        }
        // A missing rating or trip count shows an em dash, so both of these chips are present even
        // with no data.
        identity.addView(label("★ ${options.rating?.let { String.format(locale, "%.2f", it) } ?: "—"}", 11f, true, ink))
        identity.addView(label("${options.trips ?: "—"} ${phrase("corridas", "trips")}", 11f, color = muted))
        if (options.payment != null) identity.addView(label(options.payment, 11f, color = muted))
        head.addView(identity, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The recording dot keeps its 6 dp layout params but is GONE when not recording, so it
        // then takes no space.
        head.addView(View(context).apply {
            contentDescription = phrase("Câmera gravando", "Camera recording")
            visibility = if (options.recording) View.VISIBLE else View.GONE
            background = bg(0xFF2DFF9A.toInt(), 3)
        }, LinearLayout.LayoutParams(dp(6), dp(6)).apply { leftMargin = dp(3); rightMargin = dp(3) })
        val controls = row().apply {
            contentDescription = phrase("Controles do semáforo", "Signal controls")
        }
        head.addView(controls)
        content.addView(head)
        // Adds two glyph buttons: the first toggles compact and the second closes the card. Both
        // swap root inside its current parent at the same index with the same layout params, so
        // the replacement takes the old card's exact slot.
        if (options.showControls) {
            listOf(
                (if (options.compact) "+" else "−") to
                    phrase(
                        if (options.compact) "Expandir prévia" else "Minimizar prévia",
                        if (options.compact) "Expand preview" else "Minimize preview",
                    ),
                "×" to phrase("Fechar prévia", "Close preview"),
            ).forEach { (glyph, description) ->
                val action = label(glyph, 17f).apply {
                    contentDescription = description
                    gravity = Gravity.CENTER
                    isClickable = true
                    setOnClickListener {
                        // The tap does nothing if the card is not attached to a ViewGroup.
                        val parent = root.parent as? ViewGroup ?: return@setOnClickListener
                        val index = parent.indexOfChild(root)
                        val params = root.layoutParams
                        // root is removed before the replacement is added, so index points at the
                        // freed slot.
                        parent.removeView(root)
                        if (glyph != "×") {
                            // A new card is built from a copy with compact flipped. The old view
                            // tree and its listeners are dropped, not changed.
                            parent.addView(
                                NativeOfferCard(
                                    context,
                                    options.copy(compact = !options.compact),
                                ).build().root,
                                index,
                                params,
                            )
                        } else {
                            // Closing leaves a small reopen button in the slot. Tapping it
                            // rebuilds the card from these unchanged options, so the compact state
                            // that was in force at closing comes back.
                            val restore = label(phrase("Reabrir prévia", "Reopen preview"), 13f, false, 0xFFFFFFFF.toInt()).apply {
                                contentDescription = phrase("Reabrir prévia", "Reopen preview")
                                background = bg(0xFF233B30.toInt(), 8).apply { setStroke(dp(1), 0xFF8FBA9F.toInt()) }
                                setPadding(dp(14), dp(9), dp(14), dp(9))
                                isClickable = true
                            }
                            restore.setOnClickListener {
                                parent.removeView(restore)
                                parent.addView(
                                    NativeOfferCard(restore.context, options).build().root,
                                    index,
                                    params,
                                )
                            }
                            parent.addView(restore, index, params)
                        }
                    }
                }
                controls.addView(action, LinearLayout.LayoutParams(dp(22), dp(24)))
            }
        }
        // The row holds three equal-weight cells aligned to the start, centre and end. Their value
        // views are collected so fitting can give all three one common shrunk size.
        val totals = row().apply { setPadding(0, dp(gap), 0, dp(gap)) }
        val totalValueViews = mutableListOf<TextView>()
        listOf("totalKm", "fare", "totalMin").forEachIndexed { index, id ->
            val value = formatted(id)
            totals.addView(column().apply {
                gravity = when (index) { 1 -> Gravity.CENTER_HORIZONTAL; 2 -> Gravity.END; else -> Gravity.START }
                addView(caption(id), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(2) })
                addView(label(value, if (narrow) 13f else 15f, true, ink).apply {
                    contentDescription = "Total: $value"
                    isSingleLine = true
                    setHorizontallyScrolling(false)
                    totalValueViews += this
                })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) leftMargin = dp(4) })
        }
        // This runs before the row is attached, while widths are still zero, so fitting waits for
        // the first layout pass.
        fitValuesInExistingCells(totals, totalValueViews)
        content.addView(totals)
        content.addView(divider(), LinearLayout.LayoutParams(-1, dp(1)))
        // Lamps are laid out horizontally only for the two strip models at full width. Narrow
        // cards always stack them.
        val horizontalLights = options.model in setOf("strip_v2", "strip") && !narrow
        val lights = LinearLayout(context).apply {
            orientation = if (horizontalLights) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(if (horizontalLights) 5 else 4), dp(5), dp(if (horizontalLights) 5 else 4), dp(5))
            // The Portuguese description shows the raw grade string, while the English one maps it
            // through gradeDescription.
            contentDescription = if (options.incomplete) {
                phrase("Semáforo: DADOS INCOMPLETOS", "Signal: INCOMPLETE DATA")
            } else {
                val grade = options.result?.grade ?: "sem dados"
                phrase(
                    "Semáforo: $grade",
                    "Signal: ${gradeDescription(options.result?.grade)}",
                )
            }
            background = if (options.model == "original")
                bg(0xFF071B16.toInt(), 11).apply { setStroke(dp(1), 0xFF285547.toInt()) }
            else GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF5F6D78.toInt(), 0xFF152029.toInt(), 0xFF060D12.toInt(), 0xFF3B4D59.toInt()),
            ).apply { cornerRadius = dp(if (horizontalLights) 18 else 11).toFloat(); setStroke(dp(1), 0xFF72818B.toInt()) }
        }
        // Ends up holding the last lamp, in grade order, that is lit or forced purple.
        var active: SignalLampView? = null
        // While incomplete, the ATENÇÃO lamp is forced on and purple whatever the result says. The
        // other lamps still follow SignalAppearance.isLit.
        SignalAppearance.grades.forEachIndexed { index, grade ->
            val incomplete = options.incomplete && grade == "ATENÇÃO"
            val color = if (incomplete) 0xFFC570FF.toInt() else signalColor(grade)
            val lit = if (incomplete) true else
                SignalAppearance.isLit(options.result?.grade, grade)
            SignalLampView(context, color, lit).apply {
                contentDescription = if (incomplete) {
                    phrase("Luz roxa · leitura incompleta", "Purple light · incomplete reading")
                } else {
                    val state = SignalAppearance.description(options.result?.grade, grade)
                    val colorName = when (grade) {
                        "RUIM" -> "Red"
                        "ATENÇÃO" -> "Yellow"
                        else -> "Green"
                    }
                    phrase(
                        state,
                        "$colorName light · ${if (SignalAppearance.isLit(options.result?.grade, grade)) "on" else "off"}",
                    )
                }
            }.also { if (incomplete || SignalAppearance.isLit(options.result?.grade, grade)) active = it }
                .let { lamp ->
                val size = if (!horizontalLights) 26 else if (options.model == "strip") {
                    if (viewport < 370) 18 else 20
                } else 24
                lights.addView(lamp, LinearLayout.LayoutParams(dp(size), dp(size)).apply {
                    // Only the lamps at index 0 and 1 get trailing spacing, right or below
                    // depending on orientation.
                    if (index < 2) if (horizontalLights) marginEnd = dp(3) else bottomMargin = dp(4)
                })
            }
        }
        val metrics = column()
        val verdict = row().apply { minimumHeight = dp(14) }
        verdict.addView(View(context).apply { background = bg(accent, 3) },
            LinearLayout.LayoutParams(dp(5), dp(5)).apply { rightMargin = dp(5) })
        // A supplied message wins. Otherwise the grade picks the text, and with no known grade the
        // text is the incomplete phrase or empty.
        val message = options.message ?: when (options.result?.grade) {
            "BOA" -> phrase("BOA OFERTA", "GOOD OFFER")
            "ATENÇÃO" -> phrase("AVALIAR OFERTA", "REVIEW OFFER")
            "RUIM" -> phrase("ABAIXO DO MÍNIMO", "BELOW MINIMUM")
            else -> if (options.incomplete)
                phrase("DADOS INCOMPLETOS", "INCOMPLETE DATA") else ""
        }
        verdict.addView(label(message, 11f, true, ink),
            LinearLayout.LayoutParams(0, -2, 1f))
        // Only strip_v2 at full width with a viewport under 370 dp moves the verdict beside the
        // lamps, in a fixed 34 dp row. Every other case puts the verdict at the top of metrics.
        val showDetachedVerdict = !(
            options.model == "strip_v2" && !narrow && viewport < 370
            )
        if (showDetachedVerdict) metrics.addView(
            verdict,
            LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(if (options.model == "strip") 4 else gap)
            },
        )
        // Compact cards skip every metric row. A detached verdict still stays in metrics.
        if (!options.compact) {
            // The two cost ids are moved to their own row below a divider, keeping the order they
            // have in options.ids. The rest stay in normal.
            val financial = options.ids.filter { it in setOf("estimatedCost", "estimatedBalance") }
            val normal = options.ids.filterNot { it in financial }
            // Example: normal ids [a, b, c, d, e] on a narrow card give two-slot rows [a, b] and
            // [c, d], then e inline with its caption, and a single id goes straight to the inline
            // form. At full width ids are chunked in threes, and a short final chunk keeps the
            // three-slot weightSum, so its cells keep a third each.
            if (narrow && normal.isNotEmpty()) {
                normal.dropLast(1).chunked(2).forEach { metrics.addView(
                    metricRow(it, false, 2),
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(gap) },
                ) }
                metrics.addView(
                    inlineMetric(normal.last()),
                    LinearLayout.LayoutParams(-1, -2),
                )
            } else normal.chunked(3).forEach { metrics.addView(metricRow(it, false, 3)) }
            if (financial.isNotEmpty()) {
                metrics.addView(divider(), LinearLayout.LayoutParams(-1, dp(1))
                    .apply { topMargin = dp(gap); bottomMargin = dp(gap) })
                metrics.addView(metricRow(financial, true, financial.size))
            }
        }
        // tower_v2 at full width puts the lamps and a label in a dark 43 dp column to the left of
        // content, and metrics join content itself. When compact, only content is shown, with no
        // left margin.
        if (options.model == "tower_v2" && !narrow) {
            val main = row().apply { gravity = Gravity.TOP }
            if (!options.compact) {
                main.addView(column().apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    background = bg(0xFF010706.toInt(), 10)
                    addView(lights)
                    addView(label("DM", 11f, true, 0xFFBDCFC7.toInt()),
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(7) })
                }, LinearLayout.LayoutParams(dp(43), -1))
                content.addView(metrics, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp(gap)
                })
            }
            main.addView(content, LinearLayout.LayoutParams(0, -2, 1f).apply {
                if (!options.compact) leftMargin = dp(8)
            })
            root.addView(main)
        } else {
            root.addView(content)
            if (!options.compact) {
                // The usual arrangement is lamps to the left of metrics. The else branch is the
                // strip_v2 case with a narrow viewport: lamps beside the verdict, then metrics
                // below across the full width.
                if (showDetachedVerdict) {
                    val body = row().apply { setPadding(0, dp(gap), 0, 0) }
                    body.addView(lights)
                    body.addView(metrics, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        leftMargin = dp(if (options.model == "strip_v2") 10 else 8)
                    })
                    root.addView(body)
                } else {
                    val compact = row().apply { setPadding(0, dp(gap), 0, 0) }
                    compact.addView(lights)
                    compact.addView(verdict, LinearLayout.LayoutParams(0, dp(34), 1f).apply { leftMargin = dp(8) })
                    root.addView(compact)
                    root.addView(metrics, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
                }
            }
        }
        // Shown only when a result exists and reports that cost isn't configured. A null result
        // skips the note.
        if (options.result?.costConfigured == false && !options.compact) {
            root.addView(
                label(
                    phrase(
                        "Defina seu custo por KM em Critérios de rentabilidade",
                        "Set your cost per KM in Settings",
                    ),
                    11f,
                    color = muted,
                ).apply { setPadding(0, dp(gap), 0, 0) },
            )
        }
        if (!options.compact) {
            options.reason?.let {
                root.addView(label(it, 11f, color = muted).apply { setPadding(0, dp(gap), 0, 0) })
            }
        }
        // Hidden when there is nothing to grade: no result and not incomplete. It takes the accent
        // colour, like the verdict dot.
        val band = View(context).apply {
            background = bg(accent, 1)
            visibility = if (options.result == null && !options.incomplete) View.GONE else View.VISIBLE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(band, LinearLayout.LayoutParams(-1, dp(2)).apply { topMargin = dp(gap) })
        return Built(root, lights, active, band, identity, controls)
    }

    /**
     * Colour rules in order: a negative estimatedBalance gets the poor colour. Next, non-financial
     * values on the original model, estimatedBalance itself, or any value while incomplete use
     * accent, and the rest use ink. A missing balance counts as 0.0, so it is not treated as
     * negative.
     */
    private fun number(id: String, size: Int, financial: Boolean = false) = label(
        formatted(id),
        size.toFloat(),
        true,
        when {
            id == "estimatedBalance" &&
                (options.result?.estimatedBalance ?: 0.0) < 0.0 ->
                if (ink == 0xFFFFFFFF.toInt()) signalColor("RUIM") else 0xFFB40F2A.toInt()
            options.model == "original" && !financial ||
                id == "estimatedBalance" || options.incomplete -> accent
            else -> ink
        },
    ).apply {
        // The Portuguese description uses the raw grade or "informativo", and the English one maps
        // the grade through gradeDescription. Both speak id as its raw key.
        val grade = MetricAssessment.grade(id, options.result, options.criteria)
        contentDescription = phrase(
            "Cálculo $id · ${grade ?: "informativo"} · ${formatted(id)}",
            "Calculation $id · ${MetricAssessment.grade(id, options.result, options.criteria)
                ?.let(::gradeDescription) ?: "informational"} · ${formatted(id)}",
        )
        isSingleLine = true
        setHorizontallyScrolling(false)
        letterSpacing = -.035f
    }

    /**
     * Example: numberSize 26 with viewport 380 gives 380 * .07 = 26.6, truncated to 26, so min(26,
     * max(22, 26)) = 26. The strip model scales that by .9 to 23.4, which becomes 23 sp. A
     * viewport of 242 gives 16, which is raised to 22, so a narrow card ends at 22 * .85 = 18.7,
     * or 18.
     */
    private fun numericSize() = (minOf(
        options.numberSize.coerceIn(22, 30),
        maxOf(22, (viewport * .07).toInt()),
    ) * when {
        narrow -> .85
        options.model in setOf("strip_v2", "tower_v2") -> .92
        options.model == "strip" -> .9
        else -> 1.0
    }).toInt()

    /**
     * weightSum is the slot count, not the id count, so a row with fewer ids than slots leaves
     * space at the end instead of widening its cells.
     */
    private fun metricRow(ids: List<String>, financial: Boolean, slots: Int) = row().apply {
        gravity = Gravity.TOP
        weightSum = slots.toFloat()
        val cellValueViews = mutableListOf<TextView>()
        ids.forEachIndexed { index, id ->
            addView(column().apply {
                contentDescription = phrase("Indicador: ${name(id)}", "Indicator: ${name(id)}")
                // In financial rows the last cell is end-aligned.
                if (financial && index == ids.lastIndex) gravity = Gravity.END
                // The technical model replaces the underline bar with a 2 dp accent stripe on the
                // left of each non-financial cell. The stripe is a single layer with left gravity.
                if (options.model == "technical" && !financial) {
                    val layers = LayerDrawable(arrayOf(bg(accent, 0)))
                    layers.setLayerWidth(0, dp(2)); layers.setLayerGravity(0, Gravity.FILL_VERTICAL or Gravity.LEFT)
                    background = layers; setPadding(dp(5), 0, 0, 0)
                }
                addView(caption(id),
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(2) })
                // Financial values use a fixed 14 or 15 sp and wrap their content. Other values
                // use numericSize and fill the cell.
                val value = number(id, if (financial) if (narrow) 14 else 15 else numericSize(), financial)
                cellValueViews += value
                addView(value,
                    LinearLayout.LayoutParams(if (financial) -2 else -1, -2))
                if (!financial && options.model != "technical") addView(View(context).apply {
                    background = bg(accent, 1); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(15), dp(2)).apply { topMargin = dp(3) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                if (index > 0) leftMargin = dp(if (options.model == "technical") 5 else 6)
            })
        }
        // Every value in this row ends at one common size.
        fitValuesInExistingCells(this, cellValueViews)
    }

    /**
     * Caption, value and an optional badge sit on one bottom-aligned line. The value takes the
     * remaining width and is fitted on its own.
     */
    private fun inlineMetric(id: String) = row().apply {
        contentDescription = phrase("Indicador: ${name(id)}", "Indicator: ${name(id)}")
        gravity = Gravity.BOTTOM
        addView(label(name(id), 11f, color = muted).apply {
            isSingleLine = true
            contentDescription = name(id)
        })
        val value = number(id, numericSize(), false)
        addView(value, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(7) })
        if (automatic(id)) addView(
            automaticBadge(),
            LinearLayout.LayoutParams(dp(14), dp(14)).apply { leftMargin = dp(3) },
        )
        fitValuesInExistingCells(this, listOf(value))
    }

    // Shrinks all values to the smallest size that lets every one of them fit its cell.
    private fun fitValuesInExistingCells(container: LinearLayout, values: List<TextView>) {
        // Available width is the view's width minus its padding and 1 dp of slack, and an
        // overflowing size is scaled by available / measured. For example, 60 px of room for text
        // measuring 75 px at a 40 px size gives 32 px. Views not yet sized, views that already fit
        // and views with an invalid measurement keep their size.
        fun fit() {
            val adjustedSizes = values.map { view ->
                val available = (
                    view.width - view.paddingLeft - view.paddingRight - dp(1)
                    ).toFloat()
                val measured = view.paint.measureText(view.text.toString())
                if (available <= 0f || measured <= available || measured.isInfinite() || measured.isNaN()) {
                    view.textSize
                } else {
                    view.textSize * (available / measured)
                }
            }
            // Each candidate is at or below its own view's size, so the minimum never enlarges any
            // text. An empty list gives null, and then no size changes.
            val common = adjustedSizes.minOrNull()
            values.forEach { view ->
                view.setHorizontallyScrolling(false)
                view.isHorizontalScrollBarEnabled = false
                view.isVerticalScrollBarEnabled = false
                view.ellipsize = null
                // Clears any horizontal scroll left from earlier text, so the value starts at the
                // left edge.
                view.scrollTo(0, 0)
                if (common != null && common > 0f) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, common)
            }
        }
        // When the container is laid out and no layout is pending, widths are valid and fitting
        // runs now. Otherwise it waits for the next layout pass, and the one-shot listener removes
        // itself first, so later layouts don't refit.
        if (container.isLaidOut && !container.isLayoutRequested) fit()
        else container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
            ) {
                v.removeOnLayoutChangeListener(this)
                fit()
            }
        })
    }

    /**
     * Flow layout: children go left to right and wrap to a new line when the next one would pass
     * the width, with 2 px between lines. Its measured width is the full size taken from the spec.
     */
    private class WrapRow(
        context: Context,
        private val horizontalGap: Int,
    ) : ViewGroup(context) {
        override fun generateDefaultLayoutParams() =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        /**
         * Example: width 300, gap 10 and children 120, 120 and 100 wide. After two children
         * currentWidth is 260, and 260 + 100 > 300 starts a new line, so the height is the first
         * line's height + 2 + the second line's height.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val maximumWidth = MeasureSpec.getSize(widthMeasureSpec)
            var currentWidth = 0
            var currentHeight = 0
            var totalHeight = 0
            repeat(childCount) { index ->
                val child = getChildAt(index)
                child.measure(
                    MeasureSpec.makeMeasureSpec(maximumWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
                // A break never happens before the first child of a line, so a child wider than
                // the row still gets a line of its own.
                if (currentWidth > 0 && currentWidth + child.measuredWidth > maximumWidth) {
                    totalHeight += currentHeight + 2
                    currentWidth = 0
                    currentHeight = 0
                }
                currentWidth += child.measuredWidth + horizontalGap
                currentHeight = maxOf(currentHeight, child.measuredHeight)
            }
            setMeasuredDimension(maximumWidth, totalHeight + currentHeight)
        }

        /**
         * Repeats the line-breaking test from onMeasure against the laid-out width, so the lines
         * here match the height measured there when the two widths agree.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            var y = 0
            var start = 0
            while (start < childCount) {
                var end = start
                var rowWidth = 0
                var rowHeight = 0
                while (end < childCount) {
                    val child = getChildAt(end)
                    if (end > start && rowWidth + child.measuredWidth > width) break
                    rowWidth += child.measuredWidth + horizontalGap
                    rowHeight = maxOf(rowHeight, child.measuredHeight)
                    end++
                }
                var x = 0
                for (index in start until end) {
                    val child = getChildAt(index)
                    // Children are centred vertically within their line.
                    val childTop = y + (rowHeight - child.measuredHeight) / 2
                    child.layout(
                        x, childTop,
                        x + child.measuredWidth,
                        childTop + child.measuredHeight,
                    )
                    x += child.measuredWidth + horizontalGap
                }
                // Uses the same 2 px line spacing that onMeasure adds.
                y += rowHeight + 2
                start = end
            }
        }
    }

    companion object {
        /**
         * Shared palette for the lamps and for accents on white ink. Null or any other grade
         * yields opaque white.
         */
        fun signalColor(grade: String?) = when (grade) {
            "BOA" -> 0xFF35FF9C.toInt()
            "ATENÇÃO" -> 0xFFFFD24F.toInt()
            "RUIM" -> 0xFFFF5D75.toInt()
            else -> 0xFFFFFFFF.toInt()
        }
    }
}
