/*
 * Runs ML Kit text recognition on the image at a URI and passes OfferTextParser's result to
 * callback asynchronously. An image that cannot be opened, or a failed recognition, yields a
 * Review with a Portuguese message instead. The recognizer is closed when processing completes,
 * after success or failure.
 */
package br.com.calvizo.app

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object OfferImageReader {
    fun extract(context: Context, uri: Uri, callback: (OfferParseResult) -> Unit) {
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (_: Exception) {
            callback(OfferParseResult.Review("Não foi possível abrir a imagem escolhida."))
            return
        }
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizer.process(image)
            .addOnSuccessListener { result ->
                callback(OfferTextParser.parse(result.text))
            }
            .addOnFailureListener {
                callback(OfferParseResult.Review("A leitura óptica falhou. Digite os dados manualmente."))
            }
            .addOnCompleteListener {
                recognizer.close()
            }
    }
}
