/*
 * Maps a document id plus its digest to a bundled English text path.
 */
package br.com.calvizo.app

object LegalDocumentTranslations {
    private val english = mapOf(
        "terms:09598d4573f982d5a9a42be8d77ef1232fa9907a58a88a2d8c59a06e9c83eb42" to "documents/en/legal/server-r101/terms.txt",
        "privacy:271e70405e183f105b2ee0ddc0fdbf635b7dc550d3249a501b7e78a719e2d99a" to "documents/en/legal/server-r101/privacy.txt"
    )

    /**
     * Only "en" resolves; other languages or unknown id:digest pairs return null.
     */
    fun asset(id: String, sha256: String, language: String): String? =
        if (language == "en") english["$id:$sha256"] else null
}
