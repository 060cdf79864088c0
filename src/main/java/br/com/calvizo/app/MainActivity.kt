package br.com.calvizo.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The launcher: hosts the app's Compose root. An intent with WORKDAY_DIALOG ("close",
 * "hub_start", ...) opens that workday dialog; FINISH_AFTER_WORKDAY closes the app once it is done.
 */
class MainActivity : ComponentActivity() {
    companion object {
        const val WORKDAY_DIALOG = "br.com.calvizo.app.WORKDAY_DIALOG"
        const val FINISH_AFTER_WORKDAY = "br.com.calvizo.app.FINISH_AFTER_WORKDAY"

        /** Builds the profile photo repository of the greeting card; tests may replace it. */
        var avatarRepositoryFactory: (AuthRepository) -> AvatarRepository = { AvatarRepository(it) }
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var authRepository: AuthRepository
    private var floatingShortcutHomeAllowed = false

    /** The workday dialog that an intent asked for, until the root has handled it. */
    var workdayRequest by mutableStateOf<String?>(null)
        private set
    var finishAfterWorkdayRequest by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("drivemax", MODE_PRIVATE)
        authRepository = AuthRepository(SecureSessionStore(this))
        EffectiveAccessRuntime.bind(this, authRepository)
        readWorkdayRequest(intent)
        setContent { DriveMaxApp(this, prefs, authRepository) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readWorkdayRequest(intent)
    }

    private fun readWorkdayRequest(intent: Intent?) {
        workdayRequest = intent?.getStringExtra(WORKDAY_DIALOG)
        finishAfterWorkdayRequest = intent?.getBooleanExtra(FINISH_AFTER_WORKDAY, false) == true
    }

    fun clearWorkdayCloseRequest() {
        workdayRequest = null
        finishAfterWorkdayRequest = false
        intent?.removeExtra(WORKDAY_DIALOG)
        intent?.removeExtra(FINISH_AFTER_WORKDAY)
    }

    /** The floating shortcut may show while the home page is up with no dialog open. */
    fun setFloatingShortcutHomeAllowed(allowed: Boolean) {
        if (allowed == floatingShortcutHomeAllowed) return
        floatingShortcutHomeAllowed = allowed
        if (allowed) DriveMaxFloatingHubSettings.showFromVisibleActivity(this)
    }

    override fun onResume() {
        super.onResume()
        if (floatingShortcutHomeAllowed) DriveMaxFloatingHubSettings.showFromVisibleActivity(this)
    }
}
