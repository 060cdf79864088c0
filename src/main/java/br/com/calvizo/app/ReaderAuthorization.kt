/*
 * Decides whether the app's OfferAccessibilityService is enabled from three sources in turn: the
 * runtime's bound flag, the accessibility manager's list of enabled services, and the secure
 * setting that lists enabled services. ReaderAuthorizationRules.observe combines them. Both
 * lookups are passed as lambdas, so a lookup runs only when the earlier sources have not already
 * confirmed that the service is enabled.
 */
package br.com.calvizo.app

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

object ReaderAuthorization {
    fun isEnabled(context: Context): Boolean =
        state(context) == ReaderAuthorizationRules.State.ENABLED

    internal fun state(context: Context): ReaderAuthorizationRules.State {
        val expected = ComponentName(context, OfferAccessibilityService::class.java)
        return ReaderAuthorizationRules.observe(
            bound = ReaderRuntime.bound,
            manager = {
                context.getSystemService(AccessibilityManager::class.java)
                    ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    ?.any { service ->
                        val byId = ComponentName.unflattenFromString(service.id ?: "")
                        // A listed service matches if its id parses to the expected component.
                        // Otherwise its resolved service info must give the same package and class
                        // name.
                        if (byId == expected) {
                            true
                        } else {
                            val info = service.resolveInfo?.serviceInfo
                            info != null && ComponentName(
                                info.packageName,
                                info.name,
                            ) == expected
                        }
                    }
            },
            secureSetting = {
                val current = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ).orEmpty()
                current.split(':').any { ComponentName.unflattenFromString(it) == expected }
            },
        )
    }
}
