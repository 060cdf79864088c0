/*
 * Turns a failed service response, given by HTTP status, error code and request path, into a
 * Portuguese message for the user. The single when is checked top to bottom and the first matching
 * branch wins. The branches for the payment, registration and account-merge paths must therefore
 * stay above the generic status and code branches. Otherwise, for example, a 429 from a payment
 * path would get the generic rate-limit text instead of the payment one.
 */
package br.com.calvizo.app

internal object AuthServiceErrors {
    fun message(status: Int, code: String, path: String = ""): String {
        // Both payment endpoints share every payment branch below, so a code means the same thing
        // on either path.
        val paymentPaths = setOf("/functions/v1/drivemax-payments", "/functions/v1/drivemax-payments-direct")
        return when {
            path in paymentPaths && code == "legal_acceptance_required" ->
                "Antes de continuar com o pagamento, leia e aceite os Termos de Uso e confirme a ciência da Política de Privacidade."
            path in paymentPaths && code == "legal_configuration_required" ->
                "A contratação aguarda a disponibilização dos documentos pelo DriveMax. Tente novamente mais tarde ou procure o suporte."
            path in paymentPaths && code == "production_not_enabled" ->
                "Novas contratações estão temporariamente indisponíveis. Seus pagamentos anteriores permanecem preservados."
            path in paymentPaths && code == "checkout_access_not_authorized" ->
                "Não foi possível autorizar a retomada deste pedido. Atualize seus pagamentos ou procure o suporte."
            // This status test comes after the specific codes, so a 429 carrying
            // legal_acceptance_required still gets the legal-acceptance text.
            path in paymentPaths && status == 429 ->
                "Muitas tentativas de pagamento. Aguarde e atualize a situação antes de tentar novamente."
            path in paymentPaths && code in setOf("direct_configuration_required", "direct_checkout_not_enabled", "direct_methods_unavailable") ->
                "O pagamento por Pix ou cartão está indisponível no momento. Seus pedidos continuam disponíveis."
            path in paymentPaths && code in setOf(
                "legacy_checkout_requires_reconciliation",
                "checkout_creation_pending_review",
                "provider_attempt_mismatch",
                "provider_method_mismatch",
                "checkout_pagination_review_required",
                "invalid_direct_state"
            ) ->
                "Não foi possível confirmar a situação do pagamento. Atualize seus pedidos antes de tentar pagar novamente."
            // This is the status-only fallback for payment conflicts: it reuses the reconciliation
            // text for any 409 whose code matched nothing above.
            path in paymentPaths && status == 409 ->
                "Não foi possível confirmar a situação do pagamento. Atualize seus pedidos antes de tentar pagar novamente."
            // A 400 or 422 from a payment path reaches this only when its code matched none of the
            // payment branches above.
            path in paymentPaths && status in setOf(400, 422) ->
                "Não foi possível preparar o pagamento. Atualize e tente novamente."
            // Only this status and this code together on the registration path give the
            // already-linked CPF message; a 409 with another code falls through to the generic 409
            // text.
            path == "/rest/v1/rpc/drivemax_finish_registration" && status == 409 && code == "23505" ->
                "O CPF informado já está vinculado a um cadastro. Valide a conta anterior para unificar o acesso e manter seu e-mail atual."
            // A 404 also counts as the merge being unavailable, whatever code came with it.
            path == "/functions/v1/drivemax-account-merge" && (status == 404 || code == "account_merge_disabled") ->
                "Não foi possível unificar as contas agora. Seu cadastro foi preservado. Procure o suporte."
            path == "/functions/v1/drivemax-account-merge" && code in setOf(
                "recent_verified_ownership_required",
                "canonical_password_reauthentication_required"
            ) ->
                "Entre novamente e valide a senha da conta anterior para comprovar a titularidade."
            path == "/functions/v1/drivemax-account-merge" && code in setOf(
                "merge_requires_reconciliation",
                "merge_claim_unavailable"
            ) ->
                "A unificação precisa de conferência pelo suporte. Os registros foram preservados; não inicie outra solicitação."
            path == "/functions/v1/drivemax-account-merge" && code == "merge_preflight_rejected" ->
                "Não foi possível unificar estas contas automaticamente. Procure o suporte para validar o vínculo e os dados."
            // This generic rate limit matches on status 429 or either rate-limit code regardless
            // of status, for any path not already caught by the payment branches.
            status == 429 || code in setOf("over_email_send_rate_limit", "over_request_rate_limit") ->
                "Muitas tentativas. Aguarde antes de solicitar outro código ou tentar novamente."
            // The code-specific checks below apply only to 4xx statuses; the same code with a 5xx
            // status ends in the final unavailable message.
            status in 400..499 && code == "otp_expired" ->
                "Código inválido ou expirado. Confira o código mais recente ou solicite outro."
            status in 400..499 && code == "weak_password" ->
                "A senha não atende aos requisitos do serviço. Use uma senha mais forte, com letras e números."
            status in 400..499 && code == "same_password" ->
                "Escolha uma senha diferente da senha atual."
            status in 400..499 && code == "email_not_confirmed" ->
                "Confirme seu e-mail antes de entrar. Em Criar minha conta, use Já tenho o código de confirmação."
            // For example, a 401 with otp_expired gets the expired-code text from above, while a
            // 401 with an unlisted code lands here.
            status in setOf(400, 401, 403, 422) ->
                "Não foi possível validar os dados. Confira a senha ou o código e tente novamente."
            status == 409 ->
                "Não foi possível concluir o cadastro. Confira os dados ou recupere sua conta."
            else ->
                "Serviço indisponível. Tente novamente mais tarde."
        }
    }
}
