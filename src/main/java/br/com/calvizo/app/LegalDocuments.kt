/*
 * Fixed catalogue of Portuguese legal texts, mapping file names to display titles.
 */
package br.com.calvizo.app

object LegalDocuments {
    const val version = "1.2.1-revisao-local-R122"

    /**
     * linkedMapOf keeps insertion order, so iteration follows the numbered file prefixes.
     */
    val documents = linkedMapOf(
        "01_termos_uso.txt" to "Termos de uso",
        "02_privacidade.txt" to "Política de privacidade",
        "03_aceite.txt" to "Declaração de ciência e aceite",
        "04_leitura_tela.txt" to "Leitura de ofertas e acessibilidade",
        "05_camera.txt" to "Câmera, áudio e gravação em ciclo",
        "06_planos_cancelamento.txt" to "Planos, indicações e cancelamento",
        "07_retencao.txt" to "Retenção de dados e registro de aceite"
    )
}
