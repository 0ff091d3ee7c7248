@file:JvmName("PushNotificationsAnalyticsModelKt")

package com.lanroZo.model

import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent

/**
 * These values are what pushNotificationState holds; the data class has no default, so callers
 * must pass one.
 */
const val NOTIFICATION_STATE_DENIED = 1

const val NOTIFICATION_STATE_AUTHORIZED = 2

const val ANALYTICS_EVENT_NOTIFICATIONS_URL = "/api/notifications/events"

const val ANALYTICS_EVENT_PUSH_NOTIFICATION = "PushNotificationState"

/**
 * Keys match the field names of the data class, and the map always holds all six entries, with
 * defaults filled in.
 */
fun PushNotificationsAnalyticsModel.toMap(): Map<String, Any> {
    return mapOf(
        "pushNotificationState" to this.pushNotificationState,
        "soundEnabled" to this.soundEnabled,
        "alertEnabled" to this.alertEnabled,
        "badgeEnabled" to this.badgeEnabled,
        "alertStyle" to this.alertStyle,
        "installationId" to this.installationId
    )
}

/**
 * Bundles the state map with the event name and the endpoint path, which are passed as the first
 * and third arguments.
 */
fun PushNotificationsAnalyticsModel.toAnalyticsTrackActivityEvent(): AnalyticsTrackActivityEvent {
    return AnalyticsTrackActivityEvent(
        ANALYTICS_EVENT_PUSH_NOTIFICATION,
        this.toMap(),
        ANALYTICS_EVENT_NOTIFICATIONS_URL
    )
}
