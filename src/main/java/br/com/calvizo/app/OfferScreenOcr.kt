package br.com.calvizo.app

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Reads a screenshot of the driver app: scaled (OfferOcrImageSize), dark frames inverted
 * (OfferOcrContrast), recognized, the offer card picked (OfferOcrFocus) and checked
 * (OfferOcrValidation). done gets the checked result and the recognized line count.
 */
internal object OfferScreenOcr {
    fun read(screen: Bitmap, provider: String, sharp: Boolean, done: (OfferParseResult, Int) -> Unit) {
        val (width, height) = OfferOcrImageSize.dimensions(screen.width, screen.height, sharp)
        val image = OfferOcrContrast.prepare(
            if (width == screen.width && height == screen.height) screen
            else Bitmap.createScaledBitmap(screen, width, height, true)
        )
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizer.process(InputImage.fromBitmap(image, 0))
            .addOnSuccessListener { result ->
                val lines = result.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                    val box = line.boundingBox ?: return@mapNotNull null
                    OfferOcrFocus.Line(line.text, box.top, box.bottom,
                        OfferOcrGeometry.minuteLeft(line.elements.map { OfferOcrGeometry.Word(it.text, it.boundingBox?.left ?: box.left) }))
                }.sortedBy { it.top }
                val text = lines.joinToString("\n") { it.text }
                val selection = OfferOcrFocus.select(lines, provider)
                val parsed = when {
                    selection != null -> selection.parsed
                    else -> AutomaticOfferRules.parse(text, provider)
                }
                done(OfferOcrValidation.check(selection?.validationText ?: text, provider, parsed, selection?.lines ?: lines), lines.size)
            }
            .addOnFailureListener { done(OfferParseResult.Review("A leitura óptica falhou."), 0) }
            .addOnCompleteListener { recognizer.close() }
    }
}
