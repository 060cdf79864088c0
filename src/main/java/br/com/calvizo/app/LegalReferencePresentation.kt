/*
 * Turns a legal document's text, in Portuguese or English, into a copy for users to consult. It
 * cuts the text at the section 5 heading, then drops draft and approval markers and interface
 * instructions. It renames some headings and rewrites approval wording. Each line is matched on
 * its trimmed text. The kept lines are joined with "\n", and the result is trimmed.
 */
package br.com.calvizo.app

object LegalReferencePresentation {
    fun content(original: String): String {
        // lines() splits on \n, \r\n and \r, so the output always uses "\n" between lines.
        val lines = original.lines()
        // Everything from section 5 onwards is dropped from the reference copy.
        val cutoff = lines.indexOfFirst { it.trim() == "5. Texto apresentado ao usuário" || it.trim() == "5. Text presented to the user" }
        // Cutting before filtering means a matching line after section 5 has no effect. A heading
        // matched whole is replaced without its indentation, while other lines keep theirs. The
        // four phrase replacements apply anywhere in such a line, one after another.
        return lines
            .take(if (cutoff >= 0) cutoff else lines.size)
            .filterNot { line ->
                val value = line.trim()
                // Prefix checks drop a line together with whatever follows the marker. For
                // example, "Botão: Aceitar" is removed whole. Exact-match checks drop only those
                // full sentences.
                value.startsWith("Versão documental ") ||
                value.startsWith("English translation ") ||
                value.startsWith("APROVADO PARA HOMOLOGAÇÃO.") ||
                value.startsWith("REVISÃO LOCAL PARA CONFERÊNCIA.") ||
                value.startsWith("MINUTA PARA REVISÃO E APROVAÇÃO.") ||
                value.startsWith("LOCAL REVIEW DERIVATIVE.") ||
                value.startsWith("TRANSLATION FOR LOCAL REVIEW.") ||
                value == "As duas opções abaixo deverão começar desmarcadas, com acesso aos documentos antes da confirmação:" ||
                value == "The two options below must initially be unchecked, with access to the documents before confirmation:" ||
                value == "The two options below must start unchecked and provide access to the documents before confirmation:" ||
                value == "Texto complementar:" ||
                value == "Additional text:" ||
                value.startsWith("Botão:") ||
                value.startsWith("Button:")
            }
            .map { line ->
                when (line.trim()) {
                    "1. Text presented to the user" -> "1. Acknowledgement and permissions"
                    "1. Texto apresentado ao usuário" -> "1. Ciência e permissões"
                    "1. Periods approved for validation" -> "1. Periods in this reference copy"
                    "1. Prazos aprovados para homologação" -> "1. Prazos desta cópia para consulta"
                    "The user must be able to consult and reproduce the receipt and corresponding documents." ->
                        "Contact support to request a copy of the receipt and corresponding documents."
                    "O comprovante e os documentos correspondentes deverão poder ser consultados e reproduzidos pelo usuário." ->
                        "Para solicitar uma cópia do comprovante e dos documentos correspondentes, entre em contato com o suporte."
                    "The record must contain only:" -> "Information covered by the receipt:"
                    "O registro deverá conter apenas:" -> "Informações previstas no comprovante:"
                    else -> line.replace(
                        "é uma política interna aprovada para homologação",
                        "é um prazo previsto nesta cópia"
                    ).replace(
                        "são políticas internas aprovadas para homologação, para documentação contratual e financeira",
                        "são previstos nesta cópia para documentação contratual e financeira"
                    ).replace(
                        "is an internal policy approved for validation",
                        "is a period stated in this reference copy"
                    ).replace(
                        "are internal policies approved for validation for contractual and financial documentation",
                        "are stated in this reference copy for contractual and financial documentation"
                    )
                }
            }
            .joinToString("\n")
            .trim()
    }
}
