/*
 * Decides whether a zone-history suggestion may be shown, then delivers it as an in-app alert, an
 * Android notification, or both. deliver runs a fixed chain of gates: ownership, demonstration
 * mode, a confirmed stop, a confirmed current zone, preferences, permission and the suggestion
 * policy. The first failing gate returns a Delivery whose code names it. A slot is reserved
 * through the caller's reserve callback before the message is built, and allowed() is re-run
 * between the later steps. Platform notification work sits behind Gateway, which AndroidGateway
 * implements.
 */
package br.com.calvizo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.time.ZoneId

object ZonesReportAlertsR363 {
    /**
     * stopped is tri-state, and only true lets delivery continue; false and null are both treated
     * as not known to be stopped.
     */
    data class Conditions(
        val stopped: Boolean?,
        val currentZoneConfirmed: Boolean,
        val currentZoneId: String?,
    )

    /**
     * The flags default to false and message to null, so every early return reports that nothing
     * was delivered.
     */
    data class Delivery(
        val code: String,
        val internalDelivered: Boolean = false,
        val notificationDelivered: Boolean = false,
        val message: Message? = null,
    )

    // Ownership is checked again before each side effect, since it may change while delivering.
    fun deliver(
        comparison: ZonesComparisonR363,
        prefs: ZonesPreferencesR363,
        conditions: Conditions,
        now: Long,
        zone: ZoneId,
        demonstration: Boolean,
        requestId: String,
        gateway: Gateway,
        allowed: () -> Boolean,
        reserve: (Boolean) -> String,
        onInternal: (Message) -> Unit = {},
    ): Delivery {
        if (!allowed()) return Delivery("owner_changed")
        if (demonstration) return Delivery("demonstration_never_notifies")
        if (conditions.stopped != true) return Delivery("passive_until_known_stopped")
        // A null reference makes the right side null, which never equals a non-null current id, so
        // that case also ends as unconfirmed.
        if (!conditions.currentZoneConfirmed || conditions.currentZoneId == null ||
            conditions.currentZoneId != comparison.reference?.zoneId
        ) {
            return Delivery("current_location_unconfirmed")
        }
        if (!prefs.notificationsEnabled && !prefs.internalAlertsEnabled) return Delivery("alerts_disabled")
        // The gateway is only queried when notifications are enabled, because && short-circuits.
        val permission = prefs.notificationsEnabled && gateway.permitted()
        // With internal alerts enabled, delivery goes on without notification permission and can
        // still end as "internal".
        if (!permission && !prefs.internalAlertsEnabled) return Delivery("notification_permission_missing")
        val decision = ZonesSuggestionsR363.canProactivelyDisplay(
            comparison, prefs, now, zone,
            true, permission,
            demonstration, permission,
        )
        // Only the first reason code is reported; an empty list becomes "blocked".
        if (!decision.allowed) return Delivery(decision.reasonCodes.firstOrNull() ?: "blocked")
        if (!allowed()) return Delivery("owner_changed")
        // Reserves the delivery slot; any result other than "saved" stops here.
        val reserved = reserve(permission)
        // "already_saved" is renamed "already_delivered"; any other result except "saved" is
        // returned unchanged as the code.
        if (reserved != "saved") return Delivery(if (reserved == "already_saved") "already_delivered" else reserved)
        if (!allowed()) return Delivery("owner_changed")
        val destination = comparison.destination
        val reposition = comparison.reposition ?: return Delivery("reposition_unknown")
        // Amounts are stored in cents and divided by 100 before formatting, so costCents 1250 is
        // shown via money(12.5). A null improvement is shown as zero.
        val message = Message(
            id = requestId,
            title = "DriveMax · Histórico de zonas",
            body = "${destination.label}: ${destination.basis}. Chegar: ${
                NumericInputFormatsR335.decimal(reposition.minutes)
            } min e ${br.com.calvizo.app.DisplayAmounts.money(reposition.costCents / 100.0)} informados. Melhora estimada após deslocamento: ${
                br.com.calvizo.app.DisplayAmounts.money((comparison.improvementCentsPerHour ?: 0.0) / 100)
            }/h. Histórico de horários semelhantes; não é demanda ao vivo nem garantia de ganhos.",
        )
        // The internal alert runs before the notification, and ownership is checked separately for
        // each.
        val internal = if (prefs.internalAlertsEnabled && allowed()) { onInternal(message); true } else false
        val notified = permission && allowed() && gateway.post(message)
        // "notified" wins over "internal"; if neither side delivered, the code is
        // "notification_failed".
        return Delivery(
            if (notified) "notified" else if (internal) "internal" else "notification_failed",
            internal, notified, message,
        )
    }

    class AndroidGateway(private val context: Context) : Gateway {
        override fun permitted(): Boolean {
            // On API 33+ the runtime permission is required. A channel that does not exist yet
            // gives null importance, which is not IMPORTANCE_NONE, so it counts as permitted.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            return manager.areNotificationsEnabled() &&
                manager.getNotificationChannel(Companion.CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
        }

        override fun post(message: Message): Boolean {
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            if (!permitted()) return false
            // Any exception while building or posting yields false. The inline return false inside
            // the lambda exits post directly.
            return runCatching {
                val manager = context.getSystemService(NotificationManager::class.java) ?: return false
                // The channel is created on the first post that finds it missing.
                if (manager.getNotificationChannel(Companion.CHANNEL) == null) {
                    val c = NotificationChannel(
                        Companion.CHANNEL,
                        "Sugestões do histórico de zonas",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    )
                    c.description = "Oportunidades estimadas após tempo/custo de deslocamento, somente com consentimento e parada confirmada."
                    manager.createNotificationChannel(c)
                }
                val notification = Notification.Builder(context, Companion.CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle(message.title)
                    .setContentText(message.body)
                    .setStyle(Notification.BigTextStyle().bigText(message.body))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                // Tapping opens the app's launch activity, when the package has one.
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
                    notification.setContentIntent(PendingIntent.getActivity(
                        context, 363, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ))
                }
                // The tag comes from the message id and the notification id is fixed. A repeated
                // request id therefore replaces its earlier notification, while different ids
                // coexist.
                manager.notify("zones-r363:${WalletRefundRulesR359.digest(message.id)}", 363, notification.build())
                true
            }.getOrDefault(false)
        }

        companion object { const val CHANNEL = "drivemax_zones_history_r363" }
    }

    /**
     * deliver calls only these two methods, so any implementation can replace AndroidGateway.
     */
    interface Gateway {
        fun permitted(): Boolean
        fun post(message: Message): Boolean
    }

    /**
     * id carries the caller's requestId and feeds the notification tag.
     */
    data class Message(val id: String, val title: String, val body: String)
}
