package br.com.calvizo.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Route planning (gps): the route cost panel, and the typed route opened in the navigator chosen
 * in the "navigation" setting (maps, waze, or ask each time).
 */
class GpsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!EffectiveAccessRuntime.allows("gps")) { finish(); return }
        val prefs = getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        val costPerKm = DriverCostSettings.value(prefs) ?: Double.NaN
        setContent {
            AppLanguageProvider(this) {
                RoutePlanningPanel(costPerKm, onDismiss = ::finish, onOpenRoute = { route -> open(route, prefs) })
            }
        }
    }

    /** null when a navigator was opened, else the message to show. */
    private fun open(route: String, prefs: android.content.SharedPreferences): String? {
        val (origin, destination) = route.split(" -> ", limit = 2).takeIf { it.size == 2 }
            ?: return "Informe a origem e o destino para abrir a navegação."
        val mapsUrl = RouteCostRules.directionsUrl(origin, destination)
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))
        val intent = when (RefinementSettings(prefs).draft("navigation").optString("app", "maps")) {
            "waze" -> NavigationChoiceRules.waze(mapsUrl)?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
                ?: return "Não foi possível preparar a rota para o Waze."
            "ask" -> Intent.createChooser(maps, "Abrir navegação com")
            else -> maps
        }
        return try {
            startActivity(intent)
            null
        } catch (_: ActivityNotFoundException) {
            "Nenhum aplicativo de navegação encontrado."
        }
    }
}
