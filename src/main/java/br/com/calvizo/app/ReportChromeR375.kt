/*
 * Builds full-screen chrome for report dialogs. ReportFrameR375 stretches its dialog window to the
 * whole screen and wraps the navigation callback so the report closes before routing. It publishes
 * that callback through LocalReportNavigationR375, which ReportBottomBarR375 reads. The bar
 * therefore works only inside the frame's provider. PageBrandHeaderR375 puts a wordmark beside the
 * back button.
 */
package br.com.calvizo.app

import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * The null default means no route handler; the bottom bar reads null as "draw nothing".
 */
internal val LocalReportNavigationR375 = staticCompositionLocalOf<((String) -> Unit)?> { null }
internal val LocalPageBackR375 = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * The window does not fit itself inside system bars or take the platform's default width.
 * ReportFrameR375 applies the insets itself through windowInsetsPadding and imePadding.
 */
internal fun reportDialogPropertiesR375() = DialogProperties(
    usePlatformDefaultWidth = false,
    decorFitsSystemWindows = false
)

@Composable
internal fun PageBackButtonR375(onBack: () -> Unit, enabled: Boolean = true) {
    TextButton(
        onClick = onBack,
        enabled = enabled,
        modifier = Modifier.testTag("page-back-right-r375")
    ) { Text("Voltar") }
}

@Composable
internal fun PageBrandHeaderR375(onBack: () -> Unit, enabled: Boolean = true) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("page-brand-header-r375"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight takes all width the button leaves, so the button sits at the row's right end.
        Box(Modifier.weight(1f)) {
            DriveMaxBrandWordmarkR320(Modifier.width(185.dp))
        }
        PageBackButtonR375(onBack, enabled)
    }
}

@Composable
internal fun ReportFrameR375(onNavigate: ((String) -> Unit)?, onClose: () -> Unit, content: @Composable () -> Unit) {
    CaptureCatalogueHubPresence()
    val view = LocalView.current
    // This is null when the view is not hosted by a dialog, and then the SideEffect below does
    // nothing.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // Stretch the hosting dialog window to the full screen.
    SideEffect { dialogWindow?.let { window -> if (window.attributes.width != WindowManager.LayoutParams.MATCH_PARENT || window.attributes.height != WindowManager.LayoutParams.MATCH_PARENT) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT) } }
    val shortcut = LocalPageShortcutNavigationR361.current
    // An explicit onNavigate wins over the shortcut local; when both are null, navigation stays
    // null and the bottom bar is hidden.
    val base = onNavigate ?: shortcut
    // Keyed on onClose and base, so the wrapper is rebuilt when either changes. onClose runs
    // first, so the report is dismissed before the route opens.
    val navigation = remember(onClose, base) { base?.let { nav -> { route: String -> onClose(); nav(route) } } }
    CompositionLocalProvider(LocalReportNavigationR375 provides navigation) {
        // The zero contentWindowInsets leave bottom spacing to the bottom bar. The frame modifier
        // pads only the top and sides, plus the keyboard.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .imePadding()
                .testTag("report-frame-r375"),
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = { ReportBottomBarR375() },
            content = { pad -> Box(Modifier.fillMaxSize().padding(pad)) { content() } }
        )
    }
}

@Composable
internal fun ReportBottomBarR375() {
    // Returns before drawing anything when no navigation was provided.
    val navigate = LocalReportNavigationR375.current ?: return
    val aluminium = LocalAluminiumMode.current
    // Only the exact code "en" counts as English; any other value, including other English
    // variants, gives false.
    val english = LocalAppLanguage.current == "en"
    MainBottomBarR353("historico", aluminium.dark, aluminium.palette, aluminium.enabled, english, navigate)
}
