package br.com.calvizo.app

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Reads a screenshot of the driver app: scaled (OfferOcrImageSize), dark frames inverted
 * (OfferOcrContrast), recognized, the offer card picked (OfferOcrFocus) and checked
 * (OfferOcrValidation). done gets the checked result, the recognized line count, the image read
 * and the bounds of the card in it (OfferCaptureCropRules), for saving the capture.
 */
internal object OfferScreenOcr {
    fun read(screen: Bitmap, provider: String, sharp: Boolean, done: (OfferParseResult, Int, Bitmap, OfferCaptureCropRules.Proof?) -> Unit) {
        val (width, height) = OfferOcrImageSize.dimensions(screen.width, screen.height, sharp)
        val image = OfferOcrContrast.prepare(
            if (width == screen.width && height == screen.height) screen
            else Bitmap.createScaledBitmap(screen, width, height, true)
        )
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizer.process(InputImage.fromBitmap(image, 0))
            .addOnSuccessListener { result ->
                val recognized = result.textBlocks.flatMap { it.lines }.filter { it.boundingBox != null }.sortedBy { it.boundingBox!!.top }
                val lines = recognized.map { line ->
                    val box = line.boundingBox!!
                    OfferOcrFocus.Line(line.text, box.top, box.bottom,
                        OfferOcrGeometry.minuteLeft(line.elements.map { OfferOcrGeometry.Word(it.text, it.boundingBox?.left ?: box.left) }))
                }
                val text = lines.joinToString("\n") { it.text }
                val selection = OfferOcrFocus.select(lines, provider)
                val parsed = selection?.parsed ?: AutomaticOfferRules.parse(text, provider)
                val chosen = selection?.lines ?: lines
                val crop = OfferCaptureCropRules.resolve(image.width, image.height, provider, recognized.mapIndexed { index, line ->
                    val box = line.boundingBox!!
                    OfferCaptureCropRules.Line(line.text, OfferCaptureCropRules.Box(box.left, box.top, box.right, box.bottom),
                        lines[index] in chosen, AutomaticOfferRules.isLiveActionLine(line.text, text, provider))
                })
                done(OfferOcrValidation.check(selection?.validationText ?: text, provider, parsed, chosen), lines.size, image, crop)
            }
            .addOnFailureListener { done(OfferParseResult.Review("A leitura óptica falhou."), 0, image, null) }
            .addOnCompleteListener { recognizer.close() }
    }
}
