/*
 * Report kinds, each carrying the title shown in the HTML header and tab.
 */
package br.com.calvizo.app

enum class ReportKindR363(val title: String) {
    FINANCIAL("Meu resultado"),
    JOURNEY("Resumo da jornada"),
    RECEIPTS("Meus recebimentos"),
    COSTS("Meus Custos"),
    ZONES("Minhas zonas de atendimento"),
    AGENDA("Agenda · próximos 30 dias"),
    STATEMENT("Extrato financeiro")
}
