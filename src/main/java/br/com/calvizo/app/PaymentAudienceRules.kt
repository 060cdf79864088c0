/*
 * Payments are visible to administrators in any environment and to everyone else only in
 * production. Purchasing requires production plus configuration, whatever the role.
 */
package br.com.calvizo.app

object PaymentAudienceRules {
    fun visible(environment: String, administrator: Boolean): Boolean =
        administrator || environment == "production"

    fun canPurchase(environment: String, configured: Boolean): Boolean =
        environment == "production" && configured

    /**
     * Two exact failure texts become one generic retry message, and any other message passes
     * through unchanged.
     */
    fun failureMessage(message: String, administrator: Boolean): String =
        if (
            message == "Ambiente de pagamento não reconhecido." ||
            message == "Não foi possível confirmar o tipo de pagamento. Atualize os planos e tente novamente."
        ) {
            "Pagamento indisponível no momento. Atualize os planos e tente novamente ou procure o suporte."
        } else {
            message
        }
}
