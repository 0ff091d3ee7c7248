@file:JvmName("PushNotificationsAnalyticsModelKt")

package com.lanroZo.model

import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent

/**
 * Contains the information about the push notifications status on the user’s device.
 *
 * @param pushNotificationState Push notification state, currently only authorized / denied possible.
 * @param soundEnabled True when push notifications are allowed to play a sound.
 * @param alertEnabled True if push notifications are allowed to be displayed.
 * @param badgeEnabled True in case push notifications are allowed to update the number on the app icon.
 * @param alertStyle Push notification delivery style.
 * @param installationId Installation id of the device.
 */
data class PushNotificationsAnalyticsModel(
    val pushNotificationState: Int,
    val soundEnabled: Boolean = false,
    val alertEnabled: Boolean = false,
    val badgeEnabled: Boolean = false,
    val alertStyle: Int = -1,
    val installationId: String = "n/a"
)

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
