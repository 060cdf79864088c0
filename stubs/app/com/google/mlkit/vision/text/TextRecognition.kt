// Stand-in for ML Kit's text recognizer (TextRecognition, TextRecognizer, Text): ML Kit cannot run off a device, so the
// image is handed on to Debian's tesseract-ocr (`tesseract <png> stdout -l por tsv`), whose words are grouped into
// blocks, lines and elements with their boxes, as the recognizer's result gives them.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

interface TextRecognizerOptionsInterface {
    val language: String
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.language)
}

class TextRecognizer internal constructor(private val language: String) : Closeable {
    @Volatile private var closed = false

    /**
     * Blocks, lines and elements here keep only their text, children and a box. ML Kit's also give
     * corner points and the recognized language.
     */
    fun process(image: InputImage): Task<Text> = Task {
        check(!closed) { "Recognizer closed" }
        read(upright(image))
    }

    override fun close() { closed = true }

    private fun upright(image: InputImage): Bitmap = if (image.rotationDegrees % 360 == 0) image.bitmap else
        Bitmap.createBitmap(image.bitmap, 0, 0, image.width, image.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true)

    private fun read(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "Image not encoded" } }
            val process = ProcessBuilder(System.getenv("TESSERACT") ?: "tesseract", png.path, "stdout", "-l", language, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw IOException("tesseract failed")
            return Text.fromTsv(output)
        } finally {
            png.delete()
        }
    }
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>, val boundingBox: Rect?)
    class Line(val text: String, val elements: List<Element>, val boundingBox: Rect?)
    class Element(val text: String, val boundingBox: Rect?)

    internal companion object {
        private fun union(boxes: List<Rect?>): Rect? = boxes.filterNotNull().takeIf { it.isNotEmpty() }?.let { all ->
            Rect(all.minOf { it.left }, all.minOf { it.top }, all.maxOf { it.right }, all.maxOf { it.bottom })
        }

        /** tesseract's TSV: level, page, block, paragraph, line, word, left, top, width, height, confidence, text. */
        fun fromTsv(tsv: String): Text {
            val words = tsv.lineSequence().drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
                .map { cells ->
                    val (left, top, width, height) = cells.subList(6, 10).map(String::toInt)
                    Triple(cells[2], "${cells[2]}/${cells[3]}/${cells[4]}", Element(cells[11], Rect(left, top, left + width, top + height)))
                }.toList()
            val blocks = words.groupBy { it.first }.values.map { blockWords ->
                val lines = blockWords.groupBy { it.second }.values.map { lineWords ->
                    val elements = lineWords.map { it.third }
                    Line(elements.joinToString(" ") { it.text }, elements, union(elements.map { it.boundingBox }))
                }
                TextBlock(lines.joinToString("\n") { it.text }, lines, union(lines.map { it.boundingBox }))
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        }
    }
}
