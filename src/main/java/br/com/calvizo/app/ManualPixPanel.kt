/*
 * Renders a Compose card for one manual Pix payment quote, choosing a display state and the
 * actions that state allows. The first quote seen for an account and quote id is pinned, and a
 * one-second ticker measures elapsed time with SystemClock.elapsedRealtime, which setting the
 * device clock does not change. ManualPixRules turns the quote, that elapsed offset and the active
 * account key into a server-side "now", a display state, a BR Code and contact eligibility.
 * ManualPixBridge runs the copy, email and WhatsApp actions, and the Boolean each returns picks
 * the notice shown at the bottom. An UNAVAILABLE state shows only a refresh prompt.
 */
package br.com.calvizo.app

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * isCurrent is passed unchanged to every ManualPixBridge action, and onRefresh is wired to both
 * refresh buttons, the one in the unavailable card and the one at the bottom of the full card.
 */
@Composable
fun ManualPixPanel(
    quote: ManualPixQuote,
    activeAccountKey: String,
    qrEncoder: ManualPixQrEncoder,
    isCurrent: () -> Boolean,
    onRefresh: () -> Unit,
) {
    val context = LocalContext.current
    // Only the exact value "en" selects English; any other language value, including an unexpected
    // one, falls back to Portuguese.
    val en = LocalAppLanguage.current == "en"

    // Every visible string goes through this helper, so the Portuguese and English texts stay side
    // by side and switch together.
    fun text(pt: String, englishValue: String): String =
        if (en) englishValue else pt

    // The quote first seen for this account and quote id; a later quote with a different contract is not shown as payable.
    val firstContract = remember(quote.accountKey, quote.quoteId) { quote }
    // When this is false, the display is forced to UNAVAILABLE whatever state the quote itself
    // reports.
    val intact = ManualPixRules.sameContract(firstContract, quote)

    // The keys match the LaunchedEffect keys, so a new server timestamp resets the offset to 0 in
    // the same composition. Without the reset, the first frame after a refresh would pair the new
    // serverTime with the old elapsed time.
    var monotonicNow by remember(quote.quoteId, quote.accountKey, quote.serverTime) {
        mutableLongStateOf(0L)
    }
    // Keyed without serverTime, so a message survives a server timestamp refresh but is cleared
    // when the quote id or account changes.
    var notice by remember(quote.quoteId, quote.accountKey) { mutableStateOf("") }
    // The loop is cancelled and restarted with a fresh baseline whenever a key changes, and stops
    // when the panel leaves composition, because delay is cancellable. Time-based states therefore
    // change with a resolution of about one second.
    LaunchedEffect(quote.quoteId, quote.accountKey, quote.serverTime) {
        val baseline = SystemClock.elapsedRealtime()
        while (true) {
            monotonicNow = SystemClock.elapsedRealtime() - baseline
            delay(1000)
        }
    }

    // Recomputed on each recomposition, which the state write in the ticker triggers about once a
    // second.
    val serverNow = ManualPixRules.serverNow(quote, monotonicNow)
    val display = if (intact) {
        ManualPixRules.display(quote, activeAccountKey, serverNow)
    } else {
        ManualPixRules.Display.UNAVAILABLE
    }
    // Returning here skips the whole payment card, including its bottom refresh button, so this
    // branch offers its own refresh.
    if (display == ManualPixRules.Display.UNAVAILABLE) {
        RefinedCard {
            Text(text(
                "Atualize a cotação para continuar com a conta atual.",
                "Refresh the quote to continue with the current account."
            ))
            DriveMaxOutlinedButton(onClick = onRefresh) {
                Text(text("Criar nova cotação", "Create new quote"))
            }
        }
        return
    }

    // A null code leaves qrBitmap null, and the panel then shows the copy-and-paste fallback text.
    val brCode = ManualPixRules.brCode(quote, activeAccountKey, serverNow)
    // Remembered per code and encoder, so the 512-pixel QR is not re-encoded on every tick. Any
    // encoder exception becomes null instead of crashing the composition.
    val qrBitmap = remember(brCode, qrEncoder) {
        brCode?.let { code ->
            runCatching { qrEncoder.encode(code, 512) }.getOrNull()
        }
    }

    RefinedCard {
        Text(text("Pix próprio", "Pix transfer"), style = MaterialTheme.typography.titleLarge)
        Text(
            ManualPixRules.planLabel(quote, en),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            ManualPixRules.money(quote.amountCents, en),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(text(
            "Pagamento único, sem renovação automática.",
            "One-time payment, with no automatic renewal."
        ), style = MaterialTheme.typography.bodySmall)
        Text("${text("Beneficiário: ", "Beneficiary: ")}${quote.beneficiary.name}")
        // The " - SP" suffix is fixed and is appended to whatever city the beneficiary carries.
        Text("${text("Cidade: ", "City: ")}${quote.beneficiary.city} - SP")
        Text("${text("Chave Pix: ", "Pix key: ")}${quote.beneficiary.pixKey}")

        // UNAVAILABLE has already returned, so the else branch only covers any remaining states,
        // which show no extra text.
        when (display) {
            ManualPixRules.Display.PAYABLE -> {
                // A recycled or zero-sized bitmap is rejected before asImageBitmap, falling
                // through to the text fallback.
                if (qrBitmap != null && !qrBitmap.isRecycled && qrBitmap.width > 0 && qrBitmap.height > 0) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = text(
                            "QR Code do Pix desta cotação",
                            "Pix QR code for this quote"
                        ),
                        modifier = Modifier
                            .size(224.dp)
                            .background(Color.White)
                            .padding(8.dp)
                    )
                } else {
                    Text(text(
                        "QR Code indisponível. Use o Pix Copia e Cola.",
                        "QR code unavailable. Use Pix Copy and Paste."
                    ))
                }
                Text(text(
                    "Confira o beneficiário e o valor no seu banco antes de concluir o Pix.",
                    "Check the beneficiary and amount in your bank before completing Pix."
                ))
                // The lambda reads monotonicNow when the button is clicked, so serverNow is
                // recomputed from the latest tick rather than from the value captured at
                // composition. The bridge's result alone chooses the success or refresh message.
                DriveMaxOutlinedButton(onClick = {
                    notice = if (
                        ManualPixBridge.copyPix(
                            context, quote, activeAccountKey,
                            ManualPixRules.serverNow(quote, monotonicNow), isCurrent
                        )
                    ) text(
                        "Código Pix copiado. Confira os dados no seu banco.",
                        "Pix code copied. Check the details in your bank."
                    ) else text(
                        "Atualize a cotação antes de copiar o Pix.",
                        "Refresh the quote before copying Pix."
                    )
                }) { Text(text("Copiar Código Pix", "Copy Pix code")) }
            }
            ManualPixRules.Display.QUOTE_EXPIRED ->
                Text(text(
                    "Esta cotação expirou. Se já pagou, envie o comprovante ao atendimento.",
                    "This quote expired. If you have already paid, send the receipt to support."
                ))
            ManualPixRules.Display.REVIEW ->
                Text(text(
                    "Pagamento em conferência. Aguarde a análise do comprovante.",
                    "Payment is under review. Please wait for the receipt to be checked."
                ))
            ManualPixRules.Display.LOST ->
                Text(text(
                    "Solicitação encerrada sem comprovante. Se já pagou, envie o comprovante ao atendimento para conferência.",
                    "Request closed without proof of payment. If you have paid, send the receipt to support for review."
                ))
            ManualPixRules.Display.APPROVED ->
                Text(text(
                    "Pagamento aprovado pela administração. Consulte seu acesso para conferir a liberação.",
                    "Payment approved by the administration. Check your access to confirm activation."
                ))
            ManualPixRules.Display.PARTIALLY_REFUNDED ->
                Text(text(
                    "Devolução parcial registrada pela administração.",
                    "Partial refund recorded by the administration."
                ))
            ManualPixRules.Display.REFUNDED ->
                Text(text(
                    "Devolução registrada pela administração.",
                    "Refund recorded by the administration."
                ))
            ManualPixRules.Display.CORRECTED ->
                Text(text(
                    "Confirmação corrigida pela administração.",
                    "Confirmation corrected by the administration."
                ))
            else -> Unit
        }

        // Refund and correction amounts appear only for these three states. All three values are
        // formatted the same way as the quote amount.
        if (display in setOf(
                ManualPixRules.Display.PARTIALLY_REFUNDED,
                ManualPixRules.Display.REFUNDED,
                ManualPixRules.Display.CORRECTED
            )
        ) {
            Text("${text("Devolvido: ", "Refunded: ")}${ManualPixRules.money(quote.refundedCents, en)}")
            Text("${text("Correção: ", "Correction: ")}${ManualPixRules.money(quote.correctedCents, en)}")
            Text("${text("Líquido registrado: ", "Recorded net amount: ")}${ManualPixRules.money(quote.netCents, en)}")
        }

        // Contact eligibility comes from ManualPixRules and is independent of the display state.
        // The state only decides whether the 12-hour activation notice is shown, hiding it once
        // approved.
        if (ManualPixRules.canContact(quote, activeAccountKey)) {
            if (display != ManualPixRules.Display.APPROVED) {
                Text(text(
                    "Liberação manual em até 12h após a comprovação do pagamento.",
                    "Manual activation within 12 hours after payment is verified."
                ))
            }
            // The address is selectable, so the user can still copy it by hand when opening the
            // email app fails, as the failure notice suggests.
            SelectionContainer {
                Text(ManualPixRules.RECEIPT_EMAIL)
            }
            Text(text(
                "Informe seu nome e CPF e anexe o comprovante no e-mail.",
                "Enter your name and CPF and attach the receipt in the email."
            ))
            Text(
                text(
                    "Seu aplicativo de e-mail abre um rascunho. Confira os dados, anexe o comprovante e envie.",
                    "Your email app opens a draft. Check the details, attach the receipt and send it."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // Same pattern as the copy button: the Boolean from openEmail selects the notice, and
            // the language flag is passed so the bridge can build its draft in the matching
            // language.
            DriveMaxButton(onClick = {
                notice = if (
                    ManualPixBridge.openEmail(context, quote, activeAccountKey, isCurrent, en)
                ) text(
                    "No e-mail, confira o destinatário e os dados, anexe o comprovante e envie.",
                    "In your email app, check the recipient and details, attach the receipt and send it."
                ) else text(
                    "Não foi possível abrir o e-mail. Atualize a cotação ou use o endereço acima.",
                    "Could not open email. Refresh the quote or use the address above."
                )
            }) { Text(text("Comprovante por e-mail", "Receipt by email")) }
            // The label is the same in both languages. A false result asks for a refresh, as the
            // copy action does.
            DriveMaxOutlinedButton(onClick = {
                notice = if (
                    ManualPixBridge.openWhatsApp(context, quote, activeAccountKey, isCurrent, en)
                ) text(
                    "Confira o destinatário, complete os dados e anexe o comprovante no WhatsApp.",
                    "Check the recipient, complete your details and attach the receipt in WhatsApp."
                ) else text(
                    "Não foi possível abrir o WhatsApp. Atualize a cotação e tente novamente.",
                    "Could not open WhatsApp. Refresh the quote and try again."
                )
            }) { Text(text("WhatsApp Plus", "WhatsApp Plus")) }
        }
        // The refresh button is shown in every state that reaches the full card, including final
        // ones like APPROVED and REFUNDED.
        DriveMaxOutlinedButton(onClick = onRefresh) {
            Text(text("Atualizar pagamento", "Refresh payment"))
        }
        // A notice stays visible until another action replaces it or the quote id or account
        // changes.
        if (notice.isNotEmpty()) Text(notice, style = MaterialTheme.typography.bodySmall)
    }
}
