package br.com.calvizo.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.math.roundToInt

/**
 * Route planning (gps): the route cost panel, and the typed route opened in the navigator chosen
 * in the "navigation" setting (maps, waze, or ask each time). "Minha localização" reads the
 * device's current location for the signed-in driver's zones.
 */
class GpsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!EffectiveAccessRuntime.allows("gps")) { finish(); return }
        val prefs = getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        val costPerKm = DriverCostSettings.value(prefs) ?: Double.NaN
        setContent {
            AppLanguageProvider(this) {
                val located = remember { mutableStateOf("Toque em Minha localização para localizar você.") }
                val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                    if (permitted()) locate(prefs) { located.value = it }
                    else located.value = "Localização não autorizada. Você pode explorar o mapa sem conceder acesso."
                }
                RoutePlanningPanel(costPerKm, onDismiss = ::finish, onOpenRoute = { route -> open(route, prefs) }) {
                    DriveMaxOutlinedButton(
                        onClick = { if (permitted()) locate(prefs) { located.value = it } else permission.launch(LOCATION) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Minha localização") }
                    Text(located.value)
                }
            }
        }
    }

    private fun permitted() = LOCATION.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    /** Hands the device's current location to the zones (ZonesLocationR346) for the signed-in driver; shows how it went. */
    private fun locate(prefs: android.content.SharedPreferences, show: (String) -> Unit) {
        val owner = EffectiveAccessRuntime.current().userId ?: return
        val locations = getSystemService(LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull(locations::isProviderEnabled)
            ?: return show("Localização desligada ou indisponível. Abra as configurações de localização.")
        show("Aguardando localização do aparelho…")
        try {
            LocationManagerCompat.getCurrentLocation(locations, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(this)) { location ->
                if (location == null) show("Sinal indisponível. Verifique as configurações de localização.")
                else {
                    ZonesLocationR346.publishForeground(prefs, owner, location) { EffectiveAccessRuntime.allows("gps") }
                    show("Localização atualizada · precisão aproximada ${location.accuracy.roundToInt()} m")
                }
            }
        } catch (_: SecurityException) {
            show("Permissão de localização revogada.")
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

    private companion object {
        val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
