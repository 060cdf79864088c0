// Stand-in for ML Kit's Latin-script recognizer options; the OCR stand-in reads Portuguese.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor(override val language: String) : TextRecognizerOptionsInterface {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions("por")
    }
}
