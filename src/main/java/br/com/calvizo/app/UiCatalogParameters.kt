/*
 * Lookup table from catalog templates to the zero-based indices of their controlled {{n}}
 * placeholders; lookups compare the whole template text, punctuation included.
 */
package br.com.calvizo.app

/**
 * Controlled catalog strings mapped to the indices of their controlled parameters.
 */
internal object UiCatalogParameters {
    /**
     * Indices left out of a set are not controlled; for example, "Cálculo {{0}} · {{1}} · {{2}}"
     * marks only {{1}}. Templates that differ only by "minutos" versus "min" or a final period are
     * separate keys.
     */
    val controlled: Map<String, Set<Int>> = mapOf(
        "Para liberar a revisão: {{0}}" to setOf(0),
        "{{0}} · ações do cadastro" to setOf(0),
        "Manual · {{0}}" to setOf(0),
        "Custo estimado: {{0}}" to setOf(0),
        "Líquido estimado: {{0}}" to setOf(0),
        "Tempo de retorno: {{0}} minutos · {{1}}" to setOf(1),
        "Tempo de retorno: {{0}} min · {{1}}." to setOf(1),
        "Tempo de retorno considerado: {{0}} min · {{1}}." to setOf(1),
        "A {{0}} será ligada {{1}}. A gravação permanece ativa ao sair desta tela. Você pode parar aqui ou na notificação. Confirme com o veículo parado." to setOf(0, 1),
        "Soma dos líquidos estimados: {{0}}" to setOf(0),
        "Avaliação: {{0}}. Os custos usam a base registrada nesta corrida, sem recálculo pelos critérios atuais." to setOf(0),
        "Cálculo {{0}} · {{1}} · {{2}}" to setOf(1),
        "{{0}} · configurações deste modelo" to setOf(0),
        "Modo: {{0}} · painel visível: {{1}}" to setOf(0),
        "Em uso: {{0}} · {{1}}" to setOf(0, 1),
        "Associar voz {{0}}" to setOf(0),
        "Base gravada: {{0}}/km" to setOf(0),
        "Modelo {{0}} compacto" to setOf(0),
        "Retorno: {{0}} · {{1}}" to setOf(1),
        "Retorno vazio: {{0}} · {{1}}." to setOf(1),
    )
}
