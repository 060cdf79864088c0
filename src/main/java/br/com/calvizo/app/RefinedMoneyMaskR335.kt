/*
 * Shows an all-digit money field in masked form while the stored text stays raw digits.
 * NumericInputFormatsR335 builds the masked string and maps cursor offsets both ways, so the caret
 * tracks the digits.
 */
package br.com.calvizo.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class RefinedMoneyMaskR335(private val english: Boolean) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Empty or non-digit text passes through unchanged with identity offsets.
        if (raw.isEmpty() || !raw.all { it.isDigit() }) return TransformedText(text, OffsetMapping.Identity)
        val out = NumericInputFormatsR335.moneyMaskedDigits(raw, english)
        return TransformedText(AnnotatedString(out), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = NumericInputFormatsR335.moneyOriginalOffset(raw, offset)
            override fun transformedToOriginal(offset: Int) = NumericInputFormatsR335.moneyTransformedOffset(raw, offset)
        })
    }
}
