/*
 * Builds a floating signal card as a tree of Android views from one NativeOfferCard.Options value,
 * and returns the panel with its handle, lit lamp, controls and metric bars wrapped in
 * NativeOfferCard.Built. build() first makes the header: a lamp strip that also serves as the
 * handle, a recording dot and optional minimize/close buttons. In compact mode it stops there.
 * Otherwise it adds a summary row, up to three metric columns, a fuel row and an assessment row.
 * The minimize and close buttons swap the panel inside its parent for a freshly built card or a
 * reopen label, so options are the only state carried between builds.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class NativeTrioCard(
    private val context: Context,
    private val options: NativeOfferCard.Options,
) {
    /**
     * Only the exact value "en" selects English texts and the US locale; any other language, null
     * included, gets Portuguese texts and pt-BR number formatting.
     */
    private val isEnglish = options.language == "en"
    private val locale = if (isEnglish) Locale.US else Locale.forLanguageTag("pt-BR")
    /**
     * Both muted text and separator colors depend only on whether ink is exactly white, picking
     * one palette for white ink and another for any other ink.
     */
    private val muted = if (options.ink == Color.WHITE) 0xFFC2CCD1.toInt() else 0xFF40535D.toInt()
    private val separator = if (options.ink == Color.WHITE) 0x55829589 else 0x55607A72

    fun build(): NativeOfferCard.Built {
        val panel = column().apply {
            contentDescription = l("Semáforo Trio", "Trio signal")
            // Keeps the RGB of options.background but takes the alpha from
            // DisplayPreferences.panelAlpha, so transparency changes only opacity.
            background = roundedBackground(
                Color.argb(
                    DisplayPreferences.panelAlpha(options.transparency),
                    Color.red(options.background),
                    Color.green(options.background),
                    Color.blue(options.background)
                ),
                16
            ).apply { setStroke(dp(options.borderWidth.coerceIn(2, 8)), options.borderColor) }
            // Side padding grows with the clamped stroke width so content clears the border; a
            // borderWidth of 12 clamps to 8, giving 16dp on each side.
            val horizontal = 8 + options.borderWidth.coerceIn(2, 8)
            setPadding(dp(horizontal), dp(1), dp(horizontal), dp(5))
        }

        val header = row().apply { minimumHeight = dp(26) }
        val handle = row().apply {
            minimumHeight = dp(24)
            contentDescription = l("Mover painel pelo mini semáforo", "Move panel with the mini signal")
        }
        // Ends as the last lamp whose grade is lit, or stays null when no grade matches, for
        // example when there is no result.
        var activeLamp: SignalLampView? = null
        val lamps = row().apply {
            setPadding(dp(3), dp(2), dp(3), dp(2))
            background = roundedBackground(0xFF152027.toInt(), 4)
        }
        // Adds one 7dp lamp per grade in SignalAppearance.grades order, each colored by
        // MetricAssessment for that grade.
        for (level in SignalAppearance.grades) {
            val lamp = SignalLampView(
                context,
                MetricAssessment.color(level),
                SignalAppearance.isLit(options.result?.grade, level)
            )
            if (SignalAppearance.isLit(options.result?.grade, level)) activeLamp = lamp
            lamps.addView(lamp, LinearLayout.LayoutParams(dp(7), dp(7)).apply { rightMargin = dp(1) })
        }
        handle.addView(lamps)
        handle.addView(
            label("ROUTEDECK", 8f, true, muted),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { leftMargin = dp(5) }
        )
        header.addView(handle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // A zero-width view with weight 1 soaks up the free space, pushing the recording dot and
        // the controls to the right edge.
        header.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        val cameraIndicator = View(context).apply {
            contentDescription = l("Câmera ligada e gravando", "Camera on and recording")
            // GONE rather than INVISIBLE, so the dot takes no room while not recording.
            visibility = if (options.recording) View.VISIBLE else View.GONE
            background = roundedBackground(0xFF32E8A1.toInt(), 4)
        }
        header.addView(cameraIndicator, LinearLayout.LayoutParams(dp(7), dp(7)).apply { rightMargin = dp(7) })
        val controls = row()
        header.addView(controls)
        panel.addView(header)

        // When controls are off, the controls row stays empty but is still added to the header and
        // returned.
        if (options.showControls) {
            // In compact mode the minimize button shows a square meaning restore; both buttons
            // share one click handler that branches on the symbol.
            listOf(
                (if (options.compact) "□" else "−") to l("Minimizar semáforo", "Minimize signal"),
                "×" to l("Fechar semáforo", "Close signal")
            ).forEach { (symbol, description) ->
                controls.addView(Button(context).apply {
                    text = symbol
                    contentDescription = description
                    setTextColor(options.ink)
                    textSize = 18f
                    // Both the View minimum and the TextView minimum are zeroed, so the 30x26dp
                    // layout size is not overridden by the Button default minimums.
                    minimumWidth = 0
                    minWidth = 0
                    minimumHeight = 0
                    minHeight = 0
                    setPadding(0, 0, 0, 0)
                    background = roundedBackground(Color.TRANSPARENT, 4)
                    setOnClickListener {
                        // If the panel is not attached to a ViewGroup, the click does nothing.
                        val parent = panel.parent as? ViewGroup ?: return@setOnClickListener
                        // The index and layout params are read before removal, so whatever
                        // replaces the panel takes the same slot and sizing.
                        val index = parent.indexOfChild(panel)
                        val layout = panel.layoutParams
                        parent.removeView(panel)
                        // Close swaps in a text label; tapping it removes the label and rebuilds a
                        // card from the same options, so compact state is kept.
                        if (symbol == "×") {
                            val reopen = label(l("Reabrir prévia", "Reopen preview"), 13f).apply {
                                setPadding(dp(9), dp(12), dp(9), dp(12))
                                setOnClickListener {
                                    parent.removeView(this)
                                    parent.addView(
                                        NativeTrioCard(context, options).build().root,
                                        index,
                                        layout
                                    )
                                }
                            }
                            parent.addView(reopen, index, layout)
                        } else {
                            // Minimize builds a new card from a copy of the options with compact
                            // flipped, so each toggle rebuilds the whole card.
                            parent.addView(
                                NativeTrioCard(
                                    context,
                                    options.copy(compact = !options.compact)
                                ).build().root,
                                index,
                                layout
                            )
                        }
                    }
                }, LinearLayout.LayoutParams(dp(30), dp(26)))
            }
        }

        // Collects the colored bars of the metric columns and stays empty in compact mode.
        val progress = ArrayList<View>()
        val metricSeparator = line()
        // Created hidden and never added to the panel here; it is only handed back in Built.
        metricSeparator.visibility = View.GONE
        if (options.compact) {
            // A compact card is just the header row inside the bordered panel.
            return NativeOfferCard.Built(panel, handle, activeLamp, metricSeparator, handle, controls, progress)
        }

        val summary = row().apply { setPadding(0, dp(1), 0, dp(5)) }
        val result = options.result
        listOf(
            l("T.TOTAL", "T.TIME") to result?.let { String.format(locale, "%.0fmin", it.totalMin) }.orEmpty().ifEmpty { "—" },
            l("KM T.", "T.KM") to result?.let { String.format(locale, "%.1f", it.totalKm).removeSuffix(if (isEnglish) ".0" else ",0") + "Km" }.orEmpty().ifEmpty { "—" },
            l("V.TOTAL", "T.FARE") to money(result?.fare),
            l("NOTA", "RATING") to money(options.rating?.toDouble())
        ).forEachIndexed { index, (title, value) ->
            if (index > 0) {
                // A 1dp divider goes before every cell but the first, giving three dividers
                // between four cells.
                summary.addView(line(), LinearLayout.LayoutParams(dp(1), dp(33)))
            }
            summary.addView(column().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // The spoken label is picked by index, so it relies on this list matching the
                // order of the four cells above.
                contentDescription = listOf(
                    l("Tempo total", "Total time"),
                    l("KM total", "Total KM"),
                    l("Valor total", "Total fare"),
                    l("Nota passageiro", "Passenger rating")
                )[index] + ": " + value
                addView(
                    label(title, 8.8f, false, muted).apply {
                        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the caption auto-sizes between
                        // 7 and 9sp in 1sp steps within its 14dp height.
                        setAutoSizeTextTypeUniformWithConfiguration(7, 9, 1, 2)
                    },
                    LinearLayout.LayoutParams(-1, dp(14))
                )
                addView(
                    label(value, 19f, true).apply {
                        gravity = Gravity.CENTER
                        setAutoSizeTextTypeUniformWithConfiguration(11, 19, 1, 2)
                    },
                    LinearLayout.LayoutParams(-1, dp(25))
                )
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        panel.addView(summary)
        panel.addView(line(), LinearLayout.LayoutParams(-1, dp(1)))

        val trio = row().apply {
            setPadding(0, dp(6), 0, dp(5))
            gravity = Gravity.TOP
            // With a weightSum of 3 and weight 1 per column, fewer than three ids leave empty
            // space instead of widening the columns.
            weightSum = 3f
        }
        val trioValues = mutableListOf<TextView>()
        // Only the first three ids are shown; any further ids are ignored.
        options.ids.take(3).forEach { id ->
            val assessment = metricColor(id)
            val column = column().apply {
                setPadding(dp(1), 0, dp(6), 0)
                addView(
                    label(metricCaption(id), 8.8f, false, muted),
                    LinearLayout.LayoutParams(-1, dp(14))
                )
                val valueRow = row()
                valueRow.addView(View(context).apply {
                    background = roundedBackground(assessment, 2)
                    // The tag marks these views as trio bars; they are also collected into
                    // progress and hidden from accessibility.
                    tag = "trio_signal_bar"
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    progress += this
                }, LinearLayout.LayoutParams(dp(4), dp(31)).apply { rightMargin = dp(5) })
                // The configured number size is clamped to 30–64sp before the fit step may shrink
                // it.
                val number = label(metricValue(id), options.numberSize.coerceIn(30, 64).toFloat(), true, assessment).apply {
                    letterSpacing = -0.04f
                    contentDescription = metricCaption(id) + ": " + metricValue(id)
                    trioValues += this
                }
                valueRow.addView(number, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(valueRow)
            }
            trio.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Gives all metric values the largest common size at which each still fits its width.
        fun fitTrioValues() {
            // For each value, the scale is its current px size times the usable width over the
            // measured text width, never above the current size. A 120px value measuring 300px in
            // a 241px view gets 120·240/300 = 96px. Values not measured yet or empty are skipped,
            // and if all are skipped nothing changes.
            val sizes = trioValues.mapNotNull { value ->
                val width = value.paint.measureText(value.text.toString())
                val availableWidth = value.width - dp(1)
                if (width > 0f && availableWidth > 0) {
                    (value.textSize * availableWidth / width).coerceAtMost(value.textSize)
                } else {
                    null
                }
            }
            // textSize is already in pixels, so it is applied back with the px unit to avoid
            // scaling it by density again.
            sizes.minOrNull()?.let { size -> trioValues.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_PX, size) } }
        }
        // Widths are only valid after layout, so fitting runs at once when the row is settled and
        // otherwise waits for its next layout pass.
        if (trio.isLaidOut && !trio.isLayoutRequested) {
            fitTrioValues()
        } else {
            trio.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // The listener removes itself first, so fitting runs only once and the
                    // text-size change it causes cannot trigger it again.
                    view.removeOnLayoutChangeListener(this)
                    fitTrioValues()
                }
            })
        }
        panel.addView(trio)
        panel.addView(line(), LinearLayout.LayoutParams(-1, dp(1)))

        val fuel = row().apply { setPadding(0, dp(4), 0, dp(3)) }
        fuel.addView(
            label(l("Consumo de comb. para atendimento", "Fuel consumption for this ride"), 8f, false, muted),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        // Litres use money formatting, so 1.234 shows as "1,23 L" in pt-BR; a non-finite value
        // shows as "— L" and null as a bare dash.
        val fuelLitres = options.fuelLitres?.let { money(it) + " L" } ?: "—"
        fuel.addView(label(fuelLitres, 11f, true))
        fuel.addView(
            label("CA", 7f, true, Color.WHITE).apply {
                gravity = Gravity.CENTER
                background = roundedBackground(0xFF2D80D6.toInt(), 8)
                contentDescription = l("Cálculo automático de combustível", "Automatic fuel calculation")
            },
            LinearLayout.LayoutParams(dp(14), dp(14)).apply { leftMargin = dp(4) }
        )
        panel.addView(fuel)

        val notice = row()
        notice.addView(label(l("Informação", "Assessment"), 8.8f, false, muted), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // An explicit message overrides the rule text from TrioRules, and the text takes the grade
        // color when there is a result, or ink otherwise.
        notice.addView(label(
            options.message ?: TrioRules.evaluation(result?.grade, isEnglish),
            8.8f,
            true,
            result?.let { MetricAssessment.color(it.grade) } ?: options.ink
        ))
        panel.addView(notice)
        return NativeOfferCard.Built(panel, handle, activeLamp, metricSeparator, handle, controls, progress)
    }

    /**
     * Rounds to the nearest pixel: 7dp at density 2.75 gives 19.25 + 0.5, which truncates to 19.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    private fun l(pt: String, en: String): String = if (isEnglish) en else pt
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun roundedBackground(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Labels are single-line with font padding off so they fit the fixed row heights; bold maps to
     * weight 700 and regular to 400 in OverlayFonts.
     */
    private fun label(text: String, size: Float = 8.8f, bold: Boolean = false, color: Int = options.ink) =
        TextView(context).apply {
            this.text = text
            setTextColor(color)
            textSize = size
            includeFontPadding = false
            isSingleLine = true
            setHorizontallyScrolling(false)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            typeface = OverlayFonts.face(context, options.font, if (bold) 700 else 400)
        }

    private fun line() = View(context).apply { setBackgroundColor(separator) }
    /**
     * Null, NaN and infinite values all show as a dash; finite values get two decimals with the
     * locale separator.
     */
    private fun money(value: Double?): String =
        value?.takeIf(Double::isFinite)?.let { String.format(locale, "%.2f", it) } ?: "—"

    private fun metricCaption(id: String): String = when (id) {
        "estimatedCost" -> l("Custo", "Cost")
        "estimatedBalance" -> l("Líquido", "Net")
        else -> DisplayPreferences.label(id, options.language)
    }

    /**
     * When costs are not configured, cost and balance show a dash instead of a computed value.
     * With no result the empty string becomes a dash, since money itself never returns empty.
     */
    private fun metricValue(id: String): String = options.result?.let { result ->
        val value = if (!result.costConfigured && id in setOf("estimatedCost", "estimatedBalance")) {
            null
        } else {
            OfferPresentation.value(result, id)
        }
        money(value)
    }.orEmpty().ifEmpty { "—" }

    /**
     * No grade means plain ink. White ink uses the MetricAssessment palette, while any other ink
     * uses fixed colors for "BOA" and "ATENÇÃO", and every other grade shares the third. Those
     * literals do not fit in Int, so the when yields Long and toInt() keeps the 32-bit ARGB value.
     */
    private fun metricColor(id: String): Int {
        val grade = MetricAssessment.grade(id, options.result, options.criteria)
        return if (grade == null) {
            options.ink
        } else if (options.ink == Color.WHITE) {
            MetricAssessment.color(grade)
        } else when (grade) {
            "BOA" -> 0xFF087C50
            "ATENÇÃO" -> 0xFF966100
            else -> 0xFFC83343
        }.toInt()
    }
}
