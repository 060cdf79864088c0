package br.com.calvizo.app

object AuthConfig {
    /**
     * Compile-time constants, inlined at every use site.
     */
    const val URL = "https://project-ref.supabase.example"
    const val PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
}
