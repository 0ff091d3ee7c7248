package com.lanroZo.model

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
