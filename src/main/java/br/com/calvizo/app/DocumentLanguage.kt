/*
 * Only a saved "en" gives null; any other value, null included, gives the Portuguese notices path.
 */
package br.com.calvizo.app

object DocumentLanguage {
    fun englishRequested(saved: String?): Boolean = saved == "en"
    fun noticesAsset(saved: String?): String? = if (englishRequested(saved)) null else "documents/pt_BR/avisos_licencas.txt"
}
