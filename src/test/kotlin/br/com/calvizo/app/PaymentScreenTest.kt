package br.com.calvizo.app

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.calvizo.backend.BackendStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The payment screen of Minha assinatura (period, checkout, own Pix), driven from MainActivity (a tall screen shows the QR code whole). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp")
class PaymentScreenTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun aDriverPicksSixMonthsOnThePaymentScreenStartsItsCheckoutAndOpensItsOwnPixQuote() {
        signedInDriver(backend, app, "seis@exemplo.example")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        val decor = activity.window.decorView
        fun shown() = screenTexts(activity)
        fun described(text: String) = semanticsNodes(decor).firstOrNull { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        assertTrue(clickTag(activity, "main-nav-conta_menu"))
        assertTrue(clickText(decor, "Minha assinatura"))
        settle { "Nenhum pedido." in shown() && "Atualizando…" !in shown() }
        assertTrue(clickText(decor, "6 meses"))
        assertTrue(shown().toString(), "Premium semestral" in shown())
        assertTrue(clickTag(activity, "payment_continue"))
        assertTrue(clickTag(activity, "payment_confirm"))
        settle { "Checkout pronto para pagamento" in shown() }
        // The order is the 6-month plan's and stays pending.
        assertTrue(shown().toString(), shown().any { it.startsWith("Premium semestral · ") } && "Pagamento confirmado" !in shown())

        assertTrue(clickText(decor, "Pix próprio"))
        settle { "Consultar valor e gerar Pix" in shown() && "Conferindo seus pedidos…" !in shown() }
        assertTrue(clickText(decor, "Consultar valor e gerar Pix"))
        settle { described("QR Code do Pix desta cotação") != null }
        assertTrue(clickText(decor, "Copiar Código Pix"))
        val pix = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The drawn QR reads back (zxing) as the quote's Pix code; drawing lays the screen out, so its place is read after it.
        // zxing's finder misses about one random code in twelve in a given orientation, so the image is read in its four turns.
        fun drawnQr() = runCatching {
            val drawn = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
            val bounds = described("QR Code do Pix desta cotação")!!.boundsInWindow
            val n = minOf(bounds.width, bounds.height).toInt()
            val pixels = IntArray(n * n).also { drawn.getPixels(it, 0, n, bounds.left.toInt(), bounds.top.toInt(), n, n) }
            fun turned(times: Int) = IntArray(n * n) { i -> var x = i % n; var y = i / n; repeat(times) { val t = x; x = n - 1 - y; y = t }; pixels[y * n + x] }
            (0..3).firstNotNullOf { times -> runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(n, n, turned(times))))).text }.getOrNull() }
        }.getOrNull()
        settle { drawnQr() != null }
        assertEquals(pix, drawnQr())
        // The quote is the chosen period's: its panel names the plan beside the checkout card.
        assertEquals(shown().toString(), 2, shown().count { it == "Premium semestral" })

        // After a refresh the quote is listed, and it opens again by its id.
        assertTrue(clickText(decor, "Atualizar cotações"))
        settle { "Ver pedido" in shown() && "Conferindo seus pedidos…" !in shown() }
        assertTrue(clickText(decor, "Ver pedido"))
        settle { described("QR Code do Pix desta cotação") != null }
        assertTrue(described("QR Code do Pix desta cotação") != null)
        // The quote's countdown ticks on the main dispatcher until the screen stops.
        screen.pause().stop().destroy()
    }
}
