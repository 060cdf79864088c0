package br.com.calvizo.app

object AuthConfig {
    /** Every backend base reads the system property "drivemax.backend" (set by the start command and the tests), else the default given. */
    fun base(default: String): String = System.getProperty("drivemax.backend") ?: default
    val URL get() = base("https://project-ref.supabase.example")
    const val PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
}
