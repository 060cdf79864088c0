package br.com.calvizo.app

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Reads a screenshot of the driver app: scaled (OfferOcrImageSize), dark frames inverted
 * (OfferOcrContrast), recognized, the offer card picked (OfferOcrFocus) and checked
 * (OfferOcrValidation); where that gives no offer, an active learned format of the provider's card
 * (profiles, loaded only then) resolves it (OfferFormatLearningAdapterR345.resolve). done gets the checked result, the
 * recognized line and character counts, the image read, the bounds of the card in it (OfferCaptureCropRules), for
 * saving the capture, and the card's format to learn (OfferFormatLearningAdapterR345.template).
 */
internal object OfferScreenOcr {
    fun read(screen: Bitmap, provider: String, sharp: Boolean, profiles: () -> List<OfferFormatLearningRulesR345.Profile> = { emptyList() },
             done: (OfferParseResult, Int, Int, Bitmap, OfferCaptureCropRules.Proof?, () -> OfferFormatLearningRulesR345.Template?) -> Unit) {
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
                val fragments = recognized.mapIndexed { index, line ->
                    val box = line.boundingBox!!
                    OfferFormatLearningAdapterR345.Fragment(line.text, box.left, box.top, box.right, box.bottom, lines[index].timeLeft)
                }
                val checked = OfferOcrValidation.check(selection?.validationText ?: text, provider, parsed, selection?.lines ?: lines)
                val learned = if (checked is OfferParseResult.Ready) null
                    else OfferFormatLearningAdapterR345.resolve(fragments, image.width, image.height, provider, profiles())
                val chosen = learned?.selection?.lines ?: selection?.lines ?: lines
                val crop = OfferCaptureCropRules.resolve(image.width, image.height, provider, recognized.mapIndexed { index, line ->
                    val box = line.boundingBox!!
                    OfferCaptureCropRules.Line(line.text, OfferCaptureCropRules.Box(box.left, box.top, box.right, box.bottom),
                        lines[index] in chosen, AutomaticOfferRules.isLiveActionLine(line.text, text, provider))
                })
                done(learned?.selection?.parsed ?: checked, lines.size, text.length, image, crop) {
                    selection?.let { OfferFormatLearningAdapterR345.template(fragments, image.width, image.height, provider, it) }
                }
            }
            .addOnFailureListener { done(OfferParseResult.Review("A leitura óptica falhou."), 0, 0, image, null) { null } }
            .addOnCompleteListener { recognizer.close() }
    }
}
