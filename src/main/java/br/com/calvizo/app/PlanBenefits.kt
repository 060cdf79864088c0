/*
 * Holds the bilingual benefit lists for the two plans and turns them into display text.
 * descriptions picks one whole list and one language. paragraph turns that result into bullet
 * lines. availability returns a fixed sentence about how the plans relate. Passing true to
 * descriptions yields only the Premium entries, without the Basic ones, so a screen showing
 * everything Premium offers needs both lists.
 */
package br.com.calvizo.app

/**
 * Local benefit texts of the Basic and Premium plans. [revision] identifies
 * this copy.
 */
object PlanBenefits {
    /**
     * Kept as a compile-time constant string; nothing in this object reads it.
     */
    const val revision = "R122-local"

    /**
     * Basic entries all leave module null, and each id is unique within this list.
     */
    val basic = listOf(
        PlanBenefit("reader", "Leitura automática de ofertas Uber e 99, sem limite diário.", "Automatic Uber and 99 offer reading, with no daily limit."),
        PlanBenefit("signal", "Semáforo Original nos modos Fixo e Dinâmico; tema Original verde, posição inicial e arraste.", "Original traffic-light card in Fixed and Dynamic modes; Original green theme, starting position and dragging."),
        PlanBenefit("criteria", "Critérios de rentabilidade, custo por KM informado e cálculos básicos.", "Profitability criteria, your entered cost per KM and basic calculations."),
        PlanBenefit("metrics_basic", "Até 3 cálculos adicionais, além dos dados fixos disponíveis no modelo.", "Up to 3 extra calculations, in addition to the fixed data available in the model."),
        PlanBenefit("history", "Consulta ao histórico de escolhas e aos totais do dia.", "View decision history and daily totals."),
        PlanBenefit("standard_alerts", "Jingles e luzes padrão; idioma do aplicativo e permissões do Android.", "Default jingles and lights; app language and Android permissions."),
    )

    /**
     * Every Premium entry names a module, and modules repeat: appearance covers three entries and
     * copilot covers two.
     */
    val premium = listOf(
        PlanBenefit("appearance", "7 modelos adicionais ao Original e personalização das paletas metálicas; fontes, tamanhos, transparência e bordas configuráveis.", "7 additional models beyond Original and metallic-palette customization; configurable fonts, sizes, transparency and borders.", "appearance"),
        PlanBenefit("metrics_premium", "Até 6 cálculos adicionais e apresentação completa, respeitando os campos fixos do modelo.", "Up to 6 extra calculations and the complete presentation, respecting the model's fixed fields.", "appearance"),
        PlanBenefit("lights", "Intensidade e intervalo das luzes 3D e tempo de permanência personalizáveis.", "Adjustable 3D-light intensity and interval, and card display duration.", "appearance"),
        PlanBenefit("copilot", "Copiloto por voz Objetivo, Parceiro e Tamo Junto; voz e volume personalizados.", "Objective, Partner and Tamo Junto voice copilot; personalized voice and volume.", "copilot"),
        PlanBenefit("jingle_volume", "Ajuste de volume dos jingles; os sons padrão continuam disponíveis no Básico.", "Jingle-volume adjustment; default sounds remain available on Basic.", "copilot"),
        PlanBenefit("reports", "Relatórios detalhados, exportação CSV e impressão ou PDF, quando disponíveis no fluxo.", "Detailed reports, CSV export and printing or PDF where available in the flow.", "reports"),
        PlanBenefit("gps", "Mapa GPS e planejamento com abertura de rota no Google Maps; valores da rota informados pelo motorista.", "GPS map and planning with route opening in Google Maps; route values entered by the driver.", "gps"),
        PlanBenefit("camera", "VideoMAX no celular: câmera, áudio opcional e ciclo de 5, 10, 15, 30 ou 60 minutos, iniciados pelo motorista.", "VideoMAX on your phone: camera, optional audio and a 5, 10, 15, 30 or 60-minute loop, started by the driver.", "camera"),
    )

    /**
     * The flag swaps the whole list, so true gives the eight Premium texts and false gives the six
     * Basic texts. english picks en over pt for each entry, and Portuguese is the default.
     */
    fun descriptions(premiumPlan: Boolean, english: Boolean = false): List<String> = (if (premiumPlan) premium else basic).map {
        if (english) it.en else it.pt
    }

    /**
     * Each text is prefixed with a bullet and a space, and lines are joined by newline with none
     * after the last. For example, Basic yields six lines.
     */
    fun paragraph(premiumPlan: Boolean, english: Boolean = false): String = descriptions(premiumPlan, english).joinToString("\n") { "• $it" }

    /**
     * Does not depend on any plan flag; only the language changes the returned sentence.
     */
    fun availability(english: Boolean = false): String = if (english) {
        "Premium includes Basic. A yellow star identifies Premium features."
    } else {
        "O Premium inclui o Básico. A estrela amarela identifica os recursos Premium."
    }
}
